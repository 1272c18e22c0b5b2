package com.miretra.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/** Keeps track of whether the device has a network connection. */
public class NetworkUtils {
	/** The connection state last recorded, by setNetworkConnectedState or a connectivity broadcast. */
	public static boolean isNetworkConnected = false;

	/** One receiver for every screen, so registering and unregistering it always pair up. */
	private static final BroadcastReceiver mNetworkRcvr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setNetworkConnectedState();
		}
	};

	public static BroadcastReceiver getNetworkBroadcastRcvr() {
		return mNetworkRcvr;
	}

	/** Records the current state of the active network from the ConnectivityManager. */
	public static void setNetworkConnectedState() {
		ConnectivityManager cm = (ConnectivityManager) Constants.APP_CONTEXT
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		isNetworkConnected = info != null && info.isConnected();
		FQUtils.logEvent(Log.INFO, "NetworkUtils", "setNetworkConnectedState",
				"connected: " + isNetworkConnected);
	}
}

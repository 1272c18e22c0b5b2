// Stand-in for Facebook's Android SDK (class Facebook): a plain sign-in stand-in that signs nobody
// in by itself. Only signIn(...) (a test's or a try's own call) or SessionStore.restore gives it a
// session; authorize answers complete only while it holds one; dialog keeps the last action and
// params for tests and answers complete when signed in, an error when signed out.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Facebook {

	/** The action and params of the last dialog opened while signed in (read by tests). */
	public static String lastDialogAction;
	public static Bundle lastDialogParams;

	String mAccessToken;
	/** when the session ends, in epoch ms; 0 = never */
	long mAccessExpires;
	String mId;
	String mName;
	String mPic;

	/** The app id is not used here: there is no Facebook server to name the app to. */
	public Facebook(String appId) {
	}

	/** Signs the user in: the only way to sign in (a test's or a try's own call). */
	public void signIn(String token, long expiresMillis, String id, String name, String picUrl) {
		mAccessToken = token;
		mAccessExpires = expiresMillis;
		mId = id;
		mName = name;
		mPic = picUrl;
	}

	/** Ends the session (used by AsyncFacebookRunner.logout). */
	void endSession() {
		signIn(null, 0, null, null, null);
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	/** No sign-in page here: answers complete only when this Facebook already holds a session. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (isSessionValid()) {
			Bundle values = new Bundle();
			values.putString("access_token", mAccessToken);
			listener.onComplete(values);
		} else {
			listener.onError(new DialogError("Facebook sign-in is not available here"));
		}
	}

	/** Signed in: keeps action and params and answers complete; signed out: answers an error. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (isSessionValid()) {
			lastDialogAction = action;
			lastDialogParams = parameters;
			listener.onComplete(parameters);
		} else {
			listener.onError(new DialogError("Not signed in to Facebook"));
		}
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}

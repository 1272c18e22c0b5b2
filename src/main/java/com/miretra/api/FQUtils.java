package com.miretra.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/** Small helpers shared by the screens: logging, preferences, units and panel animations. */
public class FQUtils {

	/** Logs "method: msg" under tag at the given android.util.Log level (Log.VERBOSE..Log.ASSERT). */
	public static void logEvent(int level, String tag, String method, String msg) {
		Log.println(level, tag, method + ": " + msg);
	}

	/** Stores a boolean in the app's default shared preferences. */
	public static void setSharedPreference(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	/** Converts density-independent pixels to whole screen pixels, e.g. 100dp at density 1.5 gives 150. */
	public static int convertDipToPx(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Shows the panel and plays its slide-in animation. */
	public static void animLayoutIn(ViewGroup layout, Animation anim) {
		layout.setVisibility(View.VISIBLE);
		layout.startAnimation(anim);
	}

	/** Plays the slide-out animation and hides the panel; a panel not showing is left alone. */
	public static void animLayoutOut(ViewGroup layout, Animation anim) {
		if (layout.getVisibility() == View.VISIBLE) {
			layout.startAnimation(anim);
			layout.setVisibility(View.GONE);
		}
	}
}

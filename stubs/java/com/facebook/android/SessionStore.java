// Stand-in for the SessionStore of Facebook's Android SDK examples: keeps the Facebook session
// (token, expiry) and the signed-in user's id, name and picture URL in SharedPreferences, plus
// the app's local session version (default 0).
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {

	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String PIC = "pic";
	private static final String LOCAL_VERSION = "local_version";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Stores fb's session and user; returns whether it was written. */
	public static boolean save(Facebook fb, Context context) {
		return prefs(context).edit().putString(TOKEN, fb.mAccessToken)
				.putLong(EXPIRES, fb.mAccessExpires).putString(ID, fb.mId)
				.putString(NAME, fb.mName).putString(PIC, fb.mPic).commit();
	}

	/**
	 * Loads the stored session into fb (a session fb holds stays when none is stored) and returns
	 * whether a valid session was restored.
	 */
	public static boolean restore(Facebook fb, Context context) {
		SharedPreferences p = prefs(context);
		String token = p.getString(TOKEN, null);
		if (token == null)
			return false;
		fb.signIn(token, p.getLong(EXPIRES, 0), p.getString(ID, null), p.getString(NAME, null),
				p.getString(PIC, null));
		return fb.isSessionValid();
	}

	/** Removes the stored session and user; the local version stays. */
	public static void clear(Context context) {
		prefs(context).edit().remove(TOKEN).remove(EXPIRES).remove(ID).remove(NAME).remove(PIC)
				.commit();
	}

	public static String getFacebookID(Context context) {
		return prefs(context).getString(ID, null);
	}

	public static String getFacebookToken(Context context) {
		return prefs(context).getString(TOKEN, null);
	}

	public static String getFacebookPic(Context context) {
		return prefs(context).getString(PIC, null);
	}

	public static String getFacebookName(Context context) {
		return prefs(context).getString(NAME, null);
	}

	public static int getLocalVersion(Context context) {
		return prefs(context).getInt(LOCAL_VERSION, 0);
	}

	public static void setLocalVersion(Context context, int version) {
		prefs(context).edit().putInt(LOCAL_VERSION, version).commit();
	}
}

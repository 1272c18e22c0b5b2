package com.miretra.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.android.SessionStore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Posts the user's reminders and check-ins to the data server, off the UI thread:
 * POST Constants.API_URL + "calendar" (fbid, token, nid, action=add|remove, timestamp) and
 * POST Constants.API_URL + "checkins" (fbid, token, nid, timestamp); the server answers 200 when
 * it took the post. CALENDAR.STATE is 0 for a reminder added here, 1 for one removed here and 2
 * once the server knows it: a taken add turns the NID's STATE 0 rows into 2, a taken removal
 * deletes its STATE 1 rows. Posts not taken leave the rows for syncPosts to send again.
 */
public class FQPostTask {

	/** The posts need nothing of the context: they write through Constants.mDBAdapter. */
	public FQPostTask(Context context) {
	}

	public void addToCalendar(int nid, String fbid, String token) {
		new Post("calendar", "add", nid, fbid, token, new Date().getTime()).execute();
	}

	public void removeFromCalendar(int nid, String fbid, String token) {
		new Post("calendar", "remove", nid, fbid, token, new Date().getTime()).execute();
	}

	public void doCheckin(int nid, String fbid, String token) {
		new Post("checkins", null, nid, fbid, token, new Date().getTime()).execute();
	}

	/**
	 * Sends every change of the table that the server doesn't know yet, with the stored Facebook
	 * session: for "CALENDAR", the rows still in STATE 0 (add) or 1 (remove), oldest first.
	 */
	public static void syncPosts(String table) {
		String fbid = SessionStore.getFacebookID(Constants.APP_CONTEXT);
		String token = SessionStore.getFacebookToken(Constants.APP_CONTEXT);
		if (!"CALENDAR".equals(table) || fbid == null || token == null) return;
		Cursor c = Constants.mDBAdapter.getByRawQuery("select NID, STATE, max(TIMESTAMP)"
				+ " from CALENDAR where STATE in (?,?) group by NID, STATE order by min(_id)",
				new String[] { "0", "1" });
		while (c.moveToNext()) {
			new Post("calendar", c.getInt(1) == 0 ? "add" : "remove", c.getInt(0), fbid, token,
					c.getLong(2)).execute();
		}
		c.close();
	}

	private static class Post extends AsyncTask<Void, Void, Boolean> {
		private String mFeed, mAction, mForm;
		private int mNid;

		Post(String feed, String action, int nid, String fbid, String token, long timestamp) {
			mFeed = feed;
			mAction = action;
			mNid = nid;
			try {
				mForm = "fbid=" + URLEncoder.encode(fbid, "UTF-8") + "&token="
						+ URLEncoder.encode(token, "UTF-8") + "&nid=" + nid
						+ (action != null ? "&action=" + action : "") + "&timestamp=" + timestamp;
			} catch (UnsupportedEncodingException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(Constants.API_URL + mFeed)
						.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try {
					OutputStream out = conn.getOutputStream();
					out.write(mForm.getBytes("UTF-8"));
					out.close();
					int code = conn.getResponseCode();
					FQUtils.logEvent(Log.INFO, "FQPostTask", "doInBackground", mFeed + " nid "
							+ mNid + " " + mAction + ": HTTP " + code);
					return code == HttpURLConnection.HTTP_OK;
				} finally {
					conn.disconnect();
				}
			} catch (IOException e) {
				FQUtils.logEvent(Log.WARN, "FQPostTask", "doInBackground", mFeed + ": " + e);
				return false;
			}
		}

		/** Records on the UI thread, where the database connection lives, what the server took. */
		@Override
		protected void onPostExecute(Boolean taken) {
			if (!taken) return;
			String[] nid = new String[] { String.valueOf(mNid) };
			ContentValues known = new ContentValues();
			known.put("STATE", 2);
			if ("add".equals(mAction)) {
				Constants.mDBAdapter.updateRow("CALENDAR", known, "NID=? and STATE=0", nid);
			} else if ("remove".equals(mAction)) {
				DBAdapter.getDb().delete("CALENDAR", "NID=? and STATE=1", nid);
			}
		}
	}
}

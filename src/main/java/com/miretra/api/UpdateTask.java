package com.miretra.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads one table from the data server: GET Constants.API_URL + feed + "?since=" epoch ms (plus
 * fbid and token for the user's own tables) answers a JSON array of rows. The rows are fetched and
 * parsed off the UI thread, then stored through DBAdapter.updateRows and reported to the callback
 * on the UI thread. A table whose feed can't be read is reported as not updated.
 */
public class UpdateTask extends AsyncTask<Void, Void, HashMap<String, ArrayList<ContentValues>>> {
	private String mTable;
	private UpdateCallback mCallback;
	private long mSince = 0;
	private String mFBID, mToken;

	public UpdateTask(String table, UpdateCallback callback) {
		mTable = table;
		mCallback = callback;
	}

	/** Asks only for rows changed after since. */
	public UpdateTask(String table, UpdateCallback callback, Date since) {
		this(table, callback);
		mSince = since.getTime();
	}

	/** For the tables of a signed-in Facebook user (CALENDAR, FRIEND_*). */
	public UpdateTask(String table, UpdateCallback callback, String fbid, String token) {
		this(table, callback);
		mFBID = fbid;
		mToken = token;
	}

	public void run() {
		execute();
	}

	/**
	 * Reads the schema config: each table element fills Constants.DBHashMap (column -> type, in
	 * the file's order) and Constants.DBAPIHashMap (PRIMARY_KEY, FEED, and each flag upper-cased,
	 * e.g. delete-before-update gives DELETE_BEFORE_UPDATE).
	 */
	public static void readUpdateConfig(Context context, int xmlResId) {
		Constants.DBHashMap.clear();
		Constants.DBAPIHashMap.clear();
		XmlResourceParser xml = context.getResources().getXml(xmlResId);
		try {
			HashMap<String, String> columns = null;
			for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
				if (ev != XmlPullParser.START_TAG) continue;
				if (xml.getName().equals("table")) {
					String table = xml.getAttributeValue(null, "name");
					HashMap<String, String> api = new HashMap<String, String>();
					api.put("PRIMARY_KEY", xml.getAttributeValue(null, "primary-key"));
					String feed = xml.getAttributeValue(null, "feed");
					if (feed != null) api.put("FEED", feed);
					String flags = xml.getAttributeValue(null, "flags");
					if (flags != null) {
						for (String flag : flags.trim().split("[\\s,|]+")) {
							api.put(flag.toUpperCase().replace('-', '_'), "TRUE");
						}
					}
					columns = new LinkedHashMap<String, String>();
					Constants.DBHashMap.put(table, columns);
					Constants.DBAPIHashMap.put(table, api);
				} else if (xml.getName().equals("column")) {
					columns.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "type"));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			FQUtils.logEvent(Log.ERROR, "UpdateTask", "readUpdateConfig", e.toString());
		} finally {
			xml.close();
		}
	}

	/** Fetches and parses the feed; null when the table has no feed or the server can't be read. */
	@Override
	protected HashMap<String, ArrayList<ContentValues>> doInBackground(Void... params) {
		HashMap<String, String> api = Constants.DBAPIHashMap.get(mTable);
		String feed = api == null ? null : api.get("FEED");
		if (feed == null) {
			FQUtils.logEvent(Log.WARN, "UpdateTask", "doInBackground", mTable + " has no feed");
			return null;
		}
		try {
			String url = Constants.API_URL + feed + "?since=" + mSince;
			if (mFBID != null) {
				url += "&fbid=" + URLEncoder.encode(mFBID, "UTF-8") + "&token="
						+ URLEncoder.encode(mToken, "UTF-8");
			}
			FQUtils.logEvent(Log.INFO, "UpdateTask", "doInBackground", "GET " + url);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			String body;
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					FQUtils.logEvent(Log.WARN, "UpdateTask", "doInBackground", mTable
							+ ": HTTP " + conn.getResponseCode());
					return null;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				in.close();
				body = out.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
			return parseRows(new JSONArray(body));
		} catch (IOException e) {
			FQUtils.logEvent(Log.WARN, "UpdateTask", "doInBackground", mTable + ": " + e);
		} catch (JSONException e) {
			FQUtils.logEvent(Log.WARN, "UpdateTask", "doInBackground", mTable + ": " + e);
		}
		return null;
	}

	/**
	 * Turns the rows into ContentValues by the config's column types. An array field gives one
	 * ASSOC_NIDS row per number or ASSOC_TEXT row per string (NID = the row's NID, NID_TYPE = the
	 * field's name) and leaves its column null.
	 */
	private HashMap<String, ArrayList<ContentValues>> parseRows(JSONArray rows) throws JSONException {
		ArrayList<ContentValues> tableRows = new ArrayList<ContentValues>();
		ArrayList<ContentValues> nids = new ArrayList<ContentValues>();
		ArrayList<ContentValues> texts = new ArrayList<ContentValues>();
		for (int r = 0; r < rows.length(); r++) {
			JSONObject row = rows.getJSONObject(r);
			ContentValues cv = new ContentValues();
			for (Map.Entry<String, String> col : Constants.DBHashMap.get(mTable).entrySet()) {
				String name = col.getKey(), type = col.getValue();
				Object val = row.opt(name);
				if (val instanceof JSONArray) {
					JSONArray arr = (JSONArray) val;
					for (int i = 0; i < arr.length(); i++) {
						ContentValues assoc = new ContentValues();
						assoc.put("NID", row.getLong("NID"));
						assoc.put("NID_TYPE", name);
						if (arr.get(i) instanceof Number) {
							assoc.put("NID_REF", arr.getLong(i));
							nids.add(assoc);
						} else {
							assoc.put("NID_TEXT", arr.getString(i));
							texts.add(assoc);
						}
					}
				} else if (val == null || val == JSONObject.NULL || type.equals("ARRAY")) {
					continue;
				} else if (type.equals("DATE") || type.equals("INTEGER")) {
					cv.put(name, row.getLong(name));
				} else {
					cv.put(name, row.getString(name));
				}
			}
			tableRows.add(cv);
		}
		HashMap<String, ArrayList<ContentValues>> updHM = new HashMap<String, ArrayList<ContentValues>>();
		updHM.put(mTable, tableRows);
		if (!nids.isEmpty()) updHM.put("ASSOC_NIDS", nids);
		if (!texts.isEmpty()) updHM.put("ASSOC_TEXT", texts);
		return updHM;
	}

	/** Stores the rows (on the UI thread, where the database connection lives) and reports. */
	@Override
	protected void onPostExecute(HashMap<String, ArrayList<ContentValues>> updHM) {
		boolean rowsCame = false;
		if (updHM == null) {
			FQUtils.logEvent(Log.WARN, "UpdateTask", "onPostExecute", mTable
					+ " not updated: keeping the rows the database holds");
		} else {
			rowsCame = !updHM.get(mTable).isEmpty();
			Constants.mDBAdapter.updateRows(updHM);
		}
		mCallback.doUpdate(mTable, rowsCame);
	}
}

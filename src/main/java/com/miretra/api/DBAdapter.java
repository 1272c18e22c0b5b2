/*
 * Wraps one shared SQLite database behind static state: the DBAdapter constructor stores the
 * context and a DBOpenHelper, and the static open() must run next to make sure the file exists.
 * open() then opens the file read-write with a French Canadian locale and runs onUpgrade when the
 * version kept in preferences is below the current one. The helper either copies a prebuilt
 * database out of assets and unzips image caches in background tasks, or builds the tables from
 * Constants.DBHashMap and fills them through UpdateTask runs that report back to doUpdate.
 * updateRows merges downloaded rows table by table and stamps each table in API_PROCESSING. The
 * query methods assemble SQL text and return cursors through getByRawQuery, and the caller must
 * close them.
 */
package com.miretra.api;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.SessionStore;
import com.miretra.cansoccer.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.miretra.api.Constants.ADDRESS_ALT;
import static com.miretra.api.Constants.ADDRESS_PREF;
import static com.miretra.api.Constants.TEASER_ALT;
import static com.miretra.api.Constants.TEASER_PREF;
import static com.miretra.api.Constants.TITLE_ALT;
import static com.miretra.api.Constants.TITLE_PREF;

/**
 * All state lives in static fields, so every instance reads and writes the same database, helper
 * and context. Constructing a second adapter replaces the helper and context that the static
 * open() will use.
 */
public class DBAdapter {
	/**
	 * Set by the constructor and used by open(), so open() fails with a NullPointerException if no
	 * adapter has been constructed yet.
	 */
	public static DBOpenHelper dbHelper;
	/**
	 * Null until open() succeeds, and replaced by onUpgrade through setDb. Every instance method
	 * dereferences it, so open() must come first.
	 */
	private static SQLiteDatabase db;
	/**
	 * Read by open() for preferences, by the helper for assets and deleteDatabase, and by getShows
	 * for its test-date toast.
	 */
	public static Context context;

	/**
	 * Opens nothing. It only records the context and builds the helper for the file name
	 * "miretra.db", helper version 1 and the given config resource id.
	 */
	public DBAdapter(Context _context, int miretraDbConfig) {
		context = _context;
		dbHelper = new DBOpenHelper(context, "miretra.db", null, 1,
				miretraDbConfig);
	}

	public static SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Called by onUpgrade, so the adapter follows the connection it recreates rather than keeping
	 * the one it closed.
	 */
	public static void setDb(SQLiteDatabase newDb) {
		db = newDb;
	}

	/* CLOSE DATABASE */
	public void close() {
		// Closes the shared handle for every adapter instance. Later calls fail until open() runs
		// again.
		db.close();
	}

	/* OPEN DATABASE */
	public static void open() throws SQLiteException {
		FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "open", "Enter");

		// createDataBase must run before openDataBase because it guarantees a file exists at
		// Constants.DATABASE_PATH. It copies that file from assets when the read-only check fails.
		try {
			dbHelper.createDataBase();
		} catch (IOException e) {
			// The IOException is rethrown as an unchecked Error, so callers see only the declared
			// SQLiteException path.
			throw new Error("Unable to create database");
		}

		try {
			db = dbHelper.openDataBase();
			// COLLATE LOCALIZED in the query methods sorts by the locale set here.
			db.setLocale(Locale.CANADA_FRENCH);
		} catch (SQLException sqle) {
			throw sqle;
		}

		FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "open", "Checking for upgrade");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = prefs.edit();
		int version;
		// The preference key "miretra.db" holds the schema version known to this install. A first
		// run stores 1, so a fresh install never takes the upgrade branch.
		if (prefs.contains("miretra.db")) {
			version = prefs.getInt("miretra.db",1);
		} else {
			version = 1;
			prefEdit.putInt("miretra.db", version);
			prefEdit.commit();
		}
		// current database version is 1
		if (1 > version) {
			// Upgrade Database before continuing
			dbHelper.onUpgrade(db, version, 1);
			// Recorded after onUpgrade has rebuilt the database, so the next open() finds the
			// current version and does not upgrade again.
			prefEdit.putInt("miretra.db",1);
			prefEdit.commit();
		}
		
		FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "open", "Exit");
		return;
	}

	/* INSERT NEW RECORD */
	public long insertRow(String tableName, ContentValues colValues) {
		FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "insertRow", tableName + ": "
				+ colValues.toString());

		// SQLiteDatabase.insert returns the new row id, or -1 on failure. updateRows relies on
		// that by testing for a result greater than 0.
		return db.insert(tableName, null, colValues);
	}

	/* REMOVE A RECORD */
	public boolean removeRow(String tableName, String where) {
		// The where text is raw SQL with no bound arguments. A null where deletes every row. The
		// result is true only when at least one row was removed.
		return db.delete(tableName, where, null) > 0;
	}

	/* UPDATE ROW IN A TABLE */
	public boolean updateRow(String tableName, ContentValues colValue,
			String whereKeys, String[] whereVals) {
		FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "updateRow", tableName + ": "
				+ colValue.toString());

		// Returns true only when at least one row matched. updateRows reads false as "no such row
		// yet" and inserts instead.
		return db.update(tableName, colValue, whereKeys, whereVals) > 0;
	}

	/* UPDATE ALL TABLES */
	public boolean updateRows(HashMap<String, ArrayList<ContentValues>> updHM) {
		// Each key of updHM must be a table with an entry in Constants.DBAPIHashMap that has a
		// PRIMARY_KEY, or the lookups below throw a NullPointerException. Each table is committed
		// in its own transaction. The method returns false on every path.
		FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "updateRows", "Enter");
		long timeAtStart = System.currentTimeMillis();
		String tableName, mFBID = null;
		ArrayList<ContentValues> colValues;
		HashMap<String, String> dbApiHM;
		Map.Entry<String, ArrayList<ContentValues>> tabEntry;

		for (Iterator<Map.Entry<String, ArrayList<ContentValues>>> i = updHM.entrySet().iterator(); i.hasNext();) {
			tabEntry = i.next();
			colValues = tabEntry.getValue();
			tableName = tabEntry.getKey();

			FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "updateRows", "tableName: "
					+ tableName);

			// Read once, when FRIEND_CHECKINS is reached. The value stays set for tables visited
			// later, but only the FRIEND_CHECKINS branch reads it.
			if (tableName.equals("FRIEND_CHECKINS")) {
				mFBID = SessionStore.getFacebookID(Constants.APP_CONTEXT);
			}

			dbApiHM = Constants.DBAPIHashMap.get(tableName);

			String whereKeys;
			ContentValues cVals;
			// The key name is upper-cased so it matches the ContentValues keys and column names.
			// For example, "nid" becomes "NID".
			String tablePK = dbApiHM.get("PRIMARY_KEY").toString()
					.toUpperCase();

			if (colValues != null && !colValues.isEmpty()) {
				boolean insRecord;
				Iterator<ContentValues> iCols = colValues.iterator();
				// A table flagged UPDATE_ERROR is skipped entirely, including its API_PROCESSING
				// timestamp.
				if (!dbApiHM.containsKey("UPDATE_ERROR")) {
					if (dbApiHM.containsKey("DELETE_BEFORE_UPDATE")) {
						// clear all records in local DB for this table
						String delCmd = "delete from " + tableName;
						// The wipe runs before beginTransaction, so it is applied even if the
						// inserts that follow fail.
						execRawSQL(delCmd);
						FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "updateRows",
								"Delete " + tableName + " records first");
					}
					// The row merges and the timestamp row share one transaction and are committed
					// together.
					db.beginTransaction();

					while (iCols.hasNext()) {
						cVals = iCols.next();
						ArrayList<String> whereArgs = new ArrayList<String>();
						whereKeys = tablePK + "=?";
						// The where clause starts from the primary key, and some tables add a
						// second key. For ASSOC_NIDS with key NID, a row NID=5, NID_REF=2 gives
						// "NID=? and NID_REF=?" with args ["5","2"]. Only that pairing is
						// replaced, and other NID_REF rows for NID 5 survive.
						whereArgs.add(cVals.getAsString(tablePK));

						if (tableName.equals("ASSOC_NIDS")) {
							whereKeys += " and NID_REF=?";
							whereArgs.add(cVals.getAsString("NID_REF"));
						} else if (tableName.equals("ASSOC_TEXT")) {
							whereKeys += " and NID_TEXT=?";
							whereArgs.add(cVals.getAsString("NID_TEXT"));
						} else if (tableName.equals("FRIEND_CHECKINS")) {
							// Rows carrying the signed-in user's own ID are skipped. When no ID is
							// stored, mFBID is null and every FRIEND_CHECKINS row is skipped by
							// the continue.
							if (mFBID != null
									&& !mFBID.equals(cVals.getAsString("FBID"))) {
								whereKeys += " and FBID=?";
								whereArgs.add(cVals.getAsString("FBID"));
							} else {
								continue;
							}
						}
						FQUtils.logEvent(Log.INFO, "DBAdapter", "updateRows", tableName
								+ " - whereKeys: " + whereKeys);
						insRecord = true;
						// PLACES rows are updated in place by NID using the primary key's value,
						// and inserted only when no row matched. All other tables delete the
						// matching rows and reinsert, so each row is replaced as a whole.
						if (tableName.equals("PLACES")) {
							if (updateRow(tableName, cVals, "NID=?",
									new String[] { cVals.getAsString(tablePK) })) {
								insRecord = false;
							} else {
								insRecord = true;
							}
						} else {
							// A delete that matches nothing is harmless. insRecord stays true, so
							// the row is always inserted afterwards.
							db.delete(tableName, whereKeys,
									whereArgs.toArray(new String[whereArgs.size()]));
						}

						if (insRecord) {
							// The continue only moves on to the next row. A failed insert is
							// logged and the loop goes on, so one bad row does not stop the table.
							if (insertRow(tableName, cVals) > 0) {
								FQUtils.logEvent(Log.INFO, "DBAdapter", "updateRows",
										"insertRow successful");
								continue;
							} else {
								FQUtils.logEvent(Log.WARN, "DBAdapter", "updateRows",
										"insertRow failed");
							}
						}
					}

					// record when this table was updated
					ContentValues tableUpd = new ContentValues();
					// API_PROCESSING keeps one row per table name. The code updates first and
					// inserts only when no row had that name. LAST_UPD_DTTM is in epoch
					// milliseconds.
					tableUpd.put("TABLE_NAME", tableName);
					tableUpd.put("LAST_UPD_DTTM", new Date().getTime());
					if (!updateRow("API_PROCESSING", tableUpd, "TABLE_NAME=?",
							new String[] { tableName })) {
						if (insertRow("API_PROCESSING", tableUpd) > 0) {
							FQUtils.logEvent(Log.INFO, "DBAdapter", "updateRows",
									"API_PROCESSING insertRow successful: "
											+ tableUpd.toString());
						} else {
							FQUtils.logEvent(Log.WARN, "DBAdapter", "updateRows",
									"API_PROCESSING insertRow failed: "
											+ tableUpd.toString());
						}
					}
					
					db.setTransactionSuccessful();
					// Both calls are needed: endTransaction without setTransactionSuccessful rolls
					// back every merge made since beginTransaction.
					db.endTransaction();
				}
			}
		}
		// Measures the whole pass over all tables in milliseconds, logging included.
		long timeTaken = System.currentTimeMillis() - timeAtStart;
		FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "updateRows", "Time taken: " + timeTaken + "ms");

		FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "updateRows", "Exit");
		return false;
	}

	/* RETREIVE RECORDS OF A TABLE */
	public Cursor getByTable(String tableName, String[] columns, String where) {
		// The where text is raw SQL with no arguments. Null columns return every column.
		return db.query(tableName, columns, where, null, null, null, null);
	}

	/**** Specific Methods (i.e. specific data for display/filtering) *****/
	/* RETREIVE ARTISTS DATA */
	public Cursor getArtists(String searchTerm) {
		// Yields one row per performance, joining PERFORMANCES, PLACES and ACTS. _id is ACTS.NID,
		// so an act that plays twice appears twice with the same _id. Each ifnull takes the
		// preferred column and falls back to the alternate one when it is null.
		String qrySelect = " select ACTS.NID as '"
				+ BaseColumns._ID
				+ "',PERFORMANCES.NID as 'PERFORMANCE_NID',PERFORMANCES.START as 'START',ifnull(ACTS."
				+ TITLE_PREF + ",ACTS." + TITLE_ALT + ") as '" + TITLE_PREF
				+ "',ifnull(ACTS." + TEASER_PREF + ",ACTS." + TEASER_ALT
				+ ") as '" + TEASER_PREF + "',ifnull(PLACES." + TITLE_PREF
				+ ",PLACES." + TITLE_ALT + ") as 'VENUE_TITLE',ACTS.THUMBNAIL"
                + " as 'THUMBNAIL'";
		String qryFrom = " from PERFORMANCES,PLACES,ACTS";
		String qryWhere = " where PERFORMANCES.MAIN_ACT_NID = ACTS.NID and PERFORMANCES.PLACE_NID = PLACES.NID";
		String[] qryArgs = null;
		if (searchTerm != null) {
			// search term is bound as an argument
			qryWhere += " AND ifnull(ACTS." + TITLE_PREF + ",ACTS."
					+ TITLE_ALT + ") LIKE ?";
			// The term is bound rather than spliced and wrapped for a substring match. For
			// example, "rock" becomes "%rock%", which matches any title containing "rock".
			qryArgs = new String[] { "%" + searchTerm + "%" };
		}
		String qryGroup = "";
		String qryOrder = " order by " + TITLE_PREF;
		// Appended after ORDER BY, so the title sort follows the locale set in open().
		String qryCollate = " COLLATE LOCALIZED";
		String qry = qrySelect + qryFrom + qryWhere + qryGroup + qryOrder
				+ qryCollate;
		FQUtils.logEvent(Log.INFO, "DBAdapter", "getArtists", "qry: " + qry);
		return getByRawQuery(qry, qryArgs);
	}

	public Cursor getTeams() {
		// Lists acts tagged in ASSOC_TEXT with NID_TYPE 'TAGS' and NID_TEXT 'team', ordered by the
		// weight column. TEAM_NID repeats _id under a second name.
		String qrySelect = " select ACTS.NID as '" + BaseColumns._ID
				+ "',ACTS.NID as 'TEAM_NID',ifnull(ACTS." + TITLE_PREF
				+ ",ACTS." + TITLE_ALT + ") as '" + TITLE_PREF + "'";
		String qryFrom = " from ASSOC_TEXT,ACTS";
		String qryWhere = " where ACTS.NID = ASSOC_TEXT.NID and ASSOC_TEXT.NID_TYPE='TAGS' and ASSOC_TEXT.NID_TEXT='team'";
		String qryGroup = "";
		String qryOrder = " order by weight";
		String qryCollate = " COLLATE LOCALIZED";
		String qry = qrySelect + qryFrom + qryWhere + qryGroup + qryOrder
				+ qryCollate;
		FQUtils.logEvent(Log.INFO, "DBAdapter", "getTeams", "qry: " + qry);
		return getByRawQuery(qry, null);
	}

	/* RETREIVE FRIEND CHECKIN DATA */
	public Cursor getFriendCheckins(String fbName, String fbPic) {
		// UNIONs the user's own check-ins from ACTS_CHECKIN with friends' check-ins from
		// FRIEND_CHECKINS joined to FRIEND_INFO, newest first by CHECKIN_DTTM. The two
		// placeholders in the first half take the name and the picture in that order. A null
		// fbName becomes the R.string.me text, and String.valueOf turns a null fbPic into the text
		// "null".
		String qry = " select PERFORMANCES.NID as '"
				+ BaseColumns._ID
				+ "',PERFORMANCES.MAIN_ACT_NID as 'ACTS_CHECKIN_NID',ACTS_CHECKIN.NID as 'PERFORMANCE_NID',"
				+ "? as 'CHECKIN_NAME',"
				+ "? as 'THUMBNAIL'"
                + ",ACTS_CHECKIN.TIMESTAMP_CHECKEDIN as 'CHECKIN_DTTM',ifnull(ACTS."
				+ TITLE_PREF
				+ ",ACTS."
				+ TITLE_ALT
				+ ") as '"
				+ TITLE_PREF
				+ "',ifnull(PLACES."
				+ TITLE_PREF
				+ ",PLACES."
				+ TITLE_ALT
				+ ") as 'VENUE_TITLE' from performances,acts,places,acts_checkin where performances.nid=acts_checkin.nid and performances.main_act_nid=acts.nid and performances.place_nid=places.nid "
				+ " UNION select PERFORMANCES.NID as '"
                + BaseColumns._ID
                + "',PERFORMANCES.MAIN_ACT_NID as 'ACTS_CHECKIN_NID',FRIEND_CHECKINS.NID as 'PERFORMANCE_NID',FRIEND_INFO.name as 'CHECKIN_NAME',FRIEND_INFO.PIC as 'THUMBNAIL'"
                + ",FRIEND_CHECKINS.TIMESTAMP_CHECKEDIN as 'CHECKIN_DTTM',ifnull(ACTS."
				+ TITLE_PREF
				+ ",ACTS."
				+ TITLE_ALT
				+ ") as '"
				+ TITLE_PREF
				+ "',ifnull(PLACES."
				+ TITLE_PREF
				+ ",PLACES."
				+ TITLE_ALT
				+ ") as 'VENUE_TITLE' "
				+ "from performances,acts,places,friend_checkins,friend_info "
				+ "where performances.nid=friend_checkins.NID "
				+ "and friend_checkins.fbid=friend_info.fbid "
				+ "and performances.main_act_nid=acts.nid "
				+ "and performances.place_nid=places.nid "
				+ " order by CHECKIN_DTTM DESC";
		// own name and picture are bound as arguments
		String[] qryArgs = new String[] {
				fbName == null ? Constants.APP_CONTEXT.getString(R.string.me) : fbName,
				String.valueOf(fbPic) };
		FQUtils.logEvent(Log.INFO, "DBAdapter", "getFriendCheckins",
				"qry: " + qry);
		return getByRawQuery(qry, qryArgs);
	}

    /* RETRIEVE FRIEND CALENDAR DATA */
    public Cursor getFriendCalendar(String fbName, String fbPic) {
        // Lists friends' saved performances in start order. JULIAN_DATE subtracts a fixed
        // millisecond offset from START, then divides by 1000 because 'unixepoch' expects seconds.
        String qry = " select PERFORMANCES.NID as '"
                + BaseColumns._ID
                + "',PERFORMANCES.MAIN_ACT_NID as 'ACTS_CHECKIN_NID',FRIEND_CALENDAR.NID as 'PERFORMANCE_NID',FRIEND_INFO.name as 'CHECKIN_NAME',FRIEND_INFO.PIC as 'THUMBNAIL'"
                + ",FRIEND_CALENDAR.TIMESTAMP_FAVORITED as 'CHECKIN_DTTM',date(((PERFORMANCES.START-18000000)/1000),'unixepoch') as 'JULIAN_DATE'"
                + ",PERFORMANCES.START as 'START',ifnull(ACTS."
                + TITLE_PREF
                + ",ACTS."
                + TITLE_ALT
                + ") as '"
                + TITLE_PREF
                + "',ifnull(PLACES."
                + TITLE_PREF
                + ",PLACES."
                + TITLE_ALT
                + ") as 'VENUE_TITLE' "
                + "from performances,acts,places,friend_calendar,friend_info "
                + "where performances.nid=friend_calendar.NID "
                + "and friend_calendar.fbid=friend_info.fbid "
                + "and performances.main_act_nid=acts.nid "
                + "and performances.place_nid=places.nid  order by PERFORMANCES.START";
        FQUtils.logEvent(Log.INFO, "DBAdapter", "getFriendCalendar",
                "qry: " + qry);
        return getByRawQuery(qry, null);
    }

	/* RETREIVE FRIENDS WHO ARE ATTENDING A PERFORMANCE */
	public Cursor getFriendsAttending(String fbName, String fbPic, int specific_nid) {
		// Has the same shape as getFriendCalendar but is ordered by friend name. A specific_nid
		// above 0 limits the result to one performance; for example, 42 appends " and
		// performances.nid=42". Zero or a negative value returns every performance.
		String qry = " select PERFORMANCES.NID as '"+ BaseColumns._ID + "',"
					+ "PERFORMANCES.MAIN_ACT_NID as 'ACTS_CHECKIN_NID',"
					+ "FRIEND_CALENDAR.NID as 'PERFORMANCE_NID',"
					+ "FRIEND_INFO.name as 'CHECKIN_NAME',"
					+ "FRIEND_INFO.PIC as 'THUMBNAIL',"
					+ "FRIEND_CALENDAR.TIMESTAMP_FAVORITED as 'CHECKIN_DTTM',"
					+ "date(((PERFORMANCES.START-18000000)/1000),'unixepoch') as 'JULIAN_DATE',"
					+ "PERFORMANCES.START as 'START',"
					+ "ifnull(ACTS." + TITLE_PREF	+ ",ACTS." + TITLE_ALT + ") as '" + TITLE_PREF + "',"
		            + "ifnull(PLACES." + TITLE_PREF + ",PLACES." + TITLE_ALT + ") as 'VENUE_TITLE'"
					+ " from performances,acts,places,friend_calendar,friend_info"
					+ " where performances.nid=friend_calendar.NID"
					+ " and friend_calendar.fbid=friend_info.fbid"
					+ " and performances.main_act_nid=acts.nid"
					+ " and performances.place_nid=places.nid "
					+ (specific_nid > 0 ? " and performances.nid="+specific_nid : "")
					+ " order by CHECKIN_NAME";
		FQUtils.logEvent(Log.INFO, "DBAdapter", "getFriendsAttending",	"qry: " + qry);
		return getByRawQuery(qry, null);
	}

	/* RETREIVE ALL VENUES DATA */
	public Cursor getVenues(int placeNid) {
		// DISTINCT collapses the per-performance join to one row per place. Only places listed in
		// ASSOC_NIDS as FESTIVAL_NIDS with NID_REF 1, and with at least one performance, are
		// returned.
		String qrySelect = " select DISTINCT PLACES.NID as '" + BaseColumns._ID + "',ifnull(PLACES." + TITLE_PREF + ",PLACES." + TITLE_ALT + ") as '" + TITLE_PREF + "',PLACES.latitude as 'latitude', PLACES.longitude as 'longitude', ifnull(PLACES." + ADDRESS_PREF + ",PLACES." + ADDRESS_ALT + ") as '" + ADDRESS_PREF + "'";
		String qryFrom = " from PLACES,PERFORMANCES";
		String qryWhere = " where PLACES.NID in ( select DISTINCT ASSOC_NIDS.NID "
                      + " from ASSOC_NIDS where ASSOC_NIDS.NID_TYPE='FESTIVAL_NIDS' "
                      + "and ASSOC_NIDS.NID_REF=1) and PLACES.NID=PERFORMANCES.PLACE_NID";
		String qryGroup = "";
		String qryOrder = " order by PLACES.NID";
		String qryCollate = " COLLATE LOCALIZED";
		String qry = qrySelect + qryFrom + qryWhere + qryGroup + qryOrder
				+ qryCollate;
		FQUtils.logEvent(Log.INFO, "DBAdapter", "getVenues", "qry: " + qry);
		return getByRawQuery(qry, null);
	}

	/* RETREIVE PERFORMANCE/SHOWS DATA */
	public Cursor getShows(int nid_ref, String nid_type, String nid_val) {
		FQUtils.logEvent(Log.INFO, "DBAdapter", "getShows", "nid_ref: " + nid_ref);
		FQUtils.logEvent(Log.INFO, "DBAdapter", "getShows", "nid_type: " + nid_type);
		FQUtils.logEvent(Log.INFO, "DBAdapter", "getShows", "nid_val: " + nid_val);
		// The base query gives one grouped row per act that has performances. nid_type selects a
		// variant below. A null or unrecognised nid_type leaves the base query, which lists every
		// such act.
		String qrySelect = " select PERFORMANCES.MAIN_ACT_NID as '"+ BaseColumns._ID + "',"
				         + "ifnull(ACTS." + TITLE_PREF + ",ACTS." + TITLE_ALT      + ") as '" + TITLE_PREF + "',"
				         + "ifnull(ACTS." + TEASER_PREF + ",ACTS." + TEASER_ALT     + ") as '" + TEASER_PREF + "',"
                         + "ACTS.THUMBNAIL as 'THUMBNAIL'";
		String qryFrom   = " from PERFORMANCES,ACTS";
		String qryWhere  = " where PERFORMANCES.MAIN_ACT_NID=ACTS.NID";
		String qryGroup  = " group by PERFORMANCES.MAIN_ACT_NID,ACTS." + TITLE_PREF
                         + ",ACTS." + TEASER_PREF
                         + ",ACTS.THUMBNAIL";
		String qryOrder  = " order by " + TITLE_PREF;
		String qryCollate = " COLLATE LOCALIZED";
		// search values are bound as arguments
		String[] qryArgs = null;
		if (nid_type != null) {
			// Returns every performance at venue nid_ref, ungrouped and in start order.
			if (nid_type.equals("PLACES")) { // venue details
				qrySelect += ",PERFORMANCES.START as 'START',PERFORMANCES.NID as 'PERFORMANCE_NID'," 
				           + "date(((PERFORMANCES.START-18000000)/1000),'unixepoch') as 'JULIAN_DATE'";
				qryWhere  += " and PERFORMANCES.PLACE_NID=" + nid_ref;
				qryGroup = "";
				qryOrder  = " order by PERFORMANCES.START";
				qryCollate = "";
			} else if (nid_type.equals("CALENDAR")) {
				// Returns performances saved in CALENDAR with STATE 2 or 0. Extending the group-by
				// with start, calendar NID and venue keeps each saved performance on its own row.
				// JULIAN_DATE here has no offset, unlike the PLACES branch.
				qrySelect += ",PERFORMANCES.START as 'START',CALENDAR.NID as 'CALENDAR_NID',"
				           + "PLACES." + TITLE_PREF + " as 'VENUE_TITLE',"
				           + "date((PERFORMANCES.START/1000),'unixepoch') as 'JULIAN_DATE',"
				           + "datetime((PERFORMANCES.START/1000),'unixepoch') as 'DATE_START'";
				qryFrom   += ",CALENDAR,PLACES";
				qryWhere  += " and PERFORMANCES.NID=CALENDAR.NID and CALENDAR.STATE in (2,0) "
						   + "and PERFORMANCES.PLACE_NID=PLACES.NID";
				qryGroup += ",PERFORMANCES.START,CALENDAR.NID,PLACES." + TITLE_PREF;
				qryOrder  = " order by PERFORMANCES.START";
				qryCollate = "";
			} else if (nid_type.equals("MATCH_RESULTS")) {
				qrySelect += ",PERFORMANCES.START as 'START',PERFORMANCES.NID as 'PERFORMANCE_NID',"
				           + "PLACES." + TITLE_PREF + " as 'VENUE_TITLE',"
				           + "date((PERFORMANCES.START/1000),'unixepoch') as 'JULIAN_DATE',"
				           + "datetime((PERFORMANCES.START/1000),'unixepoch') as 'DATE_START'";
				qryFrom  += ",PLACES";
				// Past matches are acts with a teaser, dated today or earlier by SQLite's UTC
				// date('now'), and listed newest first. An nid_ref above 0 further limits them to
				// performances linked from that NID in ASSOC_NIDS.
				qryWhere += " and ACTS." + TEASER_PREF + " is not null and date((PERFORMANCES.START/1000),'unixepoch') <= date('now') "
						  + "and PERFORMANCES.PLACE_NID=PLACES.NID";
				if (nid_ref > 0) {
					qryFrom   += ",ASSOC_NIDS";
					qryWhere  += " and ASSOC_NIDS.NID_REF=" 
							   + nid_ref + " and " 
							   + "ASSOC_NIDS.NID=" 
							   + "PERFORMANCES.NID";
				}
				qryGroup = "";
				qryOrder  = " order by PERFORMANCES.START DESC";
				qryCollate = "";
			} else if (nid_type.equals("MATCH_UPCOMING")) {
				qrySelect += ",PERFORMANCES.START as 'START',PERFORMANCES.NID as 'PERFORMANCE_NID',"
				           + "PLACES." + TITLE_PREF + " as 'VENUE_TITLE',"
				           + "date((PERFORMANCES.START/1000),'unixepoch') as 'JULIAN_DATE',"
				           + "datetime((PERFORMANCES.START/1000),'unixepoch') as 'DATE_START'";
				qryFrom  += ",PLACES";
				// The mirror of MATCH_RESULTS: acts with no teaser, dated today or later, listed
				// oldest first.
				qryWhere += " and ACTS." + TEASER_PREF + " is null and date((PERFORMANCES.START/1000),'unixepoch') >= date('now') "
						  + "and PERFORMANCES.PLACE_NID=PLACES.NID";
				if (nid_ref > 0) {
					qryFrom   += ",ASSOC_NIDS";
					qryWhere  += " and ASSOC_NIDS.NID_REF=" + nid_ref + " and ASSOC_NIDS.NID=PERFORMANCES.NID";
				}
				qryGroup = "";
				qryOrder  = " order by PERFORMANCES.START";
				qryCollate = "";
			} else if (nid_type.equals("ALL_CALENDAR_SEARCH")) {
				// Regrouping by title and start collapses duplicate act rows for the same slot.
				// qryCollate is left as is, so COLLATE LOCALIZED attaches to the last ORDER BY
				// term, the title.
				qrySelect += ",PERFORMANCES.START as 'START',PERFORMANCES.NID as 'PERFORMANCE_NID',"
				           + "PLACES." + TITLE_PREF + " as 'VENUE_TITLE',"
				           + "date(((PERFORMANCES.START-18000000)/1000),'unixepoch') as 'JULIAN_DATE'";
				qryFrom   += ",PLACES";
				qryWhere  += " and PERFORMANCES.PLACE_NID=PLACES.NID AND ifnull(ACTS." + TITLE_PREF + ",ACTS."
						   + TITLE_ALT               + ")  LIKE ?";
				// String concatenation turns a null nid_val into "%null%".
				qryArgs = new String[] { "%" + nid_val + "%" };
				qryGroup = " group by ACTS." + TITLE_PREF + ",PERFORMANCES.START";
				qryOrder  = " order by PERFORMANCES.START,ACTS." + TITLE_PREF;
			} else if (nid_type.equals("SHOWS")) {
				// Returns a single act. The base grouping folds its performances into one row.
				qryWhere += " and ACTS.NID=" + nid_ref;
			} else if (nid_type.equals("ALL_SHOWS_SEARCH")) {
				qryWhere  += " AND ifnull(ACTS." + TITLE_PREF + ",ACTS."
						   + TITLE_ALT        + ")  LIKE ?";
				qryArgs = new String[] { "%" + nid_val + "%" };
			} else if (nid_type.equals("PERFORMANCES")) {
				// Returns every performance of act nid_ref with its venue and ticket link, in
				// start order.
				qrySelect += ",PERFORMANCES.START as 'START',PERFORMANCES.NID as 'PERFORMANCE_NID',"
				           + "PLACES." + TITLE_PREF + " as 'VENUE_TITLE',"
				           + "PERFORMANCES.TICKET_URL as 'TICKET_URL'";
				qryFrom   += ",PLACES";
				qryWhere  += " and PERFORMANCES.MAIN_ACT_NID=" + nid_ref + " and " 
						   + "PERFORMANCES.PLACE_NID=PLACES.NID";
				qryGroup += ",PERFORMANCES.START,PLACES." + TITLE_PREF + ",PERFORMANCES.TICKET_URL";
				qryOrder  = " order by PERFORMANCES.START";
				qryCollate = "";
			} else if (nid_type.equals("ACTS")) {
				// The where clause is replaced wholesale. It keeps festival performances whose
				// main act is nid_ref, or to which nid_ref is linked through an ASSOC_NIDS type
				// matching 'TIER%_ACT_NIDS'; the % matches any tier text.
				qryWhere = " where PERFORMANCES.NID in ( select DISTINCT ASSOC_NIDS.NID "
				         + " from ASSOC_NIDS where ASSOC_NIDS.NID_TYPE='FESTIVAL_NIDS' "
				         + "and ASSOC_NIDS.NID_REF=1)"
				         + " and PERFORMANCES.MAIN_ACT_NID=ACTS.NID"
				         + " and (PERFORMANCES.MAIN_ACT_NID=" + nid_ref
				             + " or PERFORMANCES.NID in ( select DISTINCT ASSOC_NIDS.NID "
				                                        + " from ASSOC_NIDS"
				                                        + " where ASSOC_NIDS.NID_REF=" + nid_ref + " and ASSOC_NIDS.NID_TYPE like 'TIER%_ACT_NIDS'))";
			} else if (nid_type.equals("ACTS_CHECKIN")) {
				qrySelect += ",ifnull(PLACES." + TITLE_PREF + ",PLACES."  + TITLE_ALT + ") as 'VENUE_TITLE',"
				           + "PERFORMANCES.START as 'START',PERFORMANCES.NID as 'PERFORMANCE_NID',ACTS_CHECKIN.NID as 'ACTS_CHECKIN_NID'";
				// The LEFT JOIN keeps performances with no check-in. For those, ACTS_CHECKIN_NID
				// comes back null.
				qryFrom   += ",PLACES LEFT JOIN ACTS_CHECKIN ON PERFORMANCES.NID=ACTS_CHECKIN.NID";
				String nowTime = "now";
				int oneHr = 3600;
				// TEST_START_DATE replaces 'now' as literal text inside strftime, and every such
				// query shows a toast.
				if (Constants.TEST_START_DATE != null) {
					nowTime = Constants.TEST_START_DATE;
					Toast.makeText(context,"Testing date: " + nowTime,Toast.LENGTH_LONG).show();
				}
				// Example: if strftime('%s', now) is 100000, a match needs START/1000 strictly
				// between 92800 and 186400. That means it started within the last two hours or
				// starts within the next 24.
				qryWhere  += " and PERFORMANCES.PLACE_NID=PLACES.NID and ("
						   + "(PERFORMANCES.START/1000) > (strftime('%s','" + nowTime + "') - (2*" + oneHr + ")) and "
						   + "(PERFORMANCES.START/1000) < (strftime('%s','" + nowTime + "') + (24*" + oneHr + "))"
						   + ")";
				qryGroup = "";
				qryOrder  = " order by PERFORMANCES.START";
			} else if (nid_type.equals("FRIEND_CHECKINS")) {
				qrySelect += ",ifnull(PLACES." + TITLE_PREF + ",PLACES."  + TITLE_ALT        + ") as 'VENUE_TITLE',"
						   + "PERFORMANCES.START as 'START',PERFORMANCES.NID as 'PERFORMANCE_NID',"
						   + "FRIEND_INFO.FBID as 'FRIEND_INFO_FBID',"
						   + "FRIEND_INFO.NAME as 'FRIEND_INFO_NAME',"
						   + "FRIEND_INFO.PIC as 'FRIEND_INFO_PIC'";
				// Inner joins keep only performances with friend check-ins, one row per check-in,
				// over the same time window.
				qryFrom   += ",PLACES,FRIEND_CHECKINS,FRIEND_INFO";
				String nowTime = "now";
				int oneHr = 3600;
				if (Constants.TEST_START_DATE != null) {
					nowTime = Constants.TEST_START_DATE;
					Toast.makeText(context,"Testing date: " + nowTime, Toast.LENGTH_LONG).show();
				}
				qryWhere  += " and PERFORMANCES.PLACE_NID=PLACES.NID " 
						   + "and PERFORMANCES.NID=FRIEND_CHECKINS.NID "
						   + "and FRIEND_CHECKINS.FBID=FRIEND_INFO.FBID "
						   + "and ("
						   + "(PERFORMANCES.START/1000) > (strftime('%s','" + nowTime + "') - (2*" + oneHr + ")) "
						   + "and "
						   + "(PERFORMANCES.START/1000) < (strftime('%s','" + nowTime + "') + (24*" + oneHr + "))"
						   + ")";
				qryGroup = "";
				qryOrder  = " order by PERFORMANCES.START";
			}
		}
		// qryCollate comes last, so it binds to the final ORDER BY term.
		String qry = qrySelect + qryFrom + qryWhere + qryGroup + qryOrder
				+ qryCollate;
		FQUtils.logEvent(Log.INFO, "DBAdapter", "getShows", "qry: " + qry);
		return getByRawQuery(qry, qryArgs);
	}
	
	public Cursor getByRawQuery(String sql, String[] sqlArgs) {
		// Every query method ends here. The caller owns the returned cursor.
		return db.rawQuery(sql, sqlArgs);
	}
	
	public void execRawSQL(String sql) {
		// Used for statements that return no rows, such as the table wipe and the thumbnail
		// update.
		db.execSQL(sql);
	}

	/**
	 * As a static nested class, its bare references to context resolve to DBAdapter's static
	 * field, not to dbContext. It is also the UpdateCallback handed to each UpdateTask.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper implements
			UpdateCallback {
		/**
		 * Static and never cleared in this code. Once every required name is present, each later
		 * doUpdate call repeats the thumbnail step.
		 */
		public static HashMap<String, String> mTaskDone = new HashMap<String, String>();

		/**
		 * Holds the database given to onCreate during an API load, so close() can close it.
		 */
		private SQLiteDatabase jflDb;
		private ProgressDialog mProgressDialog;
		/**
		 * Static and cleared at the start of loadDbFromApi, then filled by loadDBConfig.
		 */
		private static ArrayList<String> dbSchema = new ArrayList<String>();
		private Context dbContext;
		private int mConfigResXML;

		public DBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version, int configResXML) {
			// SQLiteOpenHelper runs onCreate or onUpgrade only when getReadableDatabase or
			// getWritableDatabase is called. createDataBase uses that call.
			super(context, name, factory, version);
			this.dbContext = context;
			this.mConfigResXML = configResXML;
		}

		/**
		 * Creates a empty database on the system and rewrites it with your own
		 * database.
		 * */
		public void createDataBase() throws IOException {
			FQUtils.logEvent(Log.INFO, "DBOpenHelper", "createDataBase", "Enter");
			// Existence is decided by opening DATABASE_PATH read-only, not by checking the
			// helper's own file.
			boolean dbExist = checkDataBase();

			if (dbExist) {
				FQUtils.logEvent(Log.INFO, "DBOpenHelper", "createDataBase", "Database Exists");
				// do nothing - database already exist
			} else {

				// By calling this method and empty database will be created
				// into the default system path
				// of your application so we are gonna be able to overwrite
				// that database with our database.
				this.getReadableDatabase().close();

				// The getReadableDatabase call above makes the helper create its database and run
				// onCreate, which fills it from the API when LOAD_DB_FROM_API is set. copyDataBase
				// then overwrites it from assets only when that flag is off.
				try {
					FQUtils.logEvent(Log.INFO, "DBOpenHelper", "createDataBase", "Copy Database");
					copyDataBase();

				} catch (IOException e) {
					// Copy failures become an unchecked Error, so the method's IOException is not
					// thrown from this path.
					throw new Error("Error copying database");
				}
			}
			FQUtils.logEvent(Log.INFO, "DBOpenHelper", "createDataBase", "Exit");
		}

		/**
		 * Check if the database already exist to avoid re-copying the file each
		 * time you open the application.
		 * 
		 * @return true if it exists, false if it doesn't
		 */
		private boolean checkDataBase() {
			SQLiteDatabase checkDB = null;

			try {
				// Any SQLiteException, whether from a missing file or an unreadable one, counts as
				// "no database". The handle is closed at once because only existence matters.
				String myPath = Constants.DATABASE_PATH.getPath();
				// Any failure to open counts as "no database".
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
				// database doesn't exist yet.
			}

			if (checkDB != null) {
				checkDB.close();
			}

			return checkDB != null;
		}

		/**
		 * Copies your database from your local assets-folder to the just
		 * created empty database in the system folder, from where it can be
		 * accessed and handled. This is done by transferring bytestream.
		 * */
		private void copyDataBase() throws IOException {
			// When LOAD_DB_FROM_API is set nothing is copied, and the database built in onCreate
			// stays.
			if (!Constants.LOAD_DB_FROM_API) {
				FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "copyDataBase",
						"delete DB before extracting: "
								+ Constants.DATABASE_PATH.getPath());
				// The result of delete is ignored. FileOutputStream would truncate an existing
				// file anyway.
				Constants.DATABASE_PATH.delete();

				// The asset is looked up under the same file name as the target database.
				extractFromAssets(Constants.DATABASE_PATH.getName(),
						Constants.DATABASE_PATH.getPath());
				// Each archive is extracted by a background task, so this loop returns before the
				// image files are written.
				for (int i = 0; i < Constants.CACHE_FILES.length; i++) {
					extractFromZip(Constants.CACHE_FILES[i],
							Constants.IMAGE_CACHE_DIR.getPath());
				}
			} 
		}

		/**
		 * Copies the asset byte for byte in 1 KB chunks until read returns 0 or -1. An IOException
		 * propagates to copyDataBase.
		 */
		private void extractFromAssets(String zInFName, String zOutFPath)
				throws IOException {
			// Open your local db as the input stream
			InputStream myInput = context.getAssets().open(zInFName);

			// Path to the just created empty db
			String outFileName = zOutFPath;

			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		}

		/**
		 * Starts a separate AsyncTask for each archive and returns immediately.
		 */
		public void extractFromZip(String zInFName, String zOutFPath) {
			ZipExtractThread newZipThread = new ZipExtractThread();
			newZipThread.execute(new String[] {zInFName,zOutFPath});			
		}

		private class ZipExtractThread extends AsyncTask<String, Void, Void> {

			@Override
			protected Void doInBackground(String... params) {
				try {
					if (params.length >= 2) {
						String zInFName = params[0];
						String zOutFPath = params[1];
						InputStream is = context.getAssets().open(zInFName);
						ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
						int BUFFER_SIZE = 2048;

						FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "extractFromZip",
								"zInFName: " + zInFName);
						FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "extractFromZip",
								"zOutFPath: " + zOutFPath);

						ZipEntry entry;

						// Each entry is written to zOutFPath plus the entry name, replacing any
						// existing file. Names ending in "zip" are skipped. zis.read returns -1 at
						// the end of the current entry only.
						while ((entry = zis.getNextEntry()) != null) {
							File zFile = new File(zOutFPath, entry.getName());

							int size;

							byte[] buffer = new byte[BUFFER_SIZE];
							if (!entry.getName().endsWith("zip")) {
								FQUtils.logEvent(Log.VERBOSE, "DBAdapter",	"extractFromZip",
										"unzip: " + entry.getName() + " to " + zFile.getPath());

								FileOutputStream fos = new FileOutputStream(zFile.getPath());
								BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);

								while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
									bos.write(buffer, 0, size);
								}

								bos.flush();
								bos.close();
							}
						}

						zis.close();
						is.close();
					}
				} catch (IOException e) {
					// The failure is only printed. Remaining entries are abandoned, and no caller
					// is told.
					e.printStackTrace();
				}
				return null;
			}
		}

		/**
		 * Returns SQLiteDatabase.
		 * 
		 * @throws SQLException
		 *             if the database cannot be opened for writing
		 */
		public SQLiteDatabase openDataBase() throws SQLException {
			// Open the database
			String myPath = Constants.DATABASE_PATH.getPath();

			// Opening the path directly bypasses the helper, so this call never triggers onCreate
			// or onUpgrade. An SQLException propagates to the caller.
			return SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		}

		@Override
		public synchronized void close() {
			// jflDb is set only after an API load, hence the null check.
			if (jflDb != null)
				jflDb.close();
			super.close();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs when the helper creates its file. Without LOAD_DB_FROM_API the database is left
			// empty for copyDataBase to replace.
			if (Constants.LOAD_DB_FROM_API)
				loadDbFromApi(db);
		}

		/**
		 * Recreates the database, keeping the user's CALENDAR and
		 * ACTS_CHECKIN data.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Saves user rows, rebuilds the file, then restores them. CALENDAR rows keep _id.
			// ACTS_CHECKIN rows drop _id so new ids are assigned. Values are copied as strings,
			// and column affinity decides the stored type.
			FQUtils.logEvent(Log.WARN, "DBAdapter", "onUpgrade", "Enter");
			// Get old CALENDAR and ACTS_CHECKIN content...
			Cursor allCalendar = db.query("CALENDAR", null, null, null, null,
					null, null);
			Cursor allCheckin = db.query("ACTS_CHECKIN", null, null, null, null,
					null, null);
			FQUtils.logEvent(Log.WARN, "DBAdapter", "onUpgrade", "Backing up user data");
			ArrayList<ContentValues> calendarRows = new ArrayList<ContentValues>();
			int i;
			if (allCalendar.moveToFirst()) {
				do {
					ContentValues calendarData = new ContentValues();
					for (i = 0; i < allCalendar.getColumnCount(); i++) {
						calendarData.put(allCalendar.getColumnName(i),
								allCalendar.getString(i));
					}
					calendarRows.add(calendarData);
				} while (allCalendar.moveToNext());
			}
			allCalendar.close();
			ArrayList<ContentValues> checkinRows = new ArrayList<ContentValues>();
			if (allCheckin.moveToFirst()) {
				do {
					ContentValues checkinData = new ContentValues();
					for (i = 0; i < allCheckin.getColumnCount(); i++) {
						if (!allCheckin.getColumnName(i).equals("_id")) {
							checkinData.put(allCheckin.getColumnName(i),
									allCheckin.getString(i));
						}
					}
					checkinRows.add(checkinData);
				} while (allCheckin.moveToNext());
			}
			allCheckin.close();

			// ... and restore after DB is upgraded
			FQUtils.logEvent(Log.WARN, "DBAdapter", "onUpgrade", "Delete old database");
			// Deleting both the helper's database and the DATABASE_PATH file makes checkDataBase
			// fail, so createDataBase copies a fresh file.
			db.close();
			context.deleteDatabase("miretra.db");
			Constants.DATABASE_PATH.delete();
			FQUtils.logEvent(Log.WARN, "DBAdapter", "onUpgrade", "Create new database");
			try {
				this.createDataBase();
			} catch (IOException e) {
				throw new Error("Unable to create database");
			}

			try {
				db = this.openDataBase();
				db.setLocale(Locale.CANADA_FRENCH);
				// Without this, DBAdapter would keep the handle closed above.
				DBAdapter.setDb(db);
			} catch (SQLException sqle) {
				throw sqle;
			}
			FQUtils.logEvent(Log.WARN, "DBAdapter", "onUpgrade", "Populate user data");
			// insert returns -1 on failure, and that result is not checked here.
			for (ContentValues calendarData : calendarRows)
				db.insert("CALENDAR", null, calendarData);
			for (ContentValues checkinData : checkinRows)
				db.insert("ACTS_CHECKIN", null, checkinData);
			FQUtils.logEvent(Log.WARN, "DBAdapter", "onUpgrade", "Exit");
			return;
		}

		public void loadDbFromApi(SQLiteDatabase _db) {
			FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "loadDbFromApi", "Enter");
			// Tables are created from Constants.DBHashMap, then one UpdateTask per table runs in
			// the order below, each reporting to doUpdate.
			jflDb = _db;
			UpdateTask newUpdate;
			dbSchema.clear();
			loadDBConfig(Constants.DBHashMap);
			for (int i = 0; i < dbSchema.size(); i++) {
				FQUtils.logEvent(Log.DEBUG, "DBAdapter", "loadDbFromApi",
						"dbSchema.get(" + i + "): " + dbSchema.get(i));
				// execSQL runs one statement per call, so the statements are executed one by one.
				jflDb.execSQL(dbSchema.get(i));
			}

			newUpdate = new UpdateTask("FESTIVALS", this);
			newUpdate.run();

			newUpdate = new UpdateTask("PERFORMANCES", this);
			newUpdate.run();

			newUpdate = new UpdateTask("CLIENTS", this);
			newUpdate.run();

			newUpdate = new UpdateTask("ACTS", this);
			newUpdate.run();
			newUpdate = new UpdateTask("ACTS_INFO", this);
			newUpdate.run();

			newUpdate = new UpdateTask("TRIVIA", this);
			newUpdate.run();

			newUpdate = new UpdateTask("PLACES", this);
			newUpdate.run();

			newUpdate = new UpdateTask("CHECKIN_LOCATIONS", this);
			newUpdate.run();

			FQUtils.logEvent(Log.VERBOSE, "DBAdapter", "loadDbFromApi", "Exit");
		}

		/**
		 * Turns each table's column map into DDL. DATE becomes INTEGER; HTML and HTTP become TEXT;
		 * any type containing ARRAY gets no column. Column order follows HashMap iteration.
		 */
		private static void loadDBConfig(
				HashMap<String, HashMap<String, String>> dbHashMap) {
			Iterator<Map.Entry<String, HashMap<String, String>>> i;
			Map.Entry<String, HashMap<String, String>> tabEntry;
			Map.Entry<String, String> colEntry;
			HashMap<String, String> colHash;
			String tableName;
			String colName;
			String colType;
			String colDefStr;
			Iterator<Map.Entry<String, String>> iCol;

			for (i = dbHashMap.entrySet().iterator(); i.hasNext();) {
				colDefStr = "";
				tabEntry = i.next();

				tableName = tabEntry.getKey();
				colHash = tabEntry.getValue();

				iCol = colHash.entrySet().iterator();
				for (; iCol.hasNext();) {
					colEntry = iCol.next();
					colName = colEntry.getKey();
					colType = colEntry.getValue();
					if (!colType.contains("ARRAY")) {
						if (colType.equals("DATE")) {
							colType = "INTEGER";
						} else if (colType.equals("HTML")
								|| colType.equals("HTTP")) {
							colType = "TEXT";
						}
						FQUtils.logEvent(Log.DEBUG, "DBAdapter", "loadDBConfig",
								"colName: " + colName);
						FQUtils.logEvent(Log.DEBUG, "DBAdapter", "loadDBConfig",
								"colType: " + colType);
						colDefStr += ", " + colName + " " + colType;
					} else {
						continue;
					}
				}

				// Example: {NID:INTEGER, START:DATE, TAGS:ARRAY} gives "create table T (_id
				// integer primary key autoincrement, NID INTEGER, START INTEGER);", with the
				// non-array columns in map order.
				dbSchema.add("create table " + tableName + " ("
						+ BaseColumns._ID + " integer primary key autoincrement"
						+ colDefStr + ");");
				// Each table here must also appear in DBAPIHashMap; otherwise get returns null and
				// this line throws.
				if (Constants.DBAPIHashMap.get(tableName).containsKey(
						"PRIMARY_KEY")) {
					dbSchema.add("create index " + tableName + "_idx ON "
							+ tableName + "("
							+ Constants.DBAPIHashMap.get(tableName)
									.get("PRIMARY_KEY").toString().toUpperCase()
							+ ")");
				}
			}
		}

		@Override
		public void doUpdate(String updateType, boolean wasUpdated) {
			FQUtils.logEvent(Log.DEBUG, "DBAdapter", "doUpdate", updateType
					+ ": " + wasUpdated);
			// filter out repeat calls to doUpdate in situations where this is
			// called repeatedly on a single update
			if (!mTaskDone.containsKey(updateType)) {
				mTaskDone.put(updateType, "DONE");
			}
			
			if (mTaskDone.containsKey("FESTIVALS") &&
				mTaskDone.containsKey("PERFORMANCES") &&
				mTaskDone.containsKey("CLIENTS") &&
				mTaskDone.containsKey("ACTS") &&
				mTaskDone.containsKey("ACTS_INFO") &&
				mTaskDone.containsKey("PLACES") &&
				mTaskDone.containsKey("CHECKIN_LOCATIONS")) {
				
				// preload thumbnail labels that need to be downloaded
				
				DBAdapter dba = Constants.mDBAdapter; 
				// Finds THUMBNAIL entries for acts with no thumbnail and passes each text and act
				// NID to ImageHelper.getThumbnailBitmap. This needs Constants.mDBAdapter set and
				// its database open.
				String qry = "select ASSOC_TEXT.NID as '" + BaseColumns._ID + "', ASSOC_TEXT.NID_TEXT " +
						"from ASSOC_TEXT,ACTS " +
						"where ACTS.THUMBNAIL is null and ACTS.NID=ASSOC_TEXT.NID and ASSOC_TEXT.NID_TYPE='THUMBNAIL'";
				Cursor c = Constants.mDBAdapter.getByRawQuery(qry, null);
				if (c.moveToFirst()) {
					do {
						ImageHelper.getThumbnailBitmap(c.getString(1), c.getInt(0));
					}
					while (c.moveToNext());
				}
				c.close();
				
				// set all ACTS with null THUMBNAILs to their first THUMBNAIL entry in ASSOC_TEXT
				String upd = "update acts "
						+ "set thumbnail= (select nid_text from assoc_text where assoc_text.nid=acts.nid and nid_type='THUMBNAIL' and " + BaseColumns._ID + " in "
				                                + "(select min(" + BaseColumns._ID + ") from assoc_text where assoc_text.nid=acts.nid and nid_type='THUMBNAIL')) "
				                + "where thumbnail is null";
				// Each null ACTS.THUMBNAIL takes the THUMBNAIL entry with the lowest _id for that
				// act.
				FQUtils.logEvent(Log.DEBUG, "DBAdapter", "doUpdate", "thumbnail upd: " + upd);
				dba.execRawSQL(upd);				
				// Once copied into ACTS, the THUMBNAIL rows are removed, so later queries read
				// ACTS.THUMBNAIL instead.
				dba.execRawSQL("delete from ASSOC_TEXT where NID_TYPE='THUMBNAIL'");	
			}
		}

		/**
		 * Wraps the text in single quotes for use as a SQL literal and leaves its content
		 * unchanged.
		 */
		private String squote(String str) {
			return "'" + str + "'";
		}

	}
}

package com.miretra.api;

import android.content.Context;

import com.facebook.android.Facebook;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application-wide settings and shared state. SoccerCanada.onCreate fills the context, language
 * columns, paths and the database adapter; UpdateTask.readUpdateConfig fills the two schema maps.
 */
public class Constants {
	public static Context APP_CONTEXT;
	public static int APP_BUILD_VERSION;
	public static Facebook FACEBOOK;

	// language codes and the column names built from them
	public static String LANG_PREF = "EN";
	public static String LANG_ALT = "FR";
	public static String TITLE_PREF = "EN_TITLE";
	public static String TITLE_ALT = "FR_TITLE";
	public static String TEASER_PREF = "EN_TEASER";
	public static String TEASER_ALT = "FR_TEASER";
	public static String DESC_PREF = "EN_DESCRIPTION";
	public static String DESC_ALT = "FR_DESCRIPTION";
	public static String ADDRESS_PREF = "EN_ADDRESS";
	public static String ADDRESS_ALT = "FR_ADDRESS";
	public static String SPONSOR_LOGO_PREF = "SPONSOR_EN_LOGO_URL";
	public static String SPONSOR_LOGO_ALT = "SPONSOR_FR_LOGO_URL";
	public static String SPONSOR_URL_PREF = "SPONSOR_EN_URL";
	public static String SPONSOR_URL_ALT = "SPONSOR_FR_URL";

	public static File IMAGE_CACHE_DIR;
	public static File DATABASE_PATH;
	public static DBAdapter mDBAdapter;
	public static ArrayList<Banner> Banners = new ArrayList<Banner>();

	/** table name -> column name -> column type, from the schema config */
	public static HashMap<String, HashMap<String, String>> DBHashMap = new HashMap<String, HashMap<String, String>>();
	/** table name -> API settings (PRIMARY_KEY, FEED, DELETE_BEFORE_UPDATE, ...) */
	public static HashMap<String, HashMap<String, String>> DBAPIHashMap = new HashMap<String, HashMap<String, String>>();

	/** The database is built from the data server; no prebuilt database ships in the assets. */
	public static boolean LOAD_DB_FROM_API = true;
	/** image cache archives in the assets, extracted only when the database ships prebuilt */
	public static String[] CACHE_FILES = new String[] {};
	/** When set (e.g. "2031-07-04 20:00:00"), check-in screens take it as the current time. */
	public static String TEST_START_DATE = null;
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM d, h:mm a");

	/** the data server that the table feeds and the posts go to */
	public static String API_URL = "http://data.example/api/";
	public static String RSS_FEED_URL = "http://news.example/rss/news.xml";
}

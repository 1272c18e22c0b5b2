/*
 * Runs the app's main screen. On creation it may ask a user with an older stored Facebook session
 * to log out, and it builds two hard-coded rotating banners. It also fixes the language pair,
 * derives localized column names, opens the shared database and starts an update task for CLIENTS
 * and for each table listed in API_PROCESSING. Buttons start other screens or a web view and log a
 * page view or event to the analytics tracker. doUpdate collects finished update types in the
 * static mTaskDone. Once PLACES, ACTS, CLIENTS and PERFORMANCES are all in, it compares the
 * CLIENTS row's VERSION with the installed versionName and offers a download.
 */
package com.miretra.cansoccer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.Banner;
import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.FQUtils;
import com.miretra.api.FQ_CountDownTimer;
import com.miretra.api.NetworkUtils;
import com.miretra.api.UpdateCallback;
import com.miretra.api.UpdateTask;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Also the UpdateCallback for the UpdateTask instances built in onCreate, which are all given this
 * activity.
 */
public class SoccerCanada extends Activity implements UpdateCallback {
	private static final int MENU_OPEN_SETTINGS = 0;
	private static final int MENU_TEST_ACTIVITY = 1;
	private static final int MENU_TAKE_PHOTO = 2;
	private static final int MENU_PICK_PHOTO = 3;
	private static final int MENU_TRIVIA_ACTIVITY = 4;
	private static final int MENU_OPEN_BLUESFEST = 5;

	// messages to the logout handler
	private static final int DISPLAY_PD = 0;
	private static final int DISMISS_PD = 1;
	private static final int GOTO_SETTINGS = 2;
	
	private static int SELECT_PICTURE = 1;
	private static int TAKE_PICTURE = 2;
	
	/**
	 * Slide animations for the ticket panel: the in-animation plays when tickets_button opens it,
	 * the out-animation on back or Cancel.
	 */
	private Animation mTicketAnimIn;
	private Animation mTicketAnimOut;
	/**
	 * Ticket panel: GONE from onCreate until tickets_button shows it. Back, Cancel, Call and Buy
	 * Online each hide it again.
	 */
	private ViewGroup mTicketBtns;
	private BannerImageView bannerView;
	private ProgressDialog mProgressDialog;
	/**
	 * Static so the download dialog's click listener can still read the URL after doUpdate has
	 * closed the cursor it came from.
	 */
	private static String mAppUpdUrl;
	/**
	 * Static map of update type to "DONE". It is shared by every instance of this activity and
	 * outlives any one of them, so it must be reset explicitly.
	 */
	public static HashMap<String, String> mTaskDone = new HashMap<String, String>();
	
	String imagePath;
	
	Uri imageUri;
	public static Intent[] banner_urls;
	public static Bitmap[] banners;

    private GoogleAnalyticsTracker tracker;
    
    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Stores the device SDK level in Constants for code outside this activity.
        Constants.APP_BUILD_VERSION = Build.VERSION.SDK_INT;
        
        // Clears types left in the static map by an earlier instance, so they cannot complete this
        // launch's set of four early.
        mTaskDone.clear();
        tracker = GoogleAnalyticsTracker.getInstance();
        // The tracker started here is stopped in onDestroy. Each click handler queues hits and
        // then calls dispatch.
        tracker.start("UA-XXXXXXXX-X", this);

        Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");
        SessionStore.restore(fb, getBaseContext());
        // Prompt only when a restored session is valid and the stored local version is below 1.
        // Only a completed logout writes version 1. A logout ending in any error callback leaves
        // the version below 1, so the prompt returns on the next launch.
        if (fb.isSessionValid() && (SessionStore.getLocalVersion(getBaseContext()) < 1)) {
        	// Created in onCreate, so it handles messages on the main thread. The logout listeners
        	// run off that thread and send codes here instead of touching dialogs or starting
        	// activities themselves.
        	final Handler fbHandler = new Handler() {
        		// Touched only in handleMessage. Resetting it to null after dismiss makes an extra
        		// DISMISS_PD harmless.
        		private ProgressDialog pd = null;
        		public void handleMessage(Message msg) {
        			switch (msg.what) {
        			case DISPLAY_PD:
        				pd = ProgressDialog.show(SoccerCanada.this, null, "Logging out of Facebook...");
        				break;
        			case DISMISS_PD:
        				if (pd != null) {
        					pd.dismiss();
        					pd = null;
        				}
        				break;
        			case GOTO_SETTINGS:
        		        Intent settingsIntent = new Intent(SoccerCanada.this, BF_Settings.class);
        		        startActivity(settingsIntent);
        				break;
        			}
        		}
        	};
        	// One runner serves both buttons; each click starts its own logout with its own
        	// listener.
        	final AsyncFacebookRunner asyncFB = new AsyncFacebookRunner(fb);
        	AlertDialog.Builder fbAlert = new AlertDialog.Builder(this);
        	fbAlert.setTitle(R.string.new_facebook_permissions);
        	fbAlert.setMessage(R.string.new_facebook_permissions_message);
        	// Declining still logs out and resets the session, but the user stays on this screen.
        	fbAlert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					fbHandler.sendEmptyMessage(DISPLAY_PD);
					asyncFB.logout(getBaseContext(), new AsyncFacebookRunner.RequestListener() {

						@Override
						public void onComplete(String response, Object state) {
							// Every outcome sends DISMISS_PD so the progress dialog is always dismissed.
							// Only onComplete clears the session and records local version 1.
							fbHandler.sendEmptyMessage(DISMISS_PD);
							// make completely sure this gets reset...
							SessionStore.clear(getBaseContext());
							SessionStore.setLocalVersion(getBaseContext(), 1);
						}

						@Override
						public void onIOException(IOException e, Object state) {
							fbHandler.sendEmptyMessage(DISMISS_PD);
						}

						@Override
						public void onFileNotFoundException(FileNotFoundException e, Object state) {
							fbHandler.sendEmptyMessage(DISMISS_PD);
						}

						@Override
						public void onMalformedURLException(MalformedURLException e, Object state) {
							fbHandler.sendEmptyMessage(DISMISS_PD);
						}

						@Override
						public void onFacebookError(FacebookError e, Object state) {
							fbHandler.sendEmptyMessage(DISMISS_PD);
						}
						
					});
				}
				
			});
        	fbAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Accepting does the same logout, then opens the settings screen on success.
					// The dialog is shown first, so a logout that ends at once still dismisses it.
					fbHandler.sendEmptyMessage(DISPLAY_PD);
					asyncFB.logout(getBaseContext(), new AsyncFacebookRunner.RequestListener() {

						@Override
						public void onComplete(String response, Object state) {
							fbHandler.sendEmptyMessage(DISMISS_PD);
							// make completely sure this gets reset...
							SessionStore.clear(getBaseContext());
							SessionStore.setLocalVersion(getBaseContext(), 1);
							// Sent after DISMISS_PD. The handler processes messages in order, so
							// the progress dialog is gone before the settings screen starts.
							fbHandler.sendEmptyMessage(GOTO_SETTINGS);
						}

						@Override
						public void onIOException(IOException e, Object state) {
							fbHandler.sendEmptyMessage(DISMISS_PD);
						}

						@Override
						public void onFileNotFoundException(FileNotFoundException e, Object state) {
							fbHandler.sendEmptyMessage(DISMISS_PD);
						}

						@Override
						public void onMalformedURLException(MalformedURLException e, Object state) {
							fbHandler.sendEmptyMessage(DISMISS_PD);
						}

						@Override
						public void onFacebookError(FacebookError e, Object state) {
							fbHandler.sendEmptyMessage(DISMISS_PD);
						}
						
					});
				}
				
			});
        	fbAlert.show();
        }

    	/*
    	*  gen up banners and the banner view
    	*  - banner urls are hard coded here
    	*/
    	Banner banner;
    	Banner banner1;
    	
    	// Gives the banners sequential ids 0 and 1.
    	int cnt = 0;
    	// A new list on each onCreate, so a re-created activity replaces the banners instead of
    	// adding to them.
    	Constants.Banners = new ArrayList<Banner>();
    	
    	banner = new Banner();
    	banner.setId(cnt++);
    	banner.setAction(null);
    	banner.setUrl("http://banners.example/files/festival/31/banner/27/en/banner_27.jpg");
    	banner.setDuration(5);
    	
    	banner1 = new Banner();
    	banner1.setId(cnt++);
    	banner1.setAction(null);
    	banner1.setUrl("http://banners.example/files/festival/31/banner/49/en/banner_49.jpg");
    	banner1.setDuration(5);
    	Constants.Banners.add(banner);
    	Constants.Banners.add(banner1);
    	
        // Added to lower_banner_layout. Rotation starts in onStart and stops in onStop.
        bannerView = new BannerImageView(this);
        FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
        bannerLayout.addView(bannerView);
        
		// Base context kept in Constants. The preference write below uses it.
		Constants.APP_CONTEXT = getBaseContext();
		Constants.FACEBOOK = new Facebook("YOUR_FACEBOOK_APP_ID");
        // Only FR or EN are kept as the preference, with the other as alternate. Any other
        // language, for example "DE", becomes EN with FR as the alternate.
        Constants.LANG_PREF = Locale.getDefault().getLanguage().toUpperCase();
        if (Constants.LANG_PREF.equals("FR")) {
        	Constants.LANG_ALT = "EN";
        } else {
        	if (Constants.LANG_PREF.equals("EN")) {
            	Constants.LANG_ALT = "FR";
        	} else {
            	Constants.LANG_PREF = "EN"; // default to ENGLISH
            	Constants.LANG_ALT = "FR";
        	}
        }
        // Derives column names from the pair. With FR preferred, TITLE_PREF becomes "FR_TITLE" and
        // TITLE_ALT "EN_TITLE".
        updateLangQueryParms(Constants.LANG_PREF, Constants.LANG_ALT);
        
		// Reads the same config resource that the DBAdapter below is built from.
		UpdateTask.readUpdateConfig(getBaseContext(), R.xml.miretra_db_config);
        Constants.IMAGE_CACHE_DIR = getApplicationContext().getCacheDir();
        Constants.DATABASE_PATH = getApplicationContext().getDatabasePath("miretra.db");
        Constants.mDBAdapter = new DBAdapter(this, R.xml.miretra_db_config); 
        // Opened here and closed in onDestroy. The API_PROCESSING query below needs it open.
        Constants.mDBAdapter.open();

        mTicketAnimIn = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
        mTicketAnimOut = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
        mTicketBtns = (ViewGroup) findViewById(R.id.tickets_layout);
        mTicketBtns.setVisibility(View.GONE);
        registerForContextMenu(mTicketBtns);
        
        // Written as true on every launch of this screen.
        FQUtils.setSharedPreference(Constants.APP_CONTEXT, "TRIVIA_PREF_INSTRUCTIONS", true);
        
		// on startup update the CLIENTS table first
		new UpdateTask("CLIENTS", this).run();

		// Selects only the four named tables. Each row supplies that table's own last-update time
		// to its UpdateTask.
		String qry = " select TABLE_NAME, LAST_UPD_DTTM " +
					 " from API_PROCESSING" + 
					 " where TABLE_NAME in ('PERFORMANCES', 'ACTS', 'TRIVIA', 'PLACES')";
        FQUtils.logEvent(Log.DEBUG, "Bluesfest", "onCreate", "API_PROCESSING qry: " + qry);
		Cursor c = Constants.mDBAdapter.getByRawQuery(qry, null);
        FQUtils.logEvent(Log.DEBUG, "Bluesfest", "onCreate", "c.getCount(): " + c.getCount());
		// With zero rows no further tasks start. moveToFirst is needed because a new cursor sits
		// before its first row.
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				// LAST_UPD_DTTM is read as a long and used as epoch milliseconds by the Date(long)
				// constructor.
				Date lastUpdDttm = new Date(c.getLong(c.getColumnIndex("LAST_UPD_DTTM")));
				String table = c.getString(c.getColumnIndex("TABLE_NAME"));
				new UpdateTask(table, this, lastUpdDttm).run();
			} while (c.moveToNext());
		}
		c.close();
    }

    @Override
    public void onStart() {
    	super.onStart();
    	if (mProgressDialog != null) {
    		// Limits the progress dialog to 20 seconds, checked once a second. A tick that finds
    		// the dialog already gone cancels the timer. Otherwise onFinish dismisses it if it is
    		// still showing.
    		new FQ_CountDownTimer(20*1000, 1000) {
    			@Override
    			public void onTick(long millisUntilFinished) {
    				// Whole seconds for the log, e.g. 15400 ms gives 15.
    				long seconds = millisUntilFinished / 1000;
    		        FQUtils.logEvent(Log.DEBUG, "Bluesfest", "onStart", "progressTimeout seconds: " + seconds);
    				if (!mProgressDialog.isShowing()) cancel();
    			}

    			@Override
    			public void onFinish() {
    		        FQUtils.logEvent(Log.DEBUG, "Bluesfest", "onStart", "progressTimeout done, mProgressDialog.isShowing: " + mProgressDialog.isShowing());
    				if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
    			}
    		}.start();
    	}
        // start up banners
        bannerView.startBanners();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        FQUtils.logEvent(Log.DEBUG, "Bluesfest", "onResume", "");
		// Registered in onResume and unregistered in onPause, so the two calls stay paired.
		// Unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(NetworkUtils.getNetworkBroadcastRcvr(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	NetworkUtils.setNetworkConnectedState();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		// A showing progress dialog is dismissed whenever the screen pauses.
		if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
		unregisterReceiver(NetworkUtils.getNetworkBroadcastRcvr());
    }
    
	@Override
    public void onStop() {
    	super.onStop();
        FQUtils.logEvent(Log.DEBUG, "Bluesfest", "onStop", "");
        // shut down banners
        bannerView.stopBanners();
    }
	
	@Override
    public void onDestroy() {
		super.onDestroy();
        tracker.stop();
        // Closed only if onCreate got as far as creating the adapter.
        if (Constants.mDBAdapter != null) Constants.mDBAdapter.close();
    }

    /**
     * Handles only option_more_layout; clicks from other views do nothing.
     */
    public void onOptionsClick(View v) {
    	switch (v.getId()) {
        case R.id.option_more_layout:
	        Intent moreIntent = new Intent(this, More.class);
	        startActivity(moreIntent);
        	break;
    	}
    }
    
    /**
     * Returns the MediaStore DATA column, the file path, for the first row of the URI's query. It
     * returns null when the query returns no cursor. managedQuery leaves the cursor to the
     * activity, so it is not closed here.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        String s = null;
        if (cursor != null) {
        	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	cursor.moveToFirst();
        	s = cursor.getString(column_index);
        }
        return s;
    }
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event)	{
        // Back on key-down is consumed only to close a visible ticket panel. Every other key and
        // action goes to the default handling.
        boolean b = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
            	// back closes the ticket buttons if they are showing
            	if (mTicketBtns.getVisibility() == View.VISIBLE) {
                	mTicketBtns.startAnimation(mTicketAnimOut);
                	mTicketBtns.setVisibility(View.GONE);
                	b = true;
            	} else {
            		b = super.onKeyDown(keycode, event); 
            	}
            	break;
            default:
            	b = super.onKeyDown(keycode, event);
            }
        } else {
        	b = super.onKeyDown(keycode, event);
        }
        return b;
    }
    
    public void onIntroBtnClicked(View v) {
    	switch (v.getId()) {
        case R.id.option_more_layout:
        	// Page path is "/" plus the URL-encoded localized title. A title "More Info" is logged
        	// as "/More+Info", since URLEncoder turns spaces into '+'.
        	tracker.trackPageView("/"+URLEncoder.encode(getResources().getString(R.string.options_menu_more)));
	        Intent moreIntent = new Intent(this, More.class);
	        startActivity(moreIntent);
            break;
        case R.id.matches_button:
        	tracker.trackPageView("/"+URLEncoder.encode(getResources().getString(R.string.matches_title)));
	        Intent calendarIntent = new Intent(this, Matches.class);
	        startActivity(calendarIntent);
            break;
        case R.id.teams_button:
        	tracker.trackPageView("/"+URLEncoder.encode(getResources().getString(R.string.teams_title)));
	        Intent artistIntent = new Intent(this, Teams.class);
	        startActivity(artistIntent);
            break;
        case R.id.news_button:
        	tracker.trackPageView("/"+URLEncoder.encode(getResources().getString(R.string.news_title)));
	        Intent newsIntent = new Intent(this, News.class);
	        startActivity(newsIntent);
            break;
        case R.id.tickets_button:
        	tracker.trackPageView("/"+URLEncoder.encode(getResources().getString(R.string.tickets_title)));
        	// Made visible before the animation starts so the slide-in plays on a shown view.
        	mTicketBtns.setVisibility(View.VISIBLE);
        	mTicketBtns.startAnimation(mTicketAnimIn);
        	break;
        case R.id.twitter_button:
        	tracker.trackPageView("/"+URLEncoder.encode(getResources().getString(R.string.twitter_title)));
        	// Every web button starts WebViewActivity with TITLE, TYPE "LINK", an empty HTML and
        	// the URL to load.
        	Intent twitterIntent = new Intent(this, WebViewActivity.class);
        	// Title and URL both take LANG_PREF as a suffix, so EN gives "@CanadaSoccerEN" and FR
        	// gives "@CanadaSoccerFR".
        	twitterIntent.putExtra("TITLE", "@CanadaSoccer"+Constants.LANG_PREF);
        	twitterIntent.putExtra("TYPE", "LINK");
        	twitterIntent.putExtra("HTML", "");
        	twitterIntent.putExtra("URL", "https://twitter.com/#!/CanadaSoccer"+Constants.LANG_PREF);
        	startActivity(twitterIntent);
            break;
        case R.id.facebook_button:
        	tracker.trackPageView("/"+URLEncoder.encode(getResources().getString(R.string.facebook_title)));
        	Intent fbIntent = new Intent(this, WebViewActivity.class);
        	fbIntent.putExtra("TITLE", "Facebook");
        	fbIntent.putExtra("TYPE", "LINK");
        	fbIntent.putExtra("HTML", "");
        	fbIntent.putExtra("URL", "http://m.facebook.com/canadasoccer");
        	startActivity(fbIntent);
        	break;
        case R.id.videos_button:
        	tracker.trackPageView("/"+URLEncoder.encode(getResources().getString(R.string.videos_title)));
        	Intent youtubeIntent = new Intent(this, WebViewActivity.class);
        	youtubeIntent.putExtra("TITLE", "Videos");
        	youtubeIntent.putExtra("TYPE", "LINK");
        	youtubeIntent.putExtra("HTML", "");
        	youtubeIntent.putExtra("URL", "http://www.youtube.com/user/CanadaSoccerTV");
        	startActivity(youtubeIntent);
        	break;
        case R.id.photos_button:
        	tracker.trackPageView("/"+URLEncoder.encode(getResources().getString(R.string.photos_title)));
        	Intent photoIntent = new Intent(this, WebViewActivity.class);
        	photoIntent.putExtra("TITLE", "Photos");
        	photoIntent.putExtra("TYPE", "LINK");
        	photoIntent.putExtra("HTML", "");
        	photoIntent.putExtra("URL", getString(R.string.photos_url));
        	startActivity(photoIntent);
        	break;
    	}
        // Sends queued hits after any click, including one whose id matched no case.
        tracker.dispatch();
    }
    
    private void showComingSoon() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle(R.string.feature_coming_soon_title);
    	alert.setIcon(android.R.drawable.ic_dialog_info);
    	alert.setMessage(R.string.feature_coming_soon_message);
    	alert.setPositiveButton(android.R.string.ok, null);
    	alert.show();
    }
    
    /**
     * Call and Buy Online hide the panel at once without the out-animation; only Cancel plays it.
     */
    public void onClickTicketButton(View view){
    	switch (view.getId()) {
		case R.id.bf_tickets_call_box_btn:
			FQUtils.logEvent(Log.VERBOSE, "Bluesfest", "onClickTicketButton", "clicked: Call Box Office");
			// Category "Tickets", action "Buy", label for the choice, value 0.
			tracker.trackEvent("Tickets", "Buy", "Call", 0);
			String number = "tel:15555550100";
			// ACTION_CALL dials without a confirmation screen, which Android permits only to apps
			// holding the CALL_PHONE permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
			startActivity(callIntent);
			mTicketBtns.setVisibility(View.GONE);
			break;
		case R.id.bf_tickets_buy_online_btn:
			FQUtils.logEvent(Log.VERBOSE, "Bluesfest", "onClickTicketButton", "clicked: Buy Online");
			tracker.trackEvent("Tickets", "Buy", "Online", 0);
			Intent buyIntent = new Intent(this, WebViewActivity.class);
			buyIntent.putExtra("TITLE", getString(R.string.buy_tickets));
			buyIntent.putExtra("TYPE", "LINK");
			buyIntent.putExtra("HTML", "");
			buyIntent.putExtra("URL", "http://www.ticketmaster.ca/Canadian-Soccer-Association-tickets/artist/1486690");
			startActivity(buyIntent);
			mTicketBtns.setVisibility(View.GONE);
			break;
		case R.id.bf_tickets_cancel_btn:
			FQUtils.logEvent(Log.VERBOSE, "Bluesfest", "onClickTicketButton", "clicked: Cancel");
			tracker.trackEvent("Tickets", "Buy", "Cancel", 0);
			mTicketBtns.startAnimation(mTicketAnimOut);
			mTicketBtns.setVisibility(View.GONE);
			break;
		}
        tracker.dispatch();
    }
    
    /**
     * Builds column names from the language codes. With pref "EN" and alt "FR", DESC_PREF becomes
     * "EN_DESCRIPTION" and SPONSOR_LOGO_ALT "SPONSOR_FR_LOGO_URL".
     */
    private void updateLangQueryParms(String pref, String alt) {
    	Constants.TITLE_PREF = pref + "_TITLE";
    	Constants.TITLE_ALT = alt + "_TITLE";
    	Constants.TEASER_PREF = pref + "_TEASER";
    	Constants.TEASER_ALT = alt + "_TEASER";
    	Constants.DESC_PREF = pref + "_DESCRIPTION";
    	Constants.DESC_ALT = alt + "_DESCRIPTION";
    	Constants.ADDRESS_PREF = pref + "_ADDRESS";
    	Constants.ADDRESS_ALT = alt + "_ADDRESS";
    	Constants.SPONSOR_LOGO_PREF = "SPONSOR_" + pref + "_LOGO_URL";
    	Constants.SPONSOR_LOGO_ALT = "SPONSOR_" + alt + "_LOGO_URL";
    	Constants.SPONSOR_URL_PREF = "SPONSOR_" + pref + "_URL";
    	Constants.SPONSOR_URL_ALT = "SPONSOR_" + alt + "_URL";
    }

	@Override
	public void doUpdate(String updateType, boolean wasUpdated) {
        FQUtils.logEvent(Log.INFO, "Bluesfest", "doUpdate", "updateType: " + updateType);
        // Added only when absent, so a repeated report for the same type changes nothing.
        if (!mTaskDone.containsKey(updateType)) mTaskDone.put(updateType, "DONE");
        // Acts only once all four of these types have reported. Other types, such as TRIVIA, are
        // recorded but not required.
        if (mTaskDone.containsKey("PLACES") 
        		&& mTaskDone.containsKey("ACTS")
        		&& mTaskDone.containsKey("CLIENTS")
        		&& mTaskDone.containsKey("PERFORMANCES")) {
        	// Emptied so the version check runs once per full round and a later round starts
        	// counting again.
        	mTaskDone.clear();
        	// done updating, dismiss the progress dialog
			if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();

			// check version and alert user if they have an old version
        	try {
				// The installed versionName. If the package lookup fails, the stack trace is
				// printed and no alert is shown.
				PackageInfo pInfo = getPackageManager().getPackageInfo("com.miretra.cansoccer", PackageManager.GET_META_DATA);
				String appVersion = pInfo.versionName;
		        FQUtils.logEvent(Log.INFO, "Bluesfest", "doUpdate", "pInfo.versionName: " + pInfo.versionName);
				// Only the first CLIENTS row is read. With no rows, no alert is shown.
				Cursor c = Constants.mDBAdapter.getByTable("CLIENTS", null, null);
				if (c.moveToFirst()) {
					String dbVersion = c.getString(c.getColumnIndex("VERSION"));
					// Any string difference triggers the alert, not only a newer one. DB "1.3"
					// against installed "1.2" alerts, and so does "1.1".
					if ((dbVersion != null) && (!dbVersion.equals(appVersion))) {
						String updMsg = c.getString(c.getColumnIndex("UPDATE_MESSAGE_BODY"))
										+ "\n\n"
										+ "Version: " + dbVersion + "\n"
										+ "Download: " + c.getString(c.getColumnIndex("DOWNLOAD_URL")) + "\n"; 
						
						mAppUpdUrl = c.getString(c.getColumnIndex("DOWNLOAD_URL"));
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setTitle(c.getString(c.getColumnIndex("UPDATE_MESSAGE_TITLE")));
						adb.setMessage(updMsg);
						adb.setPositiveButton(getString(R.string.download_now), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent upgradeIntent = new Intent(Intent.ACTION_VIEW);
								upgradeIntent.setData(Uri.parse(mAppUpdUrl));
								startActivity(upgradeIntent);
								// The activity closes after handing the download URL to a viewer.
								finish();
							}
						});
						adb.setNegativeButton(R.string.download_later, null);
						// Cannot be dismissed with back. The user must choose download now or
						// later, and later just closes the dialog.
						adb.setCancelable(false);
						adb.show();
				        FQUtils.logEvent(Log.INFO, "Bluesfest", "doUpdate", "Alert user of version change");
					}
				}
				c.close();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        }
	}
}

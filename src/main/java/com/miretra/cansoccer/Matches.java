/*
 * Shows match results, upcoming matches and match reminders from the local database in three
 * stacked ListViews, and a segmented tab group decides which one is visible. onCreate fills each
 * list with mDB.getShows and builds a month/day overlay for each with makeStateOverlay. onResume
 * rebuilds the upcoming and reminder lists, reapplies the tab's visibility and restores the
 * results scroll position that onListItemClick saved. When a Facebook ID and token are stored,
 * onStart or onResume syncs CALENDAR posts, empties friend_calendar and runs three UpdateTasks,
 * once per instance. A CALENDAR result passed to doUpdate refreshes the reminders, and a row click
 * in any list opens Match_Info.
 */
package com.miretra.cansoccer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.android.SessionStore;
import com.miretra.api.BannerImageView;
import com.miretra.api.CalendarView;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.FQPostTask;
import com.miretra.api.FQUtils;
import com.miretra.api.UpdateCallback;
import com.miretra.api.UpdateTask;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.sql.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class Matches extends ListActivity implements RadioGroup.OnCheckedChangeListener, CalendarView.CalendarCallback, UpdateCallback {

	// CONNECTION ITEMS
	private String mAccessToken;
	/**
	 * Read from SessionStore in onStart or onResume, and used with mAccessToken only when both are
	 * non-null.
	 */
	private String mFBID = null;
	
	// DB RELATED ITEMS
	private DBAdapter mDB = Constants.mDBAdapter;
	
	// LISTS RELATED ITEMS
	private ListView mResultsList;
	/**
	 * Shown by mine_button; filled from MATCH_UPCOMING rows.
	 */
	private ListView mUpcomingList;
	/**
	 * Shown by friends_button; filled from CALENDAR rows.
	 */
	private ListView mReminderList;
	
	// INTERFACE COMPONENTS
	private SegmentedRadioGroup vTabSelect;
	
	/**
	 * Its banners are started in each onStart and stopped in each onStop, so they run only while
	 * the activity is started.
	 */
	private BannerImageView bannerView;
	
	private EditText allSearch;
	
	private TextView mEmptyText;
	
	// MISC
	private boolean hasTasksRun = false;
	/**
	 * First visible row of the results list, saved just before Match_Info opens; 0 means no scroll
	 * position to restore.
	 */
	private int mLastPos = 0;
	
	// CALENDAR WIDGET
	private CalendarView mCalendarPicker;
	private Animation mCalendarHide;
	private long fromDttm;
	private long toDttm;
	/**
	 * Each overlay maps a 0-based month to the days of that month having at least one row, each
	 * day mapped to 1; it is null when its cursor is empty.
	 */
	private HashMap<Integer, HashMap<Integer,Integer>> mAllOverlay;
	private HashMap<Integer, HashMap<Integer,Integer>> mMineOverlay;
	private HashMap<Integer, HashMap<Integer,Integer>> mFriendOverlay;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);

		// SETUP APPEARANCE
		setContentView(R.layout.matches_layout);
		
		// SETUP TITLE TEXT
		TextView vInterfaceTitle = (TextView) findViewById(R.id.bf_title);
		vInterfaceTitle.setText(R.string.matches_title);
		
		// SETUP TAB SELECT
        vTabSelect = (SegmentedRadioGroup) findViewById(R.id.calendar_tabselect);
        // Tab changes come to onCheckedChanged, which switches visibility among the three lists.
        vTabSelect.setOnCheckedChangeListener(this);
		
 		ImageView animLogo = (ImageView) findViewById(R.id.matches_icon);
		animLogo.setImageResource(R.drawable.matches_icon);
		
		// The ListActivity's own list, so its row clicks reach onListItemClick rather than a
		// separate listener.
		mResultsList = getListView();
		mUpcomingList = (ListView) findViewById(R.id.mine_list);
		mReminderList = (ListView) findViewById(R.id.friends_list);

		// QUERY DB AND FILL MATCH RESULTS LIST
		Cursor matchResults = mDB.getShows(0, "MATCH_RESULTS", null);
		// The overlay is built before the cursor may be closed, and makeStateOverlay leaves the
		// cursor back on its first row.
		mAllOverlay = makeStateOverlay(matchResults);
		// The results adapter is set only when rows exist. An empty cursor is closed and leaves
		// the list without an adapter, which also keeps onKeyDown and onDateClicked working on an
		// unset adapter.
		if(matchResults.getCount() > 0) {
		    // A managed cursor is deactivated and requeried with the activity's lifecycle, so it
		    // is not closed here.
		    startManagingCursor(matchResults);
		    matchResults.moveToFirst();
		    MatchCursorAdapter matchResultAdapter = new MatchCursorAdapter
		        (this,matchResults,R.layout.match_list_row);
		    mResultsList.setAdapter(matchResultAdapter);
		} else {
		    matchResults.close();
		}
		
		// QUERY DB AND FILL MATCH UPCOMING LIST
		Cursor matchUpcoming = mDB.getShows(0, "MATCH_UPCOMING", null);
		mMineOverlay = makeStateOverlay(matchUpcoming);
		FQUtils.logEvent(Log.WARN, "Matches", "onCreate", "matchUpcoming.getCount: "+matchUpcoming.getCount());
		if(matchUpcoming.getCount() > 0) {
		    startManagingCursor(matchUpcoming);
		    matchUpcoming.moveToFirst();
		    MatchCursorAdapter matchUpcomingAdapter = new MatchCursorAdapter
		    	(this,matchUpcoming,R.layout.match_list_row);
		    mUpcomingList.setAdapter(matchUpcomingAdapter);
		    mUpcomingList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		        @Override
		        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	                // The adapter's getItem returns its cursor moved to the clicked row, so the
	                // columns below are read from that row.
	                Cursor c = (Cursor) ((MatchCursorAdapter) mUpcomingList.getAdapter()).getItem(position);
	                int nid = c.getInt(c.getColumnIndex("PERFORMANCE_NID"));
	                String title = c.getString(c.getColumnIndex(Constants.TITLE_PREF));
	                Intent i = new Intent(Matches.this, Match_Info.class);
	                i.putExtra("NID_REF",nid);
	                i.putExtra("NID_TYPE","PERFORMANCES");
	                i.putExtra("NID_VAL",title);
	                Matches.this.startActivity(i); 
		        }
		    });
		} else {
		    matchUpcoming.close();
		}

		// QUERY DB AND FILL MATCH REMINDERS LIST
		Cursor matchReminders = mDB.getShows(0, "CALENDAR", null);
		mFriendOverlay = makeStateOverlay(matchReminders);
		FQUtils.logEvent(Log.INFO, "JFL_Calendar", "onCreate", "mMineList.showList: "+matchReminders.toString());
			// Unlike the other two lists, the reminder adapter is set even with zero rows, so
			// onResume always finds an adapter here and refreshes it.
			matchReminders.moveToFirst();
			startManagingCursor(matchReminders);
			matchReminders.moveToFirst();
			MatchCursorAdapter showAdapter = new MatchCursorAdapter
			(this,matchReminders,R.layout.match_list_row);
			FQUtils.logEvent(Log.INFO, "JFL_Calendar", "onCreate", "mMineList.setAdapter");
			mReminderList.setAdapter(showAdapter);
			mReminderList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	            @Override
	            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	                Cursor c = (Cursor) ((MatchCursorAdapter) mReminderList.getAdapter()).getItem(position);
	                // Reminder rows carry their id in CALENDAR_NID, but the intent is built the
	                // same way as for the other lists.
	                int nid = c.getInt(c.getColumnIndex("CALENDAR_NID"));
	                String title = c.getString(c.getColumnIndex(Constants.TITLE_PREF));
	                Intent i = new Intent(Matches.this, Match_Info.class);
	                i.putExtra("NID_REF",nid);
	                i.putExtra("NID_TYPE","PERFORMANCES");
	                i.putExtra("NID_VAL",title);
	                Matches.this.startActivity(i); 
	            }
			});
		
		// SETUP DEFAULT VISIBILITY FOR LISTS
    	mResultsList.setVisibility(View.VISIBLE);
    	// These defaults match the all_button case of onCheckedChanged.
    	mUpcomingList.setVisibility(View.GONE);
    	mReminderList.setVisibility(View.GONE);
    	
		// Setup banner
		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		// The banner is added in code into the layout's lower frame, not declared in the layout.
		bannerLayout.addView(bannerView);
	}
	
    @Override
	public void onStart() {
      super.onStart();
      FQUtils.logEvent(Log.WARN,"BF_Calendar","onStart","Enter");
      
		// hasTasksRun is set only after the tasks start, so without stored credentials every
		// onStart and onResume checks again.
		if(!hasTasksRun) {
        mFBID = SessionStore.getFacebookID(Constants.APP_CONTEXT);
        mAccessToken = SessionStore.getFacebookToken(Constants.APP_CONTEXT);
        
        // Both values are needed to build the UpdateTasks; if either is missing nothing is synced.
        if (mFBID != null && mAccessToken != null)
        {
        	FQUtils.logEvent(Log.WARN,"JFL_Calendar","onStart","Running UpdateTasks");
        	FQPostTask.syncPosts("CALENDAR");
        	// friend_calendar is emptied before the FRIEND_CALENDAR task runs, so that task's rows
        	// replace any left from an earlier run.
        	String delCmd = "delete from friend_calendar";
        	mDB.execRawSQL(delCmd);
        	UpdateTask friendCalendar = new UpdateTask("FRIEND_CALENDAR",this,mFBID,mAccessToken);
        	friendCalendar.run();
        	UpdateTask friendInfo = new UpdateTask("FRIEND_INFO",this,mFBID,mAccessToken);
        	friendInfo.run();
        	UpdateTask myCalendar = new UpdateTask("CALENDAR",this,mFBID,mAccessToken);
        	myCalendar.run();
        	// Because onStart runs before onResume, a successful run here makes the matching block
        	// in onResume skip.
        	hasTasksRun = true;
	        }
		}
		
      bannerView.startBanners();
	}
		
    @Override
    public void onRestart() {
      super.onRestart();
      FQUtils.logEvent(Log.WARN,"JFL_Calendar","onRestart","Enter");
    }
    
    @Override
    public void onPause() {
      super.onPause();
      FQUtils.logEvent(Log.WARN,"JFL_Calendar","onPause","Enter");
    }
    
    @Override
    public void onStop() {
      super.onStop();
      FQUtils.logEvent(Log.WARN,"JFL_Calendar","onStop","Enter");
      bannerView.stopBanners();
    }
    
    @Override
    protected void onDestroy() {
      super.onDestroy();
      FQUtils.logEvent(Log.WARN,"JFL_Calendar","onDestroy","Enter");
    }
    
    @Override
    public void onResume() { 
        super.onResume();
        FQUtils.logEvent(Log.WARN,"JFL_Calendar","onResume","Enter");
        // Position 0 is already the top of the list, so only a larger saved position is applied.
        if(mLastPos > 0) {
        	mResultsList.setSelection(mLastPos);
        }
		FQUtils.logEvent(Log.VERBOSE,"JFL_Calendar","onResume","mUpcomingList: "+mUpcomingList.toString());
		// The upcoming list has an adapter only if MATCH_UPCOMING had rows in onCreate; a list
		// left empty then is not refilled here.
		if(mUpcomingList != null && mUpcomingList.getAdapter() != null) {
			FQUtils.logEvent(Log.VERBOSE,"JFL_Calendar","onResume","mUpcomingList.getShows");
			Cursor userShows = mDB.getShows(0, "MATCH_UPCOMING", null);
			startManagingCursor(userShows);
			FQUtils.logEvent(Log.VERBOSE,"JFL_Calendar","onResume","mUpcomingList.userShows.getCount(): "+userShows.getCount());
			userShows.moveToFirst();
			mMineOverlay = makeStateOverlay(userShows);
			// The item-click listener set in onCreate stays on the ListView and reads whichever
			// adapter is current through getAdapter.
			MatchCursorAdapter newAdapter = new MatchCursorAdapter(this,userShows,R.layout.shows_row);
			mUpcomingList.setAdapter(newAdapter);
		}
		if(mReminderList != null && mReminderList.getAdapter() != null) {
			showReminders();
		}

		// Re-applies the same visibility rules as onCheckedChanged for the tab checked now.
		switch(vTabSelect.getCheckedRadioButtonId()) {
	    case R.id.all_button:
	    	FQUtils.logEvent(Log.VERBOSE,"JFL_Calendar","onResume","vTabSelect.all_button");
	    	mResultsList.setVisibility(View.VISIBLE);
	    	mUpcomingList.setVisibility(View.GONE);
	    	mReminderList.setVisibility(View.GONE);
	    	break;
	    case R.id.mine_button:
	    	FQUtils.logEvent(Log.VERBOSE,"JFL_Calendar","onResume","vTabSelect.mine_button");
	    	mResultsList.setVisibility(View.GONE);
	    	mUpcomingList.setVisibility(View.VISIBLE);
	    	mReminderList.setVisibility(View.GONE);
	    	break;
	    case R.id.friends_button:
	    	FQUtils.logEvent(Log.VERBOSE,"JFL_Calendar","onResume","vTabSelect.friends_button");
	    	mResultsList.setVisibility(View.GONE);
	    	mUpcomingList.setVisibility(View.GONE);
	    	mReminderList.setVisibility(View.VISIBLE);
	    	break;
	    }

		// Same sync as in onStart; it runs here only if it has not yet run for this instance.
		if(!hasTasksRun) {
			mFBID = SessionStore.getFacebookID(Constants.APP_CONTEXT);
	        mAccessToken = SessionStore.getFacebookToken(Constants.APP_CONTEXT);
	        
	        if (mFBID != null && mAccessToken != null)
	        {
	    		FQUtils.logEvent(Log.WARN,"JFL_Calendar","onStart","Running UpdateTasks");
	    		FQPostTask.syncPosts("CALENDAR");
	    		String delCmd = "delete from friend_calendar";
	    		mDB.execRawSQL(delCmd);
	    		UpdateTask friendCalendar = new UpdateTask("FRIEND_CALENDAR",this,mFBID,mAccessToken);
	    		friendCalendar.run();
	    		UpdateTask friendInfo = new UpdateTask("FRIEND_INFO",this,mFBID,mAccessToken);
	    		friendInfo.run();
	    		UpdateTask myCalendar = new UpdateTask("CALENDAR",this,mFBID,mAccessToken);
	    		myCalendar.run();
	    		hasTasksRun = true;
	    	}
		}
		FQUtils.logEvent(Log.WARN,"JFL_Calendar","onResume","Exit");
    }
    
    // Monitor the Search Button
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
    	// Only the press of the Search key is handled: the results list jumps to its first row
    	// whichever tab is shown, and the key is consumed.
    	if(event.getAction() == KeyEvent.ACTION_DOWN &&
       			keycode == KeyEvent.KEYCODE_SEARCH) {
       		getListView().setSelection(0);
       		return true;
		} else {
    		return super.onKeyDown(keycode, event);
    	}
	}
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the RadioButton selected
        switch(checkedId) {
        case R.id.all_button:
        	mResultsList.setVisibility(View.VISIBLE);
        	mUpcomingList.setVisibility(View.GONE);
        	mReminderList.setVisibility(View.GONE);
        	break;
        case R.id.mine_button:
        	mResultsList.setVisibility(View.GONE);
        	mUpcomingList.setVisibility(View.VISIBLE);
        	mReminderList.setVisibility(View.GONE);
        	break;
        case R.id.friends_button:
        	mResultsList.setVisibility(View.GONE);
        	mUpcomingList.setVisibility(View.GONE);
        	mReminderList.setVisibility(View.VISIBLE);
        	break;
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // l is the results list, the only list whose clicks reach this method.
        final Cursor c = (Cursor) l.getAdapter().getItem(position);
        int nid = c.getInt(c.getColumnIndex("PERFORMANCE_NID"));
        String title = c.getString(c.getColumnIndex(Constants.TITLE_PREF));

        Intent i = new Intent(this, Match_Info.class);
        i.putExtra("NID_REF",nid);
        i.putExtra("NID_TYPE","PERFORMANCES");
        i.putExtra("NID_VAL",title);
		// Saved before leaving so onResume can scroll back to this row.
		mLastPos = mResultsList.getFirstVisiblePosition();
        startActivity(i); 
    }
    
    @Override
    public void onDateClicked(GregorianCalendar dateSelected) {
        ListAdapter adapter = mResultsList.getAdapter();
        ListView shownList = mResultsList;
        CalendarCursorAdapter wrappedAdapter = null;
		if(mResultsList.getVisibility() == View.VISIBLE) {
			// Only the results list is unwrapped from a HeaderViewListAdapter; the other two lists
			// use their adapters as returned.
			if(adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		} else if(mUpcomingList.getVisibility() == View.VISIBLE) {
			shownList = mUpcomingList;
			adapter = mUpcomingList.getAdapter();
		} else if(mReminderList.getVisibility() == View.VISIBLE) {
			shownList = mReminderList;
			adapter = mReminderList.getAdapter();
		}
		// Only a CalendarCursorAdapter has day sections: a list with no adapter or with its
		// MatchCursorAdapter has none to search.
		if(adapter instanceof CalendarCursorAdapter) {
			wrappedAdapter = (CalendarCursorAdapter)adapter;
		}
		
		if(wrappedAdapter != null) {
	        Object[] sections = wrappedAdapter.getSectionsData();
	        int position = -1;
	        
	        // java.sql.Date prints as zero-padded year-month-day, so 14 May 2012 gives
	        // "2012-05-14", and a section matches only if its string is exactly that.
	        final Date date = new Date(dateSelected.getTime().getTime());
	        
	        // Linear search; the first equal section wins.
	        for(int i=0;i<sections.length;i++) {
	        	if(((String)sections[i]).equals(date.toString())) {
	        		position = i;
	        		break;
	        	}
	        }
	        
	        if(position >= 0) {
		        // The section index is turned into the adapter row where that day begins.
		        int listPos = wrappedAdapter.getPositionForSection(position);
	        	// The selection is applied to the list that matched, offset by its header views.
	        	shownList.setSelection(listPos+shownList.getHeaderViewsCount());
	        }
	        
	        // The picker is hidden only where one was set up: this screen's layout holds none.
	        if(mCalendarPicker != null) {
	        	mCalendarPicker.startAnimation(mCalendarHide);
	        	mCalendarPicker.setVisibility(View.GONE);
	        }
		} else if(mCalendarPicker != null) {
	        mCalendarPicker.startAnimation(mCalendarHide);
	        mCalendarPicker.setVisibility(View.GONE);
		}
    }
    
    private HashMap<Integer, HashMap<Integer,Integer>> makeStateOverlay(Cursor c) {
    	// An empty or null cursor yields null rather than an empty map.
    	if(c == null || c.getCount() <= 0) return null;
    	
    	HashMap<Integer, HashMap<Integer,Integer>> overlay = new HashMap<Integer,HashMap<Integer,Integer>>();
    	
        c.moveToFirst();
        while(!c.isAfterLast()) {
    	 	// JULIAN_DATE is read as a year-month-day string split on hyphens.
    	 	String julianDate = c.getString(c.getColumnIndex("JULIAN_DATE"));
    	 	String splitDate[] = julianDate.split("-");
    	 	// Values with fewer than three parts are skipped; a non-numeric part makes parseInt
    	 	// throw NumberFormatException.
    	 	if(splitDate.length >= 3) {
    	 		// This deprecated constructor takes the year as an offset from 1900 and a 0-based
    	 		// month, so both are converted. For "2012-5-14" the month index and the key below
    	 		// are 4 and the day is 14; "2012-12-31" gives key 11 and day 31.
    	 		Date date = new Date(Integer.parseInt(splitDate[0])-1900,
    	 							 Integer.parseInt(splitDate[1])-1,
    	 							 Integer.parseInt(splitDate[2]));
    			// The key is the month alone, so the same month in different years shares one
    			// inner map.
    			if(!overlay.containsKey(date.getMonth())) {
    				overlay.put((date.getMonth()), new HashMap<Integer,Integer>());
    			}
    			// A day is only recorded once with value 1; further rows on that day do not change
    			// it.
    			if(!overlay.get(date.getMonth()).containsKey(date.getDate())) {
    				overlay.get(date.getMonth()).put(date.getDate(), 1);
    			}
    	 	}
        	c.moveToNext();
        }
        // The cursor is rewound so an adapter built on it afterwards starts from the first row.
        c.moveToFirst();
    	
    	return overlay;
    }
    
    @Override
    public void doUpdate(String updateType,boolean wasUpdated) {
		FQUtils.logEvent(Log.INFO,"JFL_Calendar","doUpdate","ENTER");
		FQUtils.logEvent(Log.DEBUG,"JFL_Calendar","doUpdate","updateType: "+updateType);
		FQUtils.logEvent(Log.DEBUG,"JFL_Calendar","doUpdate","wasUpdated: "+wasUpdated);
		// The CALENDAR task brings the user's reminders that the server holds: the reminder list is
		// rebuilt as onResume rebuilds it.
		if(updateType.equals("CALENDAR")) {
			showReminders();
		}
		FQUtils.logEvent(Log.INFO,"JFL_Calendar","doUpdate","EXIT");
    }

    /** Fills the reminder list from the user's CALENDAR rows. */
    private void showReminders() {
		// Each call opens a new managed cursor for a new adapter; the cursors used before stay
		// with the activity's managed set.
		Cursor matchReminders = mDB.getShows(0, "CALENDAR", null);
		startManagingCursor(matchReminders);
		FQUtils.logEvent(Log.VERBOSE,"JFL_Calendar","showReminders","matchReminders.getCount: "+matchReminders.getCount());
		matchReminders.moveToFirst();
		// Builds the reminder overlay from the same cursor, which makeStateOverlay leaves on its
		// first row for the adapter.
		mFriendOverlay = makeStateOverlay(matchReminders);
		MatchCursorAdapter newAdapter = new MatchCursorAdapter(this,matchReminders,R.layout.match_list_row);
		mReminderList.setAdapter(newAdapter);
    }
}

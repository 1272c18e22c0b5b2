/*
 * Shows a list of shows: those for one venue when the activity starts with NID_REF, NID_TYPE and
 * NID_VAL extras, or all shows with a search box as a list header when those extras are absent.
 * onCreate queries the shared DBAdapter, takes the first and last rows' START values as a date
 * range, and hands the cursor to a CalendarCursorAdapter that inserts date headers between rows.
 * Typing in the search box runs the adapter's filter, and the filter's new cursor passes through
 * changeCursor so the sections are rebuilt. A tap opens Match_Info for the chosen row, and the
 * scroll position saved at that moment is restored in onResume.
 */
package com.miretra.cansoccer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.SearchQueryProvider;
import com.miretra.api.UpdateCallback;

/**
 * Lists shows, either for a single stage or all shows with a search header.
 */
public class BF_Shows extends ListActivity implements UpdateCallback {
	/**
	 * START values of the first and last rows, read once in onCreate; they stay 0 when the query
	 * returns no rows.
	 */
	private long fromDttm;
	private long toDttm;
	
	/**
	 * Shared adapter read from a static field of Constants; it has to be set up before this
	 * activity is created, since onCreate queries it straight away.
	 */
	private DBAdapter mDB = Constants.mDBAdapter;
	private EditText showSearch;
	private BannerImageView bannerView;

    /**
     * First visible list position, saved when a row is tapped and reapplied in onResume so that
     * returning from Match_Info keeps the scroll place; it is 0 on first display.
     */
    private int mLastPos = 0;

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        TextView vTitle = (TextView) findViewById(R.id.bf_list_title);
      
        Bundle extras = getIntent().getExtras();
        // Without extras every value falls back to 0 or null, which sends control to the all-shows
        // search branch below.
        int nid_ref = extras != null ? extras.getInt("NID_REF") : 0;
        String nid_val = extras != null ? extras.getString("NID_VAL") : null;
        String nid_type = extras != null ? extras.getString("NID_TYPE") : null;
        // Only the PLACES type sets the title; any other complete set of extras skips the title
        // but still reaches the query with its own type and value.
        if (nid_ref > 0 && nid_type != null && nid_val != null) {
	        if (nid_type.equals("PLACES")) {
             vTitle.setText(nid_val);
	        } 
        } else {
			// Create a simple search edit text and add it as list header
			showSearch = new EditText(this);
			showSearch.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
			showSearch.setHint(R.string.search);
			// The header shifts every list position by one, which onListItemClick undoes with
			// getHeaderViewsCount.
			getListView().addHeaderView(showSearch);
			// all shows, with the dates and ids that the sections and a tap read
			nid_type = "ALL_CALENDAR_SEARCH";
			nid_val = "";
        }
        Cursor showList = mDB.getShows(nid_ref,nid_type,nid_val);
        startManagingCursor(showList);
        // With no rows no adapter is set, so the list stays empty and the search box gets no
        // listener.
        if (showList.getCount()>0) {
            showList.moveToFirst();
            // Rows are read in cursor order, so for a first row starting at 1000 ms and a last at
            // 5000 ms the range passed on is 1000 to 5000.
            fromDttm = showList.getLong(showList.getColumnIndex("START"));
            showList.moveToLast();
            toDttm = showList.getLong(showList.getColumnIndex("START"));
            showList.moveToFirst();
       
            // An anonymous subclass so that each cursor the filter swaps in stays tied to the
            // activity's lifecycle.
            final CalendarCursorAdapter calendarAdapter = new CalendarCursorAdapter(
            		this,
            		showList,
            		R.layout.shows_row,
            		fromDttm,
            		toDttm,
            		nid_type
            		) {
            	@Override
            	public void changeCursor(Cursor cursor) {
            		// A search's cursor is managed in place of the one it replaces, which changeCursor closes.
            		stopManagingCursor(getCursor());
            		startManagingCursor(cursor);
            		super.changeCursor(cursor);
            	}
            };
            if (showSearch!=null) {
            	// Only in all-shows mode: the query provider builds a new cursor for each filter
            	// string, and CursorAdapter's filter then hands it to the changeCursor override
            	// above.
            	calendarAdapter.setFilterQueryProvider(
			 			new SearchQueryProvider(getBaseContext(), null, "ALL_CALENDAR_SEARCH", Constants.mDBAdapter)
			 			);
			 	showSearch.addTextChangedListener(new TextWatcher(){
					public void afterTextChanged(Editable s) { }
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Each keystroke refilters with the full current text; the filter does its
						// work on a worker thread and publishes the new cursor back on the main
						// thread.
						calendarAdapter.getFilter().filter(s);	
					}
		         });
            }
            setListAdapter(calendarAdapter);
        }
        
        FrameLayout layout = (FrameLayout)findViewById(R.id.banner_list);
        // The banner view is kept so onStart and onStop can start and stop it.
        layout.addView(bannerView = new BannerImageView(this));
    }
	

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Load the artist info page for the selected show
		Cursor c = (Cursor) getListAdapter().getItem(position - getListView().getHeaderViewsCount());
    	int nid = c.getInt(c.getColumnIndex("PERFORMANCE_NID"));
    	String title = c.getString(c.getColumnIndex(Constants.TITLE_PREF));
    	Intent i = new Intent(this, Match_Info.class);
    	i.putExtra("NID_REF", nid);
    	i.putExtra("NID_TYPE", "PERFORMANCES");
    	i.putExtra("NID_VAL", title);
    	mLastPos = getListView().getFirstVisiblePosition();
        startActivity(i);
    }
   
    public void doUpdate(String updateType, boolean wasUpdated) {
    	
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	bannerView.startBanners();
    }

    @Override
    public void onStop() {
    	super.onStop();
    	bannerView.stopBanners();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	this.setSelection(mLastPos);
    }
    

    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
    	boolean result;
    	// The search key scrolls back to the top of the list
    	if (event.getAction() == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_SEARCH) {
    		getListView().setSelection(0);
    		result = true;
    	} else {
    		result = super.onKeyDown(keycode, event);
    	}
    	return result; 
    }
}

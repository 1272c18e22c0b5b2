/*
 * Lists venues from the shared DBAdapter, showing each row's TITLE_PREF column through a simple
 * cursor adapter, with a banner view under the list that runs only while the activity is visible.
 * Tapping a venue starts BF_Shows with that row's _id as NID_REF, its title as NID_VAL and
 * NID_TYPE set to PLACES, which makes BF_Shows list that venue's shows under its name.
 */
package com.miretra.cansoccer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.UpdateCallback;

/**
 * Displays list of Stages with links to calendar of shows for each stage.
 */
public class BF_Stages extends ListActivity implements UpdateCallback {
	
	private DBAdapter mDB = Constants.mDBAdapter;
	private BannerImageView bannerView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        String[] from = new String[] { Constants.TITLE_PREF };
        int[] to = new int[] { R.id.bf_venue_col3 };
        Cursor showList = mDB.getVenues(0);
        showList.moveToFirst();
        // The activity deactivates, requeries and closes this cursor in step with its own
        // lifecycle.
        startManagingCursor(showList);
        // SimpleCursorAdapter needs an _id column in the cursor, the same column the tap handler
        // reads.
        SimpleCursorAdapter showAdapter = new SimpleCursorAdapter(this, R.layout.venue_row, showList, from, to);
        setListAdapter(showAdapter);
        FrameLayout layout = (FrameLayout)findViewById(R.id.banner_list);
        layout.addView(bannerView = new BannerImageView(this));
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

    public void doUpdate(String updateType, boolean wasUpdated) {
    	
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
		// No header views are added here, so the list position is the cursor row itself.
		Cursor c = (Cursor) getListAdapter().getItem(position);
    	int nid = c.getInt(c.getColumnIndex("_id"));
    	String title = c.getString(c.getColumnIndex(Constants.TITLE_PREF));
    	Intent i = new Intent(this, BF_Shows.class);
    	// Store the selected nid as NID_REF and the title as NID_VAL 
    	// for Stage context for performances
    	i.putExtra("NID_REF", nid);
    	i.putExtra("NID_VAL", title);
    	i.putExtra("NID_TYPE", "PLACES");
        startActivity(i);
    }
}

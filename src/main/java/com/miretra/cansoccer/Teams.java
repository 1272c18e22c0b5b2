/*
 * Lists every team from mDB.getTeams, showing each team's localized title in one cell per row.
 * Tapping a row opens Team_Info with that row's TEAM_NID as an ACTS lookup and saves the scroll
 * position, and onResume restores it afterwards. The search key jumps back to the top. The banner
 * runs between onStart and onStop.
 */
package com.miretra.cansoccer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.FQUtils;
import com.miretra.api.UpdateCallback;

public class Teams extends ListActivity implements UpdateCallback {

	private DBAdapter mDB = Constants.mDBAdapter;
	private int mLastPos = 0;
	private EditText artistSearch;
	private BannerImageView bannerView; 
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		
		TextView vTitle  = (TextView) findViewById(R.id.bf_list_title);
		ImageView vIcon = (ImageView) findViewById(R.id.bf_list_icon);
		
		vTitle.setText(R.string.teams_title);
		vIcon.setImageResource(R.drawable.teams_icon);
		
		// The activity manages this cursor for the life of the screen, and SimpleCursorAdapter
		// needs the result to include an _id column.
		Cursor showList = mDB.getTeams();
		showList.moveToFirst();
		
		FQUtils.logEvent(Log.INFO, "JFL_Artists", "onCreate", "showList.getCount: " + showList.getCount());

		startManagingCursor(showList);
		
		String[] fromCol = new String[] { Constants.TITLE_PREF };
    	int[] toCol = new int[] { R.id.team_cell1 };
	
		SimpleCursorAdapter showAdapter = new SimpleCursorAdapter(
	            this, R.layout.team_list_row, showList,  
	            fromCol, toCol);
		setListAdapter(showAdapter);
		
		bannerView = new BannerImageView(this);
	    FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
	    bannerLayout.addView(bannerView);
	}


		
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	    
			// Subtracting the header count maps a list position to the adapter's row; with no
			// headers nothing is subtracted.
			Cursor c = (Cursor)getListAdapter().getItem(position - getListView().getHeaderViewsCount());
	    	int nid = c.getInt(c.getColumnIndex("TEAM_NID"));
		    String title = c.getString(c.getColumnIndex(Constants.TITLE_PREF));
		    
		
			Intent i = new Intent(this, Team_Info.class);
		
			i.putExtra("NID_REF", nid);
			i.putExtra("NID_VAL", title);
			i.putExtra("NID_TYPE", "ACTS");
			
			// Remember the scroll position to restore it in onResume
			mLastPos = this.getListView().getFirstVisiblePosition();
		
			startActivity(i);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restores the first visible row saved in onListItemClick; on first launch it is 0, the
		// top.
		this.setSelection(mLastPos);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		bannerView.startBanners();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		bannerView.stopBanners();
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean rv = false;
		// Only key-down events for the search key are consumed; every other key or action goes to
		// the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keycode) {
				// Search key jumps back to the top of the list
				case KeyEvent.KEYCODE_SEARCH:
					this.getListView().setSelection(0);
					rv = true;
					break;
				default:
					rv =  super.onKeyDown(keycode, event);
					break;
			}
		} else {
			rv =  super.onKeyDown(keycode, event);
		}
		return rv;
	}

	/**
	 * Left empty, so update notifications have no effect on this list.
	 */
	@Override
	public void doUpdate(String updateType, boolean wasUpdated) {
		
	}
}

/*
 * Shows a searchable list of artists read from the shared database adapter. A text field added as
 * the list's header filters the adapter on every change through ArtistQueryProvider. Tapping a row
 * opens Match_Info for that performance. The first visible position is saved at that moment and
 * restored in onResume. A banner view runs only while the activity is started, and doUpdate does
 * nothing.
 */
package com.miretra.cansoccer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.FQUtils;
import com.miretra.api.UpdateCallback;

public class BF_Artists extends ListActivity implements UpdateCallback {
	/**
	 * First visible list position, saved when a row opens Match_Info and reapplied in onResume; it
	 * starts at 0, so a fresh activity shows the top.
	 */
	private int mLastPos = 0;
	private DBAdapter mDB = Constants.mDBAdapter;
	private EditText artistSearch;
	private BannerImageView bannerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_layout);
		
		TextView vTitle = (TextView) findViewById(R.id.bf_list_title);
		ImageView vIcon = (ImageView) findViewById(R.id.bf_list_icon);
		vTitle.setText(R.string.bf_artists_title);
		vIcon.setImageResource(R.drawable.artitsts);
		
		// Initial, unfiltered cursor; later filter results replace it through the adapter's
		// changeCursor override below.
		Cursor showList = mDB.getArtists(null);
		showList.moveToFirst();
		FQUtils.logEvent(Log.INFO, "JFL_Artists", "onCreate", "showList.getCount: "+showList.getCount());
		// The activity's managed-cursor handling deactivates this cursor on stop, requeries it on
		// restart and closes it on destroy.
		startManagingCursor(showList);

		final ArtistsCursorAdapter showAdapter = new ArtistsCursorAdapter(
				this, showList, R.layout.shows_row) {
			@Override
			public void changeCursor(Cursor cursor) {
				// A search's cursor is managed in place of the one it replaces, which changeCursor closes.
				stopManagingCursor(getCursor());
				startManagingCursor(cursor);
				super.changeCursor(cursor);
			}
		};
		// The adapter's filter asks this provider for a new cursor each time filter() runs.
		showAdapter.setFilterQueryProvider(new ArtistQueryProvider(getBaseContext()));

		artistSearch = new EditText(this);
		artistSearch.setHint(R.string.search);
		// Marks the field as a filter input for the soft keyboard.
		artistSearch.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
		// As a header, the search field scrolls with the list and takes list position 0, which
		// onListItemClick and onKeyDown depend on.
		getListView().addHeaderView(artistSearch);

		artistSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering runs asynchronously; the resulting cursor reaches the adapter through
				// changeCursor, so the list updates after the query finishes.
				showAdapter.getFilter().filter(s);
			}
		});

		setListAdapter(showAdapter);
		getListView().setFastScrollEnabled(true);

		FrameLayout layout = (FrameLayout) findViewById(R.id.banner_list);
		// bannerView is assigned here, so onStart and onStop, which always run after onCreate,
		// find it non-null.
		layout.addView(bannerView = new BannerImageView(this));
	}

	public void doUpdate(String updatetype, boolean hasNew) {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// List positions count the header rows but adapter items do not: with the one search
		// header, tapping list position 3 reads adapter item 2. getItem gives the cursor moved to
		// that row.
		Cursor c = ((Cursor)getListAdapter().getItem(position - getListView().getHeaderViewsCount()));
		int nid = c.getInt(c.getColumnIndex("PERFORMANCE_NID"));
		String title = c.getString(c.getColumnIndex(Constants.TITLE_PREF));

		Intent i = new Intent(this, Match_Info.class);
		i.putExtra("NID_REF", nid);
		i.putExtra("NID_VAL", title);
		i.putExtra("NID_TYPE", "PERFORMANCES");
		// Recorded before leaving, so onResume can return the list to where the user was.
		mLastPos = getListView().getFirstVisiblePosition();
		startActivity(i);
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
		setSelection(mLastPos);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// The search key jumps to list position 0, the search field, and consumes the event; other
		// keys go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if(keycode == KeyEvent.KEYCODE_SEARCH) {
				getListView().setSelection(0);
				return true;
			}
		}
		
		return super.onKeyDown(keycode, event);
	}

}

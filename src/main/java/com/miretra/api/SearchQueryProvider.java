package com.miretra.api;

import android.content.Context;
import android.database.Cursor;
import android.widget.FilterQueryProvider;

/** This provider returns the shows from our database whose title matches the constraint that is passed in,
 * 	through DBAdapter.getShows with the given nid and search type (e.g. ALL_CALENDAR_SEARCH).
 * 	An empty or missing constraint matches every title.
 * 	*/
public class SearchQueryProvider implements FilterQueryProvider {

	private DBAdapter mDB;
	private int mNidRef;
	private String mType;

	/** nidRef is passed to getShows as its nid_ref; null stands for 0 (no nid). */
	public SearchQueryProvider(Context ctx, Integer nidRef, String type, DBAdapter db)
	{
		this.mDB = db;
		this.mNidRef = nidRef != null ? nidRef : 0;
		this.mType = type;
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		// The same search type with an empty text keeps the columns of the filtered cursors alike
		// (getShows binds the text as %text%).
		return this.mDB.getShows(this.mNidRef, this.mType, constraint != null ? constraint.toString() : "");
	}

}

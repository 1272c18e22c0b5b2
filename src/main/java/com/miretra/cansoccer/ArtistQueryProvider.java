package com.miretra.cansoccer;

import android.content.Context;
import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.miretra.api.DBAdapter;

/** This provider returns the list of artists from our database that match the constraint that is passed in.
 * 	An empty or missing constraint returns all artists.
 * 	*/
public class ArtistQueryProvider implements FilterQueryProvider {

	private DBAdapter mDB;


	public ArtistQueryProvider(Context ctx)
	{		
		this.mDB = new DBAdapter(ctx, R.xml.miretra_db_config);
		DBAdapter.open();
	}
	
	@Override
	public Cursor runQuery(CharSequence constraint) {

		// An empty constraint is treated like a missing one. Both pass null to getArtists, so
		// every artist is returned.
		if ((constraint != null) && (constraint.length() != 0))
			return this.mDB.getArtists(constraint.toString());

		return this.mDB.getArtists(null);
	}

}

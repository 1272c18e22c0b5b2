package com.miretra.cansoccer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.api.Constants;
import com.miretra.api.ImageHelper;

import java.util.Date;

/**
 * Cursor adapter for the friends attending a show (DBAdapter.getFriendsAttending): one row per
 * friend with the friend's picture and name, and the show's title, date and venue.
 */
public class FriendsCursorAdapter extends CursorAdapter {
	private LayoutInflater mInflater;

	public FriendsCursorAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView picView = (ImageView) view.findViewById(R.id.checkin_row_col1);
		TextView nameView = (TextView) view.findViewById(R.id.checkin_row_col2);
		TextView showView = (TextView) view.findViewById(R.id.checkin_row_col3);

		// START is a string of epoch milliseconds, as in the other show adapters.
		Date showDate = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("START"))));
		nameView.setText(cursor.getString(cursor.getColumnIndex("CHECKIN_NAME")));
		showView.setText(cursor.getString(cursor.getColumnIndex(Constants.TITLE_PREF)) + "\n"
				+ Constants.DATE_FORMAT.format(showDate) + "\n"
				+ cursor.getString(cursor.getColumnIndex("VENUE_TITLE")));
		// THUMBNAIL holds the friend's picture URL; a picture that can't be had leaves the image empty.
		picView.setImageBitmap(ImageHelper.getThumbnailBitmap(
				cursor.getString(cursor.getColumnIndex("THUMBNAIL")), 42, true, false));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return mInflater.inflate(R.layout.checkin_row, viewGroup, false);
	}
}

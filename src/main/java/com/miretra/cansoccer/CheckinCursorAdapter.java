/*
 * Binds check-in cursor rows to a layout with a thumbnail, two text lines and a check-in status
 * image. In FRIEND_CHECKINS mode a row shows the name, the show title, the check-in time and
 * venue, a thumbnail, and the checked-in image; in any other mode it shows the title, start time
 * and venue, and picks the status image by comparing PERFORMANCE_NID with ACTS_CHECKIN_NID. Column
 * indexes are taken once in the constructor, so each cursor bound here needs the same columns.
 */
package com.miretra.cansoccer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.ImageHelper;

import java.util.Date;
import java.util.Map;

/**
 * Cursor adapter for check-in rows.
 */
public class CheckinCursorAdapter extends CursorAdapter {
    /** Map from section number to position. */
    private Map<Integer, Integer> sectionToPosition;
    /** Map from section number to section header offset. */
    private Map<Integer, Integer> sectionToOffset;
    /** Array of used section numbers. */
    private int[] usedSectionNumbers;
	private AlphabetIndexer indexer;
	private Context mContext;
	private int mNidIdx;
	private int mTitleIdx;
	private int mTeaserIdx;
	private int mThumbNailIdx;
	private int mVenueIdx;
	private int mCheckinIdx;
	private int mLayoutId;
	private LayoutInflater mInflater;
	private String mShowContext;

    /** Type constant of a normal list item. */
    private static final int TYPE_NORMAL = 0;
    /** Type constant of a header item. */
    private static final int TYPE_HEADER = 1;
    /** Count of different types. */
    private static final int TYPE_COUNT = 2;

	public CheckinCursorAdapter(Context context, Cursor c, int layout, String showContext) {
		super(context, c);
		// A null context becomes empty, so the equals calls in bindView never meet null and such
		// rows take the non-friend branch.
		mShowContext = showContext != null ? showContext : "";
		mContext = context;
		// getColumnIndex gives -1 for an absent column, and reading at -1 fails in bindView, so
		// the cursor has to carry all of these columns.
		mNidIdx = c.getColumnIndex("PERFORMANCE_NID");
		mTitleIdx = c.getColumnIndex(Constants.TITLE_PREF);
		mTeaserIdx = c.getColumnIndex(Constants.TEASER_PREF);
		mVenueIdx = c.getColumnIndex("VENUE_TITLE");
		mThumbNailIdx = c.getColumnIndex("THUMBNAIL");
		mCheckinIdx = c.getColumnIndex("ACTS_CHECKIN_NID");
		mLayoutId = layout;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView imgView = (ImageView) view.findViewById(R.id.checkin_row_col1);
		TextView toptextView = (TextView) view.findViewById(R.id.checkin_row_col2);
		TextView bottomtextView = (TextView) view.findViewById(R.id.checkin_row_col3);
    	ImageView rightView = (ImageView) view.findViewById(R.id.checkin_row_col4);
    	
		int act_checkin_nid = cursor.getInt(mCheckinIdx);
		int act_nid = cursor.getInt(mNidIdx);
		String tn = cursor.getString(mThumbNailIdx);
		Long showTime;
		Date showDate;
		String showDateFmt;
		FQUtils.logEvent(Log.WARN, "DBAdapter", "bindView", "mShowContext: " + mShowContext);
		if (mShowContext.equals("FRIEND_CHECKINS")) {
			// CHECKIN_DTTM holds epoch milliseconds as text and is formatted with the shared
			// DATE_FORMAT; a non-numeric value throws NumberFormatException.
			showTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("CHECKIN_DTTM")));
			showDate = new Date(showTime);
			showDateFmt = Constants.DATE_FORMAT.format(showDate);
			toptextView.setText(cursor.getString(cursor.getColumnIndex("CHECKIN_NAME")) + "\n" + 
					cursor.getString(cursor.getColumnIndex(Constants.TITLE_PREF))
					);
			bottomtextView.setText(Constants.APP_CONTEXT.getString(R.string.checked_in_at) + 
					showDateFmt + "\n" + cursor.getString(cursor.getColumnIndex("VENUE_TITLE")));
			
			// A bitmap is built from the row's THUMBNAIL value on every bind.
			Bitmap bitmap = ImageHelper.getThumbnailBitmap(tn, 42, true, false);
			// Release the previous bitmap before replacing it
			if (imgView.getDrawable() != null) {
				((BitmapDrawable)imgView.getDrawable()).getBitmap().recycle();
			}
			imgView.setImageBitmap(bitmap);
			
		} else {
			showTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("START")));
			showDate = new Date(showTime);
			showDateFmt = Constants.DATE_FORMAT.format(showDate);
			toptextView.setText(cursor.getString(cursor.getColumnIndex(Constants.TITLE_PREF)));
			bottomtextView.setText(showDateFmt + "\n" + cursor.getString(cursor.getColumnIndex("VENUE_TITLE")));
		}
		
		// Friend rows show the checked-in image and set no tags.
		if (mShowContext.equals("FRIEND_CHECKINS")) {
			FQUtils.logEvent(Log.WARN, "DBAdapter", "bindView", "FRIEND_CHECKINS");
			rightView.setImageResource(R.drawable.checked_in_btn);
		} else {
			// The row's show id is stored on the top line as an Integer tag.
			toptextView.setTag(Integer.valueOf(act_nid));
			FQUtils.logEvent(Log.WARN, "DBAdapter", "bindView", "act_nid == act_checkin_nid: " + (act_nid == act_checkin_nid));
			// A matching check-in id marks the show as checked in and tags the image with it;
			// otherwise the tag is 0. For PERFORMANCE_NID 12 and ACTS_CHECKIN_NID 12 the tag is
			// 12, and for 12 and 0 it is 0.
			if (act_nid == act_checkin_nid) {
				rightView.setImageResource(R.drawable.checked_in_btn);
				rightView.setTag(Integer.valueOf(act_checkin_nid));
			} else {
				rightView.setImageResource(R.drawable.check_in_btn);
				rightView.setTag(Integer.valueOf(0));
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// Inflated without a parent, as in CalendarCursorAdapter, so the layout root's own layout
		// parameters are not applied.
		return mInflater.inflate(mLayoutId, null);
	}
	
}

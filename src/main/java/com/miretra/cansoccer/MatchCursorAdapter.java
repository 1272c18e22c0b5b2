/*
 * Binds rows of a match cursor to list rows, showing each match's title, its teaser, and its start
 * time converted from UTC to an Eastern date and time followed by the Pacific time. newView
 * supplies the row view and bindView fills its three cells from the current cursor row.
 */
package com.miretra.cansoccer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.miretra.api.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Match list cursor adapter
 *
 */
public class MatchCursorAdapter extends CursorAdapter {
	
	private final LayoutInflater mInflater;
	 	
	private int mLayout;

	private Context mContext;

	private Cursor mCursor;
	
    public MatchCursorAdapter(Context context, Cursor c, int layout) {
        super(context, c); 
        
        this.mInflater = LayoutInflater.from(context);
        
        this.mContext = context;
        this.mCursor = c;
        
        this.mLayout = layout;
    }

	public void bindView(View view, Context context, Cursor cursor) {
        TextView titleView = (TextView) view.findViewById(R.id.cell1);
        
        titleView.setText(cursor.getString(cursor.getColumnIndex(Constants.TITLE_PREF)));
        
        TextView teaseView = (TextView) view.findViewById(R.id.cell2);
        
        teaseView.setText(cursor.getString(cursor.getColumnIndex(Constants.TEASER_PREF)));
        
        TextView dateView = (TextView) view.findViewById(R.id.cell3);
		
		// DATE_START is read as UTC in yyyy-MM-dd HH:mm:ss form and shown through the
		// et_date_format, et_time_format and pt_time_format patterns; for example a summer start
		// of 23:30 UTC becomes 19:30 Eastern and 16:30 Pacific.
		Calendar calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		SimpleDateFormat etDateSdf = new SimpleDateFormat(Constants.APP_CONTEXT.getString(R.string.et_date_format));
		SimpleDateFormat etTimeSdf = new SimpleDateFormat(Constants.APP_CONTEXT.getString(R.string.et_time_format));
		SimpleDateFormat ptTimeSdf = new SimpleDateFormat(Constants.APP_CONTEXT.getString(R.string.pt_time_format));
		
		
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		etDateSdf.setTimeZone(TimeZone.getTimeZone("Canada/Eastern"));
		etTimeSdf.setTimeZone(TimeZone.getTimeZone("Canada/Eastern"));
		ptTimeSdf.setTimeZone(TimeZone.getTimeZone("Canada/Pacific"));

		// If DATE_START does not parse, the stack trace is printed and dateView's text is never
		// set, so it keeps whatever it held before.
		try {
			calDate.setTime(sdf.parse(cursor.getString(cursor.getColumnIndex("DATE_START"))));
	        dateView.setText(etDateSdf.format(calDate.getTime()) + " - " + etTimeSdf.format(calDate.getTime()) + "/" + ptTimeSdf.format(calDate.getTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates match_list_row with no parent; bindView expects that layout to hold TextViews
        // with ids cell1, cell2 and cell3.
        return LayoutInflater.from(context).inflate(R.layout.match_list_row, null);
	}
}

package com.miretra.cansoccer;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.FQUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** custom cursor adapter for displaying the list of artists. Includes a header with alphabetical letters
 *
 */
public class ArtistsCursorAdapter extends CursorAdapter implements SectionIndexer {

	private DBAdapter mDB = Constants.mDBAdapter;

	private Context 		mContext;
	private LayoutInflater 	mInflater;

	private int 			mNidIdx;
	private int 			mTitleIdx;
	private int				mTeaserIdx;
	private int 			mLayoutId;


	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER = 1;	
	private static final int TYPE_COUNT = 2;

	private AlphabetIndexer indexer;
	/**
	 * List of sections (letters) that are available & displayed in the header
	 */
	private int[] usedSectionNumbers;
	private Map<Integer, Integer> sectionToOffset; // how many headers are located before a certain section
	private Map<Integer, Integer> sectionToPosition; // what is the final position
	
	public ArtistsCursorAdapter(Context context, Cursor c, int layoutId) 
	{		
		super(context, c);		
		
		// AlphabetIndexer expects the cursor sorted by the TITLE_PREF column in this alphabet's
		// order. The section numbers used below are indexes into this string, so
		// getSections()[section] gives the header letter.
		this.indexer = new AlphabetIndexer(c, c.getColumnIndex(Constants.TITLE_PREF), "\"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		this.sectionToPosition = new TreeMap<Integer, Integer>();
		this.sectionToOffset = new HashMap<Integer, Integer>();
		final int count = super.getCount();

		// We need to know the position where each section (letter) begins
		for (int i = count - 1; i >= 0; --i) {
			// Walking backwards lets the lowest row of each section overwrite later ones, so each
			// key ends up mapped to its first cursor row.
			sectionToPosition.put(indexer.getSectionForPosition(i), i);
		}
		// sectionToPosition is a list of the first appearance of every letter that exists in the cursor
		int offset = 0;
		// now we are inserting the headers
		usedSectionNumbers = new int[sectionToPosition.keySet().size()];
		for (Integer section : sectionToPosition.keySet()) {
			// TreeMap keys come out in ascending order. So offset is the number of headers shown
			// before this section, and usedSectionNumbers stays sorted, which the linear scans
			// below rely on.
			sectionToOffset.put(section, offset);
			// Save the index to the alphabetic headline
			usedSectionNumbers[offset] = section;
			++offset;
		}		
		for (Integer section : sectionToPosition.keySet()) {
			// Shift each first row by its header count to get that header's list position.
			// Example: rows A, A, C start at cursor rows 0 and 2 with offsets 0 and 1. Headers
			// land at list positions 0 and 3, and items at 1, 2 and 4.
			sectionToPosition.put(section, sectionToPosition.get(section) + sectionToOffset.get(section));
		}

		
		this.mContext = context;
		this.mNidIdx = c.getColumnIndex(android.provider.BaseColumns._ID);
		this.mTitleIdx = c.getColumnIndex(Constants.TITLE_PREF);
		this.mTeaserIdx = c.getColumnIndex(Constants.TEASER_PREF);
		this.mLayoutId = layoutId;
		
		this.mInflater = LayoutInflater.from(context);
	}


	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		TextView col1 = (TextView) view.findViewById(R.id.show_row_col2);
		TextView col2 = (TextView) view.findViewById(R.id.show_row_col3);
		TextView col3 = (TextView) view.findViewById(R.id.show_row_col4);
		
		int cId = cursor.getInt(this.mNidIdx);
		
		// START is read as text and taken as milliseconds since the epoch. A value that is not a
		// number throws NumberFormatException.
		Long showTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("START")));
		Date showDate = new Date(showTime);
		String showDateFmt = Constants.DATE_FORMAT.format(showDate);
		
		FQUtils.logEvent(Log.WARN, "DBAdapter", "bindView", "CALENDAR date("+cId+"): " + cursor.getString(cursor.getColumnIndex("START")) + " - " + Constants.DATE_FORMAT.format(showDate));
		
		col1.setText(cursor.getString(this.mTitleIdx));
		col2.setText(cursor.getString(cursor.getColumnIndex("VENUE_TITLE")));							
		col3.setText(showDateFmt);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{		
		View v = this.mInflater.inflate(this.mLayoutId, null);
		return v;
	}
	
	//
	// The following methods are for using the adapter as a Section Indexer
	// 

    // This is used to make sure not to display all the sections, but only those that exist..
    // Override the superclass implementation
    @Override
    public int getCount() {
        final int itemCount = super.getCount();

        // With an empty cursor there are no headers, so returning 0 keeps the list from asking
        // about positions that would make getSectionForPosition read usedSectionNumbers[-1].
        if (itemCount != 0) {
            // only add the number of header views if the cursor has some entries in it
            return itemCount + usedSectionNumbers.length;
        } else {
            return 0;
        }
    }
    

    @Override
    public Object getItem(final int position) {
        return getItemViewType(position) == TYPE_NORMAL ?
        	// compensate for the header items in our list
        	super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1) :
            null;
    }


    @Override
    public int getPositionForSection(final int section) {
        if (!sectionToOffset.containsKey(section)) {
            // no one starts with this letter. The closest fit, we will take the next used section
            int closestHeaderIndex = 0;
            // this can be further optimized :)
            for (int size = usedSectionNumbers.length; closestHeaderIndex < size
                    && section > usedSectionNumbers[closestHeaderIndex]; ++closestHeaderIndex) {
            }

            if (closestHeaderIndex == usedSectionNumbers.length) {
                // requested section is outside of our list, therefore
                // return the end of the list.
                return getCount();
            }

            int position = indexer.getPositionForSection(usedSectionNumbers[closestHeaderIndex]);
            return position + sectionToOffset.get(usedSectionNumbers[closestHeaderIndex]);
        }
        else {
            int position = indexer.getPositionForSection(section);
            return position + sectionToOffset.get(section);
        }
    }


    @Override
    public int getSectionForPosition(final int position) {
        // this can be further optimized :)
        int i=0;
        // The first header is always at position 0, so i is at least 1 for any position of 0 or
        // more. Positions past the last header fall into the last section.
        for (int size = usedSectionNumbers.length; i < size; ++i) {
            if (position < sectionToPosition.get(usedSectionNumbers[i])) {
                break;
            }
        }
        return usedSectionNumbers[(i - 1)];
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }


    @Override
    public int getItemViewType(final int position) {
        // A position is a header only when it equals the list position of its own section's
        // header.
        return (position == getPositionForSection(getSectionForPosition(position))) ?
            TYPE_HEADER : TYPE_NORMAL;
    }

    // Here we need our local constants for extra views
    @Override
    public int getViewTypeCount() {
        // Two view types make the list recycle header and row views separately, so a header view
        // is never passed to CursorAdapter as a row.
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.list_header, parent, false);
                }

                final TextView text = (TextView) convertView.findViewById(R.id.header_text);
                text.setText((String)getSections()[getSectionForPosition(position)]);
                view = convertView;
                break;

            case TYPE_NORMAL:
                // re-Map the index
                view = super.getView(position - sectionToOffset.get(getSectionForPosition(position)) - 1, convertView, parent);
                break;
        }
        return view;
    }


    // Override, to disable selection on header items
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // Override, to disable selection on header items
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public void changeCursor(final Cursor cursor) {
        // super.changeCursor must run first, so that super.getCount below counts the new cursor's
        // rows. This rebuild mirrors the constructor and must stay in step with it.
        super.changeCursor(cursor);
        // we need to re-create the mapping
        
        this.indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(Constants.TITLE_PREF), "\"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        this.sectionToPosition = new TreeMap<Integer, Integer>();
        this.sectionToOffset = new HashMap<Integer, Integer>();
        final int count = super.getCount();

        // We need to know the position where each section begins
        for (int i = count - 1; i >= 0; --i) {
            sectionToPosition.put(indexer.getSectionForPosition(i), i);
        }
        // section To Position is a list of the first appearance of every character
        int offset = 0;
        // now we are inserting the headers
        usedSectionNumbers = new int[sectionToPosition.keySet().size()];
        for (Integer section : sectionToPosition.keySet()) {
            sectionToOffset.put(section, offset);
            // Save the index to the alphabetic headline
            usedSectionNumbers[offset] = section;
            ++offset;
        }

        for (Integer section : sectionToPosition.keySet()) {
            sectionToPosition.put(section, sectionToPosition.get(section) + sectionToOffset.get(section));
        }
    }    
   
}

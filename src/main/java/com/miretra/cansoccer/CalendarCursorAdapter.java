/*
 * Turns a cursor of shows into a list whose rows are interleaved with date headers. A DateIndexer,
 * built from the JULIAN_DATE column and the from/to range, gives each cursor row a section; the
 * constructor and changeCursor then record, for each section that has rows, the list position of
 * its header and how many headers come before it. getCount, getItem, getItemViewType and getView
 * use those maps to tell header positions from row positions and to turn a list position back into
 * a cursor row. bindView fills a row's text views according to the context string passed in.
 */
package com.miretra.cansoccer;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.DateIndexer;
import com.miretra.api.FQUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cursor adapter that lists shows grouped under date section headers.
 */
public class CalendarCursorAdapter extends CursorAdapter implements SectionIndexer  {
   /**
    * Gives each cursor row a section number that also indexes into getSections(); it is replaced
    * whenever the cursor changes.
    */
   private DateIndexer indexer;

    /** Map from section number to position. */
    private Map<Integer, Integer> sectionToPosition;
    /** Map from section number to section header offset. */
    private Map<Integer, Integer> sectionToOffset;
    /** Array of used section numbers. */
    private int[] usedSectionNumbers;
	private Context mContext;
	private boolean mHideSeparator = false;
	private int mNidIdx;
	private int mTitleIdx;
	private int mTeaserIdx;
	private int mLayoutId;
	private LayoutInflater mInflater;
	/**
	 * Range kept from the constructor so changeCursor can build a new indexer over the same dates.
	 */
	private long mFrom = 0;
	private long mTo = 0;
	private String mShowContext;
	private DBAdapter mDB = Constants.mDBAdapter;

    /** Type constant of a normal list item. */
    private static final int TYPE_NORMAL = 0;
    /** Type constant of a header item. */
    private static final int TYPE_HEADER = 1;
    /** Count of different types. */
    private static final int TYPE_COUNT = 2;

	/**
	 * showContext selects what bindView shows: PERFORMANCES, CALENDAR and PLACES each have their
	 * own layout of fields, and any other value shows title and teaser.
	 */
	public CalendarCursorAdapter(Context context, Cursor c, int layout, long from, long to, String showContext) {
		super(context, c);
		mFrom = from;
		mTo = to;
		mShowContext = showContext;
		if (mShowContext != null && mShowContext.equals("PERFORMANCES")) mHideSeparator = true;
		// Create the indexer to determine the sections
        indexer = new DateIndexer(c, c.getColumnIndex("JULIAN_DATE"), from, to);
        sectionToPosition = new TreeMap<Integer, Integer>();
        sectionToOffset = new HashMap<Integer, Integer>();
        // Go through the cursor and store the positions where a new section begins 
        int count = super.getCount();
        // Walking rows from last to first leaves each section's key holding its lowest row, the
        // row its header goes above; for rows 0–1 in section 3 and rows 2–4 in section 7 the map
        // ends as {3:0, 7:2}.
        for (int i = count - 1; i >= 0 ; i--) {
            sectionToPosition.put(indexer.getSectionForPosition(i), i);
        }
        // Go through the section-to-position mapping, calculating and storing
        // the offset for each section.
        int offset = 0;
        // TreeMap iterates keys in ascending order, so usedSectionNumbers comes out sorted and
        // each offset is the number of headers before that section: offsets {3:0, 7:1} and array
        // [3, 7].
        usedSectionNumbers = new int[sectionToPosition.keySet().size()];
        for (Integer i : sectionToPosition.keySet()) {
            sectionToOffset.put(i, offset);
            usedSectionNumbers[offset] = i;
            offset++;
        }
        for (Integer i : sectionToPosition.keySet()) {
            // Adding the offset turns a first row into its header's list position, {3:0, 7:3}:
            // list position 0 is header 3, 1–2 are rows 0–1, 3 is header 7 and 4–6 are rows 2–4.
            sectionToPosition.put(i, sectionToPosition.get(i) + sectionToOffset.get(i));
        }

		mContext = context;
		// Column indexes are taken from the first cursor only, so any cursor later passed to
		// changeCursor must have the same columns in the same order.
		mNidIdx = c.getColumnIndex("_id");
		mTitleIdx = c.getColumnIndex(Constants.TITLE_PREF);
		mTeaserIdx = c.getColumnIndex(Constants.TEASER_PREF);
		mLayoutId = layout;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
    	TextView toptextView = (TextView) view.findViewById(R.id.show_row_col2);
    	TextView bottomtextView = (TextView) view.findViewById(R.id.show_row_col3);
    	TextView rightView = (TextView) view.findViewById(R.id.show_row_col4);
    	
		int nid = cursor.getInt(mNidIdx);
		Long showTime;
		Date showDate;
		String showDateFmt;
		// START holds epoch milliseconds as text; a non-numeric value throws NumberFormatException
		// here.
		if ("PERFORMANCES".equals(mShowContext)) {
			showTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("START")));
			showDate = new Date(showTime);
			showDateFmt = Constants.DATE_FORMAT.format(showDate);
			toptextView.setText(showDateFmt);
			// The venue title is kept as the top view's tag as well as shown on the bottom line.
			toptextView.setTag(cursor.getString(cursor.getColumnIndex("VENUE_TITLE")));
			bottomtextView.setText(cursor.getString(cursor.getColumnIndex("VENUE_TITLE")));
		} else if ("CALENDAR".equals(mShowContext)) {
			showTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("START")));
			showDate = new Date(showTime);
			showDateFmt = Constants.DATE_FORMAT.format(showDate);
			FQUtils.logEvent(Log.WARN, "DBAdapter", "bindView", "CALENDAR date("+nid+"): " + 
					cursor.getString(cursor.getColumnIndex("START")) + " - " +
					Constants.DATE_FORMAT.format(showDate)
					);
			
			toptextView.setText(cursor.getString(mTitleIdx));
			bottomtextView.setText(cursor.getString(cursor.getColumnIndex("VENUE_TITLE")));
			rightView.setText(showDateFmt);
		} else if ("PLACES".equals(mShowContext)) {
			showTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("START")));
			showDate = new Date(showTime);
			showDateFmt = Constants.DATE_FORMAT.format(showDate);
			toptextView.setText(cursor.getString(mTitleIdx));
			rightView.setText(showDateFmt);
		} else {
			toptextView.setText(cursor.getString(mTitleIdx));
			bottomtextView.setText(cursor.getString(mTeaserIdx));
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// Inflated without a parent, so the layout root's own layout parameters are not applied.
		return mInflater.inflate(mLayoutId, null);
	}

    @Override
    public int getCount() {
        int superCount = super.getCount();
        // An empty cursor gives 0 and no headers; otherwise one extra position per used section, 5
        // + 2 = 7 in the example.
        return superCount == 0 ? superCount : superCount + usedSectionNumbers.length;
    }

    @Override
    public Object getItem(int position) {
    	Object obj = null;
    	int viewType = getItemViewType(position);
    	if (viewType == TYPE_NORMAL) {
	        int section = getSectionForPosition(position);
	        // Removes every header up to and including this section's: list position 4 in section
	        // 7 gives 4 − 1 − 1 = 2, cursor row 2. Header positions return null.
	        int positionInSection = position - sectionToOffset.get(section) - 1;
	        obj = super.getItem(positionInSection);
    	}
        return obj;
    }

    @Override
    public int getPositionForSection(int sectionNum) {
    	int pos = 0;
        // A section with no rows maps to the next used section's header: with [3, 7], section 5
        // goes to section 7's header, and section 9, past the last one, goes to getCount().
        if (!sectionToOffset.containsKey(sectionNum)) {
            // Find the first used section at or after the requested one
            int bestMatchingSection = 0;
            int length = usedSectionNumbers.length;
            while (bestMatchingSection < length && sectionNum > usedSectionNumbers[bestMatchingSection]) {
                bestMatchingSection++;
            }
            if (bestMatchingSection == length) {
                pos = getCount();
	        } else {
	        	// The indexer's row for the section plus the headers before it gives the header's
	        	// list position; when the indexer reports row 2 for section 7 this is 2 + 1 = 3.
	        	pos = indexer.getPositionForSection(usedSectionNumbers[bestMatchingSection]) + 
		            sectionToOffset.get(usedSectionNumbers[bestMatchingSection]);
	        }
        } else {
	         pos = indexer.getPositionForSection(sectionNum) + 
	        		 sectionToOffset.get(sectionNum);
        }
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Count the sections starting at or before this position
        int closestSection = 0;
        int length = usedSectionNumbers.length;
        // Counts the used sections whose header is at or before the position, and the last of them
        // holds it: position 4 passes headers 0 and 3, so the count is 2 and section 7 is
        // returned.
        while (closestSection < length
                && position >= sectionToPosition.get(usedSectionNumbers[closestSection])) {
            closestSection++;
        }
        return usedSectionNumbers[closestSection - 1];
    }

    @Override
    public Object[] getSections() {
    	return indexer.getSections();
    }

    public Object[] getSectionsData() {
    	return indexer.getSectionsData();
    }

    @Override
    public int getItemViewType(int position) {
        int section = getSectionForPosition(position);
        // A position is a header exactly when it equals its own section's header position.
        return position == getPositionForSection(section) ? TYPE_HEADER : TYPE_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be tapped, so onListItemClick only receives show rows.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_HEADER) {
            if (convertView == null) {
                // Because getViewTypeCount reports two types, ListView only recycles a header view
                // into a header position, so an existing view already has header_text.
                convertView = mInflater.inflate(R.layout.list_header, parent, false);
            }
            ((TextView)convertView.findViewById(R.id.header_text))
                    .setText((String)getSections()[getSectionForPosition(position)]);
        } else {
        	int section = getSectionForPosition(position);
        	int positionInSection = position - sectionToOffset.get(section) - 1;
            // CursorAdapter moves the cursor to that row and calls newView and bindView as needed.
            convertView = super.getView(positionInSection, convertView, parent);
        }
        return convertView;
    }
    
    @Override
    public void changeCursor(Cursor cursor) {
		// The cursor is swapped first so super.getCount below counts the new rows; the maps are
		// then rebuilt exactly as in the constructor, using the stored range.
		super.changeCursor(cursor);
        indexer = new DateIndexer(cursor, cursor.getColumnIndex("JULIAN_DATE"), mFrom, mTo);
        sectionToPosition = new TreeMap<Integer, Integer>();
        sectionToOffset = new HashMap<Integer, Integer>();
        // Go through the cursor and store the positions where a new section begins 
        int count = super.getCount();
        for (int i = count - 1; i >= 0 ; i--) {
            sectionToPosition.put(indexer.getSectionForPosition(i), i);
        }
        // Go through the section-to-position mapping, calculating and storing
        // the offset for each section.
        int offset = 0;
        usedSectionNumbers = new int[sectionToPosition.keySet().size()];
        for (Integer i : sectionToPosition.keySet()) {
            sectionToOffset.put(i, offset);
            usedSectionNumbers[offset] = i;
            offset++;
        }
        for (Integer i : sectionToPosition.keySet()) {
            sectionToPosition.put(i, sectionToPosition.get(i) + sectionToOffset.get(i));
        }
    }
}

package com.miretra.api;

import android.database.Cursor;
import android.widget.SectionIndexer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Sections a cursor's rows by day: the 'yyyy-mm-dd' value of one column (JULIAN_DATE). Section
 * numbers index both getSectionsData() (the 'yyyy-mm-dd' strings) and getSections() (header
 * labels such as "Sat, Jul 4"), in ascending day order. Every day that a row has gets a section.
 * from and to (epoch ms) bound a range of days that get a section even where no row falls (days
 * as date(ms/1000,'unixepoch') gives them, UTC); from or to of 0 adds no range. The rows must come
 * in day order (the cursor is ordered by START), so each section's rows are consecutive.
 */
public class DateIndexer implements SectionIndexer {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private String[] mDays;
	private String[] mLabels;
	/** section of each cursor row */
	private int[] mRowSection;

	public DateIndexer(Cursor c, int columnIndex, long from, long to) {
		TreeSet<String> days = new TreeSet<String>();
		if (from > 0 && to >= from) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (long t = from - from % DAY; t <= to; t += DAY) days.add(fmt.format(new Date(t)));
		}
		String[] rowDays = new String[c.getCount()];
		int pos = c.getPosition();
		for (int i = 0; c.moveToPosition(i); i++) {
			rowDays[i] = c.getString(columnIndex);
			days.add(rowDays[i]);
		}
		c.moveToPosition(pos);
		mDays = days.toArray(new String[days.size()]);
		mLabels = new String[mDays.length];
		SimpleDateFormat label = new SimpleDateFormat("EEE, MMM d");
		for (int i = 0; i < mDays.length; i++) mLabels[i] = label.format(java.sql.Date.valueOf(mDays[i]));
		mRowSection = new int[rowDays.length];
		for (int i = 0; i < rowDays.length; i++) mRowSection[i] = Arrays.binarySearch(mDays, rowDays[i]);
	}

	/** The section of cursor row position. */
	public int getSectionForPosition(int position) {
		return mRowSection[position];
	}

	/** The first cursor row in the section or after it (the row count when none is). */
	public int getPositionForSection(int section) {
		int i = 0;
		while (i < mRowSection.length && mRowSection[i] < section) i++;
		return i;
	}

	/** header labels, e.g. "Sat, Jul 4" */
	public Object[] getSections() {
		return mLabels;
	}

	/** the days as 'yyyy-mm-dd' */
	public Object[] getSectionsData() {
		return mDays;
	}
}

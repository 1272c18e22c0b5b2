package com.miretra.cansoccer;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miretra.api.DateIndexer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the match lists rest on: day sections (DateIndexer) and their headers (CalendarCursorAdapter). */
public class RulesTest extends AppTest {
	/** 2012-06-07 and 2012-06-09, 12:00 UTC */
	static final long JUN7 = 1339070400000L, JUN9 = 1339243200000L;

	/** Rows in START order, one per day given (as the JULIAN_DATE column). */
	static MatrixCursor rows(String... days) {
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "EN_TITLE", "EN_TEASER", "THUMBNAIL",
				"START", "VENUE_TITLE", "JULIAN_DATE"});
		for (int i = 0; i < days.length; i++)
			c.addRow(new Object[] {i + 1, "Match " + (i + 1), null, null, "1339196400000", "BMO Field", days[i]});
		return c;
	}

	/** One section per day with rows, in day order; a from/to range adds its days too. */
	@Test
	public void dateIndexerSectionsByDay() {
		DateIndexer plain = new DateIndexer(rows("2012-06-08", "2012-06-08", "2012-06-10"), 6, 0, 0);
		assertArrayEquals(new Object[] {"2012-06-08", "2012-06-10"}, plain.getSectionsData());
		assertArrayEquals(new Object[] {"Fri, Jun 8", "Sun, Jun 10"}, plain.getSections());
		assertEquals(0, plain.getSectionForPosition(1));
		assertEquals(1, plain.getSectionForPosition(2));
		assertEquals(2, plain.getPositionForSection(1));
		assertEquals(3, plain.getPositionForSection(2));

		DateIndexer ranged = new DateIndexer(rows("2012-06-08", "2012-06-08", "2012-06-10"), 6, JUN7, JUN9);
		assertArrayEquals(new Object[] {"2012-06-07", "2012-06-08", "2012-06-09", "2012-06-10"}, ranged.getSectionsData());
		assertEquals(3, ranged.getSectionForPosition(2));
		assertEquals(0, ranged.getPositionForSection(0));
		// an empty day's position is that of the next row
		assertEquals(2, ranged.getPositionForSection(2));
	}

	/** A header before each day's rows; getItem skips headers; empty days lead to the next header. */
	@Test
	public void calendarAdapterHeadsEachDay() {
		Context ctx = RuntimeEnvironment.getApplication();
		FrameLayout parent = new FrameLayout(ctx);
		CalendarCursorAdapter a = new CalendarCursorAdapter(ctx, rows("2012-06-08", "2012-06-08", "2012-06-10"),
				R.layout.shows_row, JUN7, JUN9, "CALENDAR");
		// sections: 0 Jun 7 (empty), 1 Jun 8, 2 Jun 9 (empty), 3 Jun 10
		assertEquals(5, a.getCount());
		int[] header = {1, 0, 0, 1, 0}, section = {1, 1, 1, 3, 3}, id = {0, 1, 2, 0, 3};
		for (int i = 0; i < header.length; i++) {
			assertEquals(header[i], a.getItemViewType(i));
			assertEquals(header[i] == 0, a.isEnabled(i));
			assertEquals(section[i], a.getSectionForPosition(i));
			if (header[i] == 1) assertNull(a.getItem(i));
			else assertEquals(id[i], ((Cursor) a.getItem(i)).getInt(0));
		}
		assertEquals(0, a.getPositionForSection(0));
		assertEquals(3, a.getPositionForSection(2));
		assertEquals(3, a.getPositionForSection(3));
		assertEquals(5, a.getPositionForSection(4));
		assertEquals("Sun, Jun 10", ((TextView) a.getView(3, null, parent).findViewById(R.id.header_text)).getText());
		assertEquals("Match 3", ((TextView) a.getView(4, null, parent).findViewById(R.id.show_row_col2)).getText());

		a.changeCursor(rows("2012-06-10"));
		assertEquals(2, a.getCount());
		assertEquals(0, a.getPositionForSection(3));
		assertEquals(1, ((Cursor) a.getItem(1)).getInt(0));
		assertEquals(0, new CalendarCursorAdapter(ctx, rows(), R.layout.shows_row, 0, 0, "CALENDAR").getCount());
	}
}

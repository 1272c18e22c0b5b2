/*
 * Checks two cursor adapters directly on hand-built MatrixCursors, without starting any screen.
 * The artists adapter inserts letter header rows and maps fast-scroll sections to list positions.
 * The check-in adapter marks the rows whose check-in column is set.
 */
package com.miretra.cansoccer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the festival lists rest on: letter sections of artists, the checked-in mark. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void artistSections() {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "EN_TITLE", "EN_TEASER", "THUMBNAIL", "START",
				"VENUE_TITLE" });
		for (String title : asList("Alder", "aspen", "Cedar", "Maple")) {
			// The _id values run from 1 to 4, since the cursor's count grows with each row added.
			c.addRow(new Object[] { c.getCount() + 1, title, null, null, "1307489400000", "BMO Field" });
		}
		ArtistsCursorAdapter a = new ArtistsCursorAdapter(context, c, R.layout.shows_row);
		// Lower-case "aspen" falls under the same A header as Alder, so the grouping ignores case.
		// A null parent is enough to build rows here.
		assertEquals(asList("A", "Alder", "aspen", "C", "Cedar", "M", "Maple"), FestivalTest.shown(a, null));
		// Header positions hold no cursor item and are disabled, so they cannot be clicked.
		assertNull(a.getItem(0));
		assertNull(a.getItem(3));
		assertFalse(a.isEnabled(3));
		// Item positions skip past the headers: position 4 is the second cursor row, Cedar, read
		// from column 1.
		assertEquals("Cedar", ((Cursor) a.getItem(4)).getString(1));
		assertEquals("Maple", ((Cursor) a.getItem(6)).getString(1));
		String letters = "\"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// a letter no artist starts with leads to the next letter that has some
		assertEquals(0, a.getPositionForSection(letters.indexOf('0')));
		// B has no artists, so its section leads to C's header at 3. D and M both lead to M's
		// header at 5. Z comes after the last header and gives the count, 7.
		assertEquals(3, a.getPositionForSection(letters.indexOf('B')));
		assertEquals(5, a.getPositionForSection(letters.indexOf('D')));
		assertEquals(5, a.getPositionForSection(letters.indexOf('M')));
		assertEquals(a.getCount(), a.getPositionForSection(letters.indexOf('Z')));
		// Position 4, a Cedar row, reports the section of its letter, C.
		assertEquals(letters.indexOf('C'), a.getSectionForPosition(4));
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.checkin_row_col4)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void checkedInRowsCarryTheirCheckin() {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "PERFORMANCE_NID", "EN_TITLE", "EN_TEASER",
				"VENUE_TITLE", "THUMBNAIL", "START", "ACTS_CHECKIN_NID" });
		c.addRow(new Object[] { 205, 305, "Mexico vs Canada", null, "BC Place", null, "2230682400000", null });
		c.addRow(new Object[] { 206, 306, "Jamaica vs Canada", null, "BC Place", null, "2256591600000", 306 });
		CheckinCursorAdapter a = new CheckinCursorAdapter(context, c, R.layout.checkin_row, null);
		View open = a.getView(0, null, null), checkedIn = a.getView(1, null, null);
		// The title cell's tag is PERFORMANCE_NID. The icon's tag is ACTS_CHECKIN_NID, or 0 when
		// that column is null, and the icon drawable follows the same null check.
		assertEquals(305, open.findViewById(R.id.checkin_row_col2).getTag());
		assertEquals(R.drawable.check_in_btn, icon(open));
		assertEquals(0, open.findViewById(R.id.checkin_row_col4).getTag());
		assertEquals(306, checkedIn.findViewById(R.id.checkin_row_col2).getTag());
		assertEquals(R.drawable.checked_in_btn, icon(checkedIn));
		assertEquals(306, checkedIn.findViewById(R.id.checkin_row_col4).getTag());
		assertEquals("Jamaica vs Canada", ((TextView) checkedIn.findViewById(R.id.checkin_row_col2)).getText().toString());
	}
}

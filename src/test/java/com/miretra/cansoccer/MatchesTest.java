/*
 * Drives the Matches screen through its three tabs, each a separate ListView. It checks that only
 * the chosen list is visible, what its rows show, and which Match_Info intent a row click starts.
 * It then stops the screen, toggles a reminder on Match_Info, and comes back through restart and
 * resume. Finally it checks that the Reminders list shows the change.
 */
package com.miretra.cansoccer;

import static com.miretra.cansoccer.MainScreenTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Matches screen's three tabs and their rows. */
public class MatchesTest extends AppTest {

	/**
	 * Results, Upcoming and Reminders each show their list alone; a row opens Match_Info; a
	 * reminder added there is listed under Reminders on return, and leaves it once removed.
	 */
	@Test
	public void tabsListMatchesAndRowsOpenThem() {
		startApp();
		// Built with its own controller so the test can pause, stop and restart this same instance
		// later.
		ActivityController<Matches> c = Robolectric.buildActivity(Matches.class).setup();
		Matches m = c.get();
		ListView[] lists = {m.getListView(), m.findViewById(R.id.mine_list), m.findViewById(R.id.friends_list)};
		int[] tabs = {R.id.all_button, R.id.mine_button, R.id.friends_button};
		assertEquals("Matches", text(m, R.id.bf_title));
		assertShown(lists, 0);
		assertEquals(3, lists[0].getAdapter().getCount());
		assertRow(lists[0], 0, "Canada vs Jamaica", "3 - 0", "Fri, Jun 8, 2012 - 7:00 PM ET/4:00 PM PT");
		// Eastern and Pacific times fall on the day before the UTC one
		assertRow(lists[0], 1, "United States vs Canada", "0 - 0", "Mon, Oct 10, 2011 - 10:00 PM ET/7:00 PM PT");
		click(m, tabs[1]);
		assertShown(lists, 1);
		assertEquals(3, lists[1].getAdapter().getCount());
		assertRow(lists[1], 1, "Mexico vs Canada", "", "Fri, Sep 7, 2040 - 10:00 PM ET/7:00 PM PT");
		click(m, tabs[2]);
		assertShown(lists, 2);
		// No reminders exist yet, so the third tab starts empty.
		assertEquals(0, lists[2].getAdapter().getCount());
		click(m, tabs[0]);
		assertShown(lists, 0);
		assertMatch(303, "Canada vs Jamaica", clickRow(m, lists[0], 0));
		click(m, tabs[1]);
		Intent next = clickRow(m, lists[1], 0);
		assertMatch(304, "Canada vs United States", next);

		// Stopping and restarting around the reminder click mirrors leaving for Match_Info and
		// coming back, after which the tabs reflect the change.
		c.pause().stop();
		View reminder = open(Match_Info.class, next).findViewById(R.id.add_to_calendar);
		reminder.performClick();
		c.restart().resume();
		// The screen comes back on the tab it was left on, Upcoming.
		assertShown(lists, 1);
		click(m, tabs[2]);
		assertEquals(1, lists[2].getAdapter().getCount());
		assertMatch(304, "Canada vs United States", clickRow(m, lists[2], 0));
		c.pause().stop();
		reminder.performClick();
		c.restart().resume();
		assertShown(lists, 2);
		assertEquals(0, lists[2].getAdapter().getCount());
	}

	static void assertShown(ListView[] lists, int shown) {
		for (int i = 0; i < lists.length; i++)
			assertEquals(i == shown ? View.VISIBLE : View.GONE, lists[i].getVisibility());
	}

	/**
	 * cells must have at least three entries, matched in order to cell1, cell2 and cell3.
	 */
	static void assertRow(ListView l, int position, String... cells) {
		View row = l.getAdapter().getView(position, null, l);
		int[] ids = {R.id.cell1, R.id.cell2, R.id.cell3};
		for (int i = 0; i < ids.length; i++)
			assertEquals(cells[i], ((TextView) row.findViewById(ids[i])).getText().toString());
	}
}

/*
 * Opens Match_Info with the same intent the match lists send. It checks the text fields and the
 * HTML description, and the reminder toggle against the CALENDAR table. It also checks the tickets
 * panel, the tweet link and the video thumbnail. A played match shows a score and hides the ticket
 * button, while an upcoming one has an empty score line.
 */
package com.miretra.cansoccer;

import static com.miretra.cansoccer.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.miretra.api.Constants;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A match's details, its reminder, tickets panel, tweet and video. */
public class MatchInfoTest extends AppTest {

	/** An upcoming match: details; reminder on and off; tickets panel; tweet. */
	@Test
	public void upcomingMatch() throws Exception {
		startApp();
		Match_Info info = open(Match_Info.class, match(304, "Canada vs United States"));
		// The date line joins the Eastern and Pacific times, and the tweet below reuses it.
		String when = "Tue, Jun 5, 2040 - 7:30 PM ET/4:30 PM PT";
		assertEquals("Match", text(info, R.id.match_info_title));
		assertEquals("Canada vs United States", text(info, R.id.match_info_text1));
		// An upcoming match has no score, so the second line is empty.
		assertEquals("", text(info, R.id.match_info_text2));
		assertEquals(when, text(info, R.id.match_info_text3));
		assertTrue(page(info, R.id.artist_info_desc).contains("<p>Canada hosts the United States in Toronto.</p>"));

		ImageView reminder = info.findViewById(R.id.add_to_calendar);
		reminder.performClick();
		assertEquals("Reminder added", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.remove_from_calendar, shadowOf(reminder.getDrawable()).getCreatedFromResId());
		assertEquals(1, reminders("STATE=0"));
		// A second screen opened with an empty title still shows the remove icon, so the reminder
		// state is read from the database, not from the intent.
		ImageView reopened = open(Match_Info.class, match(304, "")).findViewById(R.id.add_to_calendar);
		assertEquals(R.drawable.remove_from_calendar, shadowOf(reopened.getDrawable()).getCreatedFromResId());
		reminder.performClick();
		assertEquals("Reminder removed", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.add_to_calendar, shadowOf(reminder.getDrawable()).getCreatedFromResId());
		// After removal, no row for the match is left in any state other than 1, so a removed
		// reminder is either deleted or kept with STATE 1.
		assertEquals(0, reminders("STATE!=1"));

		View panel = info.findViewById(R.id.show_tickets_layout);
		assertEquals(View.GONE, panel.getVisibility());
		info.findViewById(R.id.buy_ticket_btn).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Cancel closes the panel without starting anything.
		assertNull(click(info, R.id.tickets_cancel_btn));
		assertEquals(View.GONE, panel.getVisibility());

		// The title, date line and handle are URL-encoded as one text parameter. The app link and
		// the language follow as separate parameters.
		assertWeb(click(info, R.id.twitter_post), "Tweet", "http://twitter.com/share?text="
				+ URLEncoder.encode("Canada vs United States ~ " + when + " ~ @TeamHandleEN. Get the mobile app: ", "utf-8")
				+ "&url=http%3A%2F%2Fm.soccer.example&lang=EN");
	}

	/** A played match: its result, no tickets; its video thumbnail has a play button that opens the video. */
	@Test
	public void playedMatchWithVideo() {
		startApp();
		Match_Info info = open(Match_Info.class, match(301, "Canada vs Mexico"));
		assertEquals("2 - 1", text(info, R.id.match_info_text2));
		assertEquals("Tue, Jun 7, 2011 - 7:30 PM ET/4:30 PM PT", text(info, R.id.match_info_text3));
		// The button is INVISIBLE rather than GONE, so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, info.findViewById(R.id.buy_ticket_btn).getVisibility());
		// Robolectric's description of the bitmap lists what was drawn onto it, so the play
		// button's drawable name shows it was painted over the thumbnail.
		assertTrue(thumbnail(info).contains("drawable/playbutton"));
		Intent video = click(info, R.id.artist_video_icon);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://videos.example/watch/match-201", video.getDataString());
		// a match without a video: the plain thumbnail, which opens nothing
		Match_Info plain = open(Match_Info.class, match(305, "Mexico vs Canada"));
		assertFalse(thumbnail(plain).contains("playbutton"));
		// Without a video, clicking the thumbnail starts no activity.
		assertNull(click(plain, R.id.artist_video_icon));
	}

	/** What Robolectric recorded of the drawing of the thumbnail's bitmap. */
	static String thumbnail(Match_Info info) {
		ImageView v = info.findViewById(R.id.artist_video_icon);
		return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getDescription();
	}

	static int reminders(String where) {
		// Counts the CALENDAR rows of match 304 that meet the extra condition, which is joined to
		// the query with "and".
		return Constants.mDBAdapter.getByTable("CALENDAR", null, "NID=304 and " + where).getCount();
	}
}

/*
 * Opens the teams list and a team's details screen under Robolectric, with the app started on the
 * stub data, and checks the rows, the three tabs and what their clicks open. Each tab check goes
 * through assertTab. It requires exactly one of the info text, the results list and the upcoming
 * list to be visible, or none of them when the "no matches" text takes their place. Row and button
 * clicks go through click and clickRow. These return an Intent, which assertOpens, assertMatch and
 * assertWeb then check.
 */
package com.miretra.cansoccer;

import static com.miretra.cansoccer.MainScreenTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.api.Constants;

import org.junit.Test;

/** The teams list and a team's tabs. */
public class TeamsTest extends AppTest {

	/** Teams by weight; a team's info, results and upcoming tabs; their rows, video and Twitter link. */
	@Test
	public void teamOpensWithItsTabs() throws Exception {
		startApp();
		Teams teams = open(Teams.class, new Intent());
		ListView list = teams.getListView();
		// The same order the ACTS table gives when sorted by WEIGHT.
		String[] names = {"Canada", "United States", "Mexico", "Jamaica"};
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		Intent team = clickRow(teams, list, 0);
		assertOpens(Team_Info.class, team);
		// Canada's NID 101 with type ACTS is what the team screen is opened with.
		assertEquals(101, team.getIntExtra("NID_REF", 0));
		assertEquals("ACTS", team.getStringExtra("NID_TYPE"));

		Team_Info info = open(Team_Info.class, team);
		// The array index matches assertTab's shown argument: 0 is the info text, 1 the results
		// list and 2 the upcoming list.
		View[] tabs = {info.findViewById(R.id.team_info_desc), info.getListView(), info.findViewById(R.id.upcoming_list)};
		assertEquals("Canada", text(info, R.id.team_info_heading_text));
		assertEquals("CanadaSoccerEN", text(info, R.id.team_twitter_hash));
		assertTrue(page(info, R.id.team_info_desc).contains("Canada's men's national team"));
		assertTab(tabs, 0, info, null);
		click(info, R.id.results_button);
		assertTab(tabs, 1, info, null);
		// Canada has 3 result rows, and the first one is match 303.
		assertEquals(3, info.getListView().getAdapter().getCount());
		assertMatch(303, "Canada vs Jamaica", clickRow(info, info.getListView(), 0));
		click(info, R.id.upcoming_button);
		assertTab(tabs, 2, info, null);
		// Row 2 of the upcoming list is match 306.
		assertMatch(306, "Jamaica vs Canada", clickRow(info, (ListView) tabs[2], 2));
		click(info, R.id.info_button);
		assertTab(tabs, 0, info, null);

		Intent video = click(info, R.id.team_thumbnail_image);
		assertEquals("http://videos.example/watch/canada-team", video.getDataString());
		assertWeb(click(info, R.id.team_twitter_image), "@ExampleClubEN", "https://twitter.com/#!/ExampleClubEN");
		// opened for a match's performance: the match's act and its video
		Team_Info match = open(Team_Info.class, new Intent().putExtra("NID_REF", 301)
				.putExtra("NID_TYPE", "PERFORMANCES").putExtra("NID_VAL", "Canada vs Mexico"));
		// Opened with a PERFORMANCES NID, the thumbnail links to the match's own video, not the
		// team's.
		assertEquals("http://videos.example/watch/match-201", click(match, R.id.team_thumbnail_image).getDataString());
	}

	/** A tab with no matches shows its "no matches" text in place of the list, and only while picked. */
	@Test
	public void emptyTabsSayNoMatches() {
		startApp();
		// Removing the ASSOC_NIDS rows with NID_REF 104 leaves team 104 with no rows in either
		// match tab.
		Constants.mDBAdapter.execRawSQL("delete from ASSOC_NIDS where NID_REF=104");
		Team_Info info = open(Team_Info.class, new Intent().putExtra("NID_REF", 104)
				.putExtra("NID_TYPE", "ACTS").putExtra("NID_VAL", "Jamaica"));
		View[] tabs = {info.findViewById(R.id.team_info_desc), info.getListView(), info.findViewById(R.id.upcoming_list)};
		click(info, R.id.results_button);
		// -1 matches no index, so all three tabs must be GONE and only the text shows.
		assertTab(tabs, -1, info, "No match results yet.");
		click(info, R.id.upcoming_button);
		assertTab(tabs, -1, info, "No matches scheduled.");
		click(info, R.id.info_button);
		assertTab(tabs, 0, info, null);
	}

	/** Only tabs[shown] is visible, and the "no matches" text shows exactly when none is expected. */
	static void assertTab(View[] tabs, int shown, Team_Info info, String none) {
		for (int i = 0; i < tabs.length; i++)
			assertEquals(i == shown ? View.VISIBLE : View.GONE, tabs[i].getVisibility());
		TextView text = info.findViewById(R.id.no_matches_scheduled);
		assertEquals(none == null ? View.GONE : View.VISIBLE, text.getVisibility());
		// The text is compared only when a message is expected; otherwise only its visibility,
		// GONE, is checked.
		if (none != null) assertEquals(none, text.getText().toString());
	}
}

/*
 * Checks the database rules the screens rest on, against the stub server used as proxy. One test
 * reads the schema maps in Constants after a start and queries where array fields land; one
 * follows a CALENDAR reminder through a refused token, syncPosts and a down server; one starts
 * with the server down, first on loaded tables and then on a deleted database. serverDown repoints
 * the proxy port, and the After method points it back, so each test begins with the stub server
 * reachable.
 */
package com.miretra.cansoccer;

import static com.miretra.cansoccer.StartTest.clickReminder;
import static com.miretra.cansoccer.StartTest.feed;
import static com.miretra.cansoccer.StartTest.restart;
import static com.miretra.cansoccer.StartTest.rows;
import static com.miretra.cansoccer.StartTest.settle;
import static com.miretra.cansoccer.StartTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.facebook.android.SessionStore;
import com.miretra.api.Constants;
import com.miretra.api.FQPostTask;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The rules the screens rest on: schema config, array fields, reminder states, refused and failed calls. */
public class DataTest extends AppTest {
	@After
	public void serverBack() {
		server.useAsProxy();
	}

	/** Points the app at a port where nothing answers: the server is down. */
	private static void serverDown() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes when the block ends, leaving
		// that port with nothing listening, so calls through the proxy fail.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
	}

	@Test
	public void schemaConfigBuildsTablesAndArrayFieldsBecomeAssocRows() {
		// startApp waits until CHECKIN_LOCATIONS is loaded, so the schema maps and tables are
		// filled before the checks.
		startApp();
		// every table DBAdapter touches has its primary key; CLIENTS is replaced whole
		for (String table : Constants.DBHashMap.keySet()) {
			assertNotNull(table, Constants.DBAPIHashMap.get(table).get("PRIMARY_KEY"));
		}
		HashMap<String, String> clients = Constants.DBAPIHashMap.get("CLIENTS");
		assertEquals("VERSION clients TRUE", clients.get("PRIMARY_KEY") + " " + clients.get("FEED") + " "
				+ clients.get("DELETE_BEFORE_UPDATE"));
		assertNull(Constants.DBAPIHashMap.get("ACTS").get("DELETE_BEFORE_UPDATE"));
		assertEquals("ID", Constants.DBAPIHashMap.get("FRIEND_CALENDAR").get("PRIMARY_KEY"));
		assertEquals("ARRAY DATE", Constants.DBHashMap.get("PERFORMANCES").get("TEAM_NIDS") + " "
				+ Constants.DBHashMap.get("PERFORMANCES").get("START"));
		// ARRAY columns make no column
		String cols = Arrays.toString(Constants.mDBAdapter.getByTable("PERFORMANCES", null, null).getColumnNames());
		assertEquals("[_id, NID, MAIN_ACT_NID, PLACE_NID, START, TICKET_URL, FREE]", cols);
		assertFalse(Arrays.asList(Constants.mDBAdapter.getByTable("ACTS", null, null).getColumnNames()).contains("TAGS"));
		// numbers to ASSOC_NIDS, strings to ASSOC_TEXT, keyed by the row's NID and the field's name
		assertEquals("101,102", rows("select NID_REF from ASSOC_NIDS where NID=304 and NID_TYPE='TEAM_NIDS' order by NID_REF"));
		assertEquals("11,12", rows("select NID from ASSOC_NIDS where NID_TYPE='FESTIVAL_NIDS' and NID < 100 order by NID"));
		assertEquals("101,102,103,104", rows("select NID from ASSOC_TEXT where NID_TYPE='TAGS' and NID_TEXT='team' order by NID"));
		assertEquals("VIDEOS http://videos.example/watch/canada-team,VIDEO_THUMBNAILS http://media.example/images/video_101.png",
				rows("select NID_TYPE, NID_TEXT from ASSOC_TEXT where NID=101 and NID_TYPE like 'VIDEO%' order by 1"));
		// CLIENTS is set to delete before update, and after loading it holds a single row.
		assertEquals("1", rows("select count(*) from CLIENTS"));
	}

	@Test
	public void postsNotTakenStayForSyncPostsAndBadTokenGetsNoFriends() throws Exception {
		startApp();
		// The stub server refuses tok-wrong, so calls fail while the app still holds a session.
		Constants.FACEBOOK.signIn("tok-wrong", 0, "100001", "Anna Maple", null);
		SessionStore.save(Constants.FACEBOOK, Constants.APP_CONTEXT);
		clickReminder(305);
		settle();
		// The refused post stays in CALENDAR for syncPosts to resend, here with STATE 0.
		assertEquals("305 0", rows("select NID, STATE from CALENDAR"));
		// Matches sends it again and asks for the friends' rows: both refused
		Matches matches = open(Matches.class, new Intent());
		settle();
		// The user's own reminder still shows in the friends list, while FRIEND_CALENDAR and
		// FRIEND_INFO stay empty because their requests were refused.
		assertEquals("305", shown((ListView) matches.findViewById(R.id.friends_list), "CALENDAR_NID"));
		assertEquals("0 0 305 0", rows("select (select count(*) from FRIEND_CALENDAR), (select count(*) from FRIEND_INFO), NID, STATE from CALENDAR"));

		signIn();
		// With a token the server takes, syncPosts resends the pending row, and Ben's feed on the
		// stub then holds 100001_305.
		FQPostTask.syncPosts("CALENDAR");
		settle();
		assertEquals("305 2", rows("select NID, STATE from CALENDAR"));
		assertTrue(feed("friend_calendar", "100002", "tok-ben").contains("100001_305"));

		serverDown();
		// A second click while the server is down leaves the row in CALENDAR with STATE 1, waiting
		// for a sync.
		clickReminder(305);
		settle();
		assertEquals("305 1", rows("select NID, STATE from CALENDAR"));
		server.useAsProxy();
		FQPostTask.syncPosts("CALENDAR");
		settle();
		// After the sync the row is gone and the stub feed no longer lists it.
		assertEquals("", rows("select NID, STATE from CALENDAR"));
		assertFalse(feed("friend_calendar", "100002", "tok-ben").contains("100001_305"));
	}

	@Test
	public void serverDownStartsOnWhatTheDatabaseHolds() throws Exception {
		ActivityController<SoccerCanada> main = startApp();
		serverDown();
		// The restart loads nothing new, so the lists below come from what the database already
		// holds.
		main = restart(main);
		assertFalse(main.get().isFinishing());
		Matches matches = open(Matches.class, new Intent());
		assertEquals("Canada vs Jamaica,United States vs Canada,Canada vs Mexico", shown(matches.getListView(), "EN_TITLE"));
		assertEquals("Canada vs United States,Mexico vs Canada,Jamaica vs Canada",
				shown((ListView) matches.findViewById(R.id.mine_list), "EN_TITLE"));

		// a first start with the server down still opens the main screen, on empty tables
		main.pause().stop().destroy();
		// Deleting the database makes the next start a first start, with the server still down.
		Constants.APP_CONTEXT.deleteDatabase("miretra.db");
		main = Robolectric.buildActivity(SoccerCanada.class).setup();
		settle();
		assertFalse(main.get().isFinishing());
		assertNotNull(main.get().findViewById(R.id.matches_button));
		assertEquals("0 0", rows("select (select count(*) from ACTS), (select count(*) from API_PROCESSING)"));
		matches = open(Matches.class, new Intent());
		// With empty tables no adapter is set, and the friends list shows no rows.
		assertNull(matches.getListView().getAdapter());
		assertEquals("", shown((ListView) matches.findViewById(R.id.friends_list), "EN_TITLE"));
	}
}

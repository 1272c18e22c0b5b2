/*
 * Drives the app under Robolectric against a stub server and checks four things: the start from
 * splash to main screen, table loading that asks only for what changed, the new-version alert, and
 * reminders syncing with a friend's feed. A test that edits server data first calls dataCopy,
 * which copies stubs/data into a temporary folder, starts a second StubServer on that copy and
 * points the HTTP proxy at it. backToClassServer stops that copy after each test and points the
 * proxy back at the inherited server. The helpers rows, shown and feed turn database rows, adapter
 * rows and feed answers into short strings for plain text comparisons. settle waits out background
 * tasks before each check.
 */
package com.miretra.cansoccer;

import static com.miretra.cansoccer.MainScreenTest.assertMatch;
import static com.miretra.cansoccer.MainScreenTest.click;
import static com.miretra.cansoccer.MainScreenTest.clickRow;
import static com.miretra.cansoccer.MatchesTest.assertShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.api.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Start and loading, the new-version alert, and reminders synced with friends. */
public class StartTest extends AppTest {
	/**
	 * JUnit deletes this folder, and with it the edited data copy, after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The per-test server started by dataCopy; it stays null when the test uses the inherited
	 * server.
	 */
	private StubServer copy;

	@After
	public void backToClassServer() {
		// The copy is stopped first. Its stop() clears the proxy properties only when they still
		// name its port, and useAsProxy then sets them again for the next test.
		if (copy != null) copy.stop();
		server.useAsProxy();
	}

	/** Lets every queued AsyncTask end and idles the main looper until their results are in. */
	static void settle() {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in the order queued. This marker therefore runs
		// only after the background work of every AsyncTask queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
	}

	/** The rows of a query, each row's columns joined by " ", the rows by ",". */
	static String rows(String sql) {
		Cursor c = Constants.mDBAdapter.getByRawQuery(sql, null);
		List<String> l = new ArrayList<>();
		while (c.moveToNext()) {
			StringBuilder b = new StringBuilder();
			// A row (304, 0) becomes "304 0", and two such rows become "304 0,305 0".
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? " " : "").append(c.getString(i));
			l.add(b.toString());
		}
		// Closed here because the query's cursor belongs to this helper. shown leaves its cursor
		// open because the adapter still uses it.
		c.close();
		// A query with no rows gives the empty string.
		return String.join(",", l);
	}

	/** The rows a cursor adapter shows, by the given columns (see rows). */
	static String shown(ListView list, String... cols) {
		Cursor c = ((CursorAdapter) list.getAdapter()).getCursor();
		List<String> l = new ArrayList<>();
		// Starts with moveToFirst rather than moveToNext, because the list may already have moved
		// the adapter's cursor to any row while drawing it.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			StringBuilder b = new StringBuilder();
			// getColumnIndex answers -1 for a column the cursor lacks, so every entry in cols must
			// be a column of the adapter's query.
			for (String col : cols) b.append(b.length() > 0 ? " " : "").append(c.getString(c.getColumnIndex(col)));
			l.add(b.toString());
		}
		return String.join(",", l);
	}

	/** What the data server's feed answers (as a phone of that user would ask). */
	static String feed(String feed, String fbid, String token) throws IOException {
		// Goes through the same proxy settings as the app, so it reaches whichever StubServer last
		// called useAsProxy. With since=0, the stub answers every row whose change time is above
		// 0.
		HttpURLConnection conn = (HttpURLConnection) new URL(Constants.API_URL + feed + "?since=0&fbid="
				+ fbid + "&token=" + token).openConnection();
		try {
			// getInputStream throws an IOException on an error status, such as the stub's 403 for
			// a wrong token, and that fails the test.
			return new String(conn.getInputStream().readAllBytes(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** Clicks the reminder icon of a match's details screen. */
	static void clickReminder(int perfNid) {
		Intent i = new Intent().putExtra("NID_REF", perfNid).putExtra("NID_TYPE", "PERFORMANCES");
		// A new details screen is opened on each call, so a second call on the same NID acts on
		// the reminder as it now stands. In remindersReachFriendsAndComeBack the second click on
		// 305 sets its STATE to 1.
		open(Match_Info.class, i).findViewById(R.id.add_to_calendar).performClick();
	}

	/** A later start of the app on the same database: the last main screen ends, a new one opens. */
	static ActivityController<SoccerCanada> restart(ActivityController<SoccerCanada> last) {
		// The old screen goes through pause, stop and destroy before the next one is built. settle
		// then lets the new start's loading tasks finish before the test reads the database.
		last.pause().stop().destroy();
		ActivityController<SoccerCanada> main = Robolectric.buildActivity(SoccerCanada.class).setup();
		settle();
		return main;
	}

	/** Serves a copy of stubs/data (for the test to edit) and points the app at it. */
	private Path dataCopy() throws IOException {
		Path from = Paths.get("stubs", "data"), to = tmp.getRoot().toPath();
		try (Stream<Path> s = Files.walk(from)) {
			// Files.walk lists directories too. Only files are copied, each one after its parent
			// folders are created, so the relative layout under the temporary root is kept.
			for (Path f : (Iterable<Path>) s::iterator) {
				if (!Files.isDirectory(f)) {
					Files.createDirectories(to.resolve(from.relativize(f)).getParent());
					Files.copy(f, to.resolve(from.relativize(f)), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// The stub reads each feed file's time at every request, so later edits to these files
		// reach the app without a restart.
		copy = StubServer.start(to);
		copy.useAsProxy();
		return to;
	}

	/** Edits a data file; touched: it counts as changed now, else it keeps its old time. */
	private static void edit(Path f, String from, String to, boolean touched) throws Exception {
		FileTime was = Files.getLastModifiedTime(f);
		String s = Files.readString(f);
		// Requires the old text to be present, so that a changed data file cannot turn the edit
		// into a silent no-op.
		assertTrue(s.contains(from));
		Files.writeString(f, s.replace(from, to));
		// The pause makes the touched time later than any time stored during the earlier load. The
		// stub answers a table only when its file time is greater than since.
		Thread.sleep(5);
		// writeString sets the file's time to now, so an untouched file gets its old time back.
		// The stub then answers that table with "[]" and the app keeps its old rows.
		Files.setLastModifiedTime(f, touched ? FileTime.fromMillis(System.currentTimeMillis()) : was);
	}

	@Test
	public void splashOpensMainScreenAndStartsLoadWhatChanged() throws Exception {
		Path data = dataCopy();
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		ViewGroup shown = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(splash.getString(R.string.app_name), ((TextView) shown.getChildAt(1)).getText().toString());
		// The splash delay lies between 2900 and 3100 ms: nothing has started at 2900 ms, and 200
		// ms later the main screen's intent is there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SoccerCanada.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// the first start fills the database from the data server
		ActivityController<SoccerCanada> main = Robolectric.buildActivity(SoccerCanada.class, next).setup();
		// Waits until CHECKIN_LOCATIONS is recorded as loaded; settle then lets any task still
		// queued finish.
		waitFor(() -> loaded("CHECKIN_LOCATIONS"));
		settle();
		// The counts follow the listed order: 10 ACTS, 6 PERFORMANCES, 2 PLACES, 6 ACTS_INFO, 1
		// CLIENTS and 2 CHECKIN_LOCATIONS.
		assertEquals("10 6 2 6 1 2", rows("select (select count(*) from ACTS), (select count(*) from PERFORMANCES),"
				+ " (select count(*) from PLACES), (select count(*) from ACTS_INFO), (select count(*) from CLIENTS),"
				+ " (select count(*) from CHECKIN_LOCATIONS)"));
		assertEquals("3 3", rows("select count(*), sum(EN_TEASER is null) from ACTS, PERFORMANCES"
				+ " where MAIN_ACT_NID=ACTS.NID and START > 2000000000000"));
		assertEquals("Canada,United States,Mexico,Jamaica", rows("select EN_TITLE from ACTS where WEIGHT is not null order by WEIGHT"));
		assertEquals("BMO Field BC Place", rows("select (select EN_TITLE from PLACES where NID=11), (select EN_TITLE from PLACES where NID=12)"));
		assertTrue(rows("select EN_DESCRIPTION from ACTS_INFO where NID=201").contains("Two late goals"));
		// ACTS.THUMBNAIL comes from the THUMBNAIL rows, which then go
		assertEquals("http://media.example/images/team_can.png 10", rows("select (select THUMBNAIL from ACTS where NID=101),"
				+ " (select count(*) from ACTS where THUMBNAIL like 'http://media.example/images/%')"));
		assertEquals("0", rows("select count(*) from ASSOC_TEXT where NID_TYPE='THUMBNAIL'"));

		// a later start asks only for what changed since the stored time
		String before = rows("select TABLE_NAME, LAST_UPD_DTTM from API_PROCESSING where TABLE_NAME in ('ACTS','PLACES') order by 1");
		// places.json is touched, so the next start fetches it. acts.json keeps its old time, so
		// its changed title must not arrive, which shows the app asks with since instead of
		// reloading everything.
		edit(data.resolve("places.json"), "\"EN_TITLE\":\"BMO Field\"", "\"EN_TITLE\":\"BMO Field Toronto\"", true);
		edit(data.resolve("acts.json"), "\"EN_TITLE\":\"Canada vs Mexico\"", "\"EN_TITLE\":\"Canada v Mexico\"", false);
		main = restart(main);
		assertEquals("BMO Field Toronto 2", rows("select EN_TITLE, (select count(*) from PLACES) from PLACES where NID=11"));
		assertEquals("Canada vs Mexico", rows("select EN_TITLE from ACTS where NID=201"));
		String after = rows("select TABLE_NAME, LAST_UPD_DTTM from API_PROCESSING where TABLE_NAME in ('ACTS','PLACES') order by 1");
		// before reads like "ACTS t1,PLACES t2". split(",")[0] is "ACTS t1", which must stay the
		// same. split(" ") gives ACTS, "t1,PLACES" and t2, so index 2 is the PLACES time, which
		// must grow.
		assertEquals(before.split(",")[0], after.split(",")[0]);
		assertTrue(Long.parseLong(after.split(" ")[2]) > Long.parseLong(before.split(" ")[2]));

		// a start that upgrades the database keeps every reminder and check-in
		clickReminder(304);
		clickReminder(305);
		Constants.mDBAdapter.execRawSQL("insert into ACTS_CHECKIN (NID, STATE) values (303, 0), (305, 0)");
		// Storing 0 under miretra.db makes the next start an upgrade. The reminders for 304 and
		// 305 (STATE 0) and the inserted check-ins 303 and 305 must survive it.
		PreferenceManager.getDefaultSharedPreferences(Constants.APP_CONTEXT).edit().putInt("miretra.db", 0).commit();
		restart(main);
		assertEquals("304 0,305 0", rows("select NID, STATE from CALENDAR order by NID"));
		assertEquals("303,305", rows("select NID from ACTS_CHECKIN order by NID"));
	}

	@Test
	public void otherVersionOnServerOffersDownload() throws Exception {
		Path data = dataCopy();
		ActivityController<SoccerCanada> main = restart(startApp());
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // same version: no alert

		// Raises the server's VERSION, touched so the next start fetches it, and that start shows
		// the alert.
		edit(data.resolve("clients.json"), "\"VERSION\":\"1.0\"", "\"VERSION\":\"2.0\"", true);
		main = restart(main);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("New version available", shadowOf(alert).getTitle().toString());
		assertEquals("A new version of the Canada Soccer app is ready to download.\n\nVersion: 2.0\n"
				+ "Download: http://data.example/download/cansoccer.apk\n", shadowOf(alert).getMessage().toString());
		Button later = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Later", later.getText().toString());
		// Later only closes the alert: no activity starts and the main screen does not finish.
		later.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertFalse(main.get().isFinishing());

		// After Later, the alert appears again on the next start.
		main = restart(main);
		alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		Button now = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Download now", now.getText().toString());
		// Download now starts an ACTION_VIEW for the download link and finishes the main screen.
		now.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://data.example/download/cansoccer.apk", download.getDataString());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void remindersReachFriendsAndComeBack() throws Exception {
		startApp();
		clickReminder(305); // signed out: kept here until Matches syncs it
		signIn();
		ActivityController<Matches> c = Robolectric.buildActivity(Matches.class).setup();
		Matches matches = c.get();
		ListView[] lists = {matches.getListView(), matches.findViewById(R.id.mine_list), matches.findViewById(R.id.friends_list)};
		click(matches, R.id.friends_button);
		// settle lets the sync started by Matches finish before the local rows and the friend's
		// feed are read.
		settle();
		assertTrue(feed("friend_calendar", "100002", "tok-ben").contains("\"ID\":\"100001_305\""));
		// 304 comes from the stub's calendar feed, which answers every reminder with STATE 2. 305
		// is the local click, now posted. Both end at STATE 2.
		assertEquals("304 2,305 2", rows("select NID, STATE from CALENDAR order by NID"));
		// the Reminders tab lists the user's own reminders, with the one only the server held
		assertShown(lists, 2);
		assertEquals("304,305", shown(lists[2], "CALENDAR_NID"));
		click(matches, R.id.mine_button);
		assertEquals(3, lists[1].getAdapter().getCount());
		click(matches, R.id.friends_button);
		assertShown(lists, 2);
		assertMatch(304, "Canada vs United States", clickRow(matches, lists[2], 0));
		// A stop and restart of the Matches screen keeps the same list shown.
		c.pause().stop().restart().resume();
		assertShown(lists, 2);

		clickReminder(305);
		// The second click on 305 sets its local STATE to 1. After settle the row is gone, and the
		// friend's feed no longer has 100001_305, so the removal reached the server.
		assertEquals("1", rows("select STATE from CALENDAR where NID=305"));
		settle();
		assertEquals("304 2", rows("select NID, STATE from CALENDAR"));
		assertFalse(feed("friend_calendar", "100002", "tok-ben").contains("100001_305"));
	}
}

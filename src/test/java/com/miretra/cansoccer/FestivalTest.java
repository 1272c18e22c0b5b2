/*
 * Drives the festival screens end to end under Robolectric. Each test starts the app through the
 * shared base class and opens one screen with an intent. It then reads what the screen's list
 * adapter renders, clicks rows or buttons, and checks the intent started next or the rows written
 * to the app database. The static helpers turn an adapter into the first text of each row, click
 * list positions, type into the header search box and build multi-finger touch events.
 * Constants.TEST_START_DATE is a shared static that a test may set to fix the current time, and it
 * is cleared after every test.
 */
package com.miretra.cansoccer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.miretra.api.Constants;
import com.miretra.api.ZoomableImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The festival screens, each opened by its own intent after the app has started. */
public class FestivalTest extends AppTest {

	@After
	public void resetNow() {
		// The field is static and outlives the test instance, so a time set by one test would
		// otherwise leak into every later test in the same process.
		Constants.TEST_START_DATE = null;
	}

	/**
	 * Starts the app first, then the given screen with an explicit intent for that class, built
	 * against the Robolectric application context.
	 */
	private static <T extends Activity> T start(Class<T> screen) {
		startApp();
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** the first text of each row the adapter shows (a header's letter or date, a row's title) */
	static List<String> shown(ListAdapter a, ListView list) {
		// Each row is built fresh with a null convertView, so the texts come from the adapter
		// alone and not from views the ListView has recycled.
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) texts.add(text(a.getView(i, null, list)));
		return texts;
	}

	private static List<String> shown(ListActivity screen) {
		return shown(screen.getListAdapter(), screen.getListView());
	}

	/**
	 * Searches depth-first and returns the first non-null result. A TextView returns its text, and
	 * even an empty text stops the search. A group tries its children in order, and anything else
	 * gives null.
	 */
	private static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			if (t != null) return t;
		}
		return null;
	}

	private static void click(ListView l, int position) {
		// Runs pending main-looper work so the list has laid out its child views before one is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible position. A row scrolled off screen would pass a null view.
		l.performItemClick(l.getChildAt(position - l.getFirstVisiblePosition()), position,
				l.getItemIdAtPosition(position));
	}

	/** types into the search box that the screen puts above its list */
	private static void search(ListActivity screen, String text, int rows) {
		ListView l = screen.getListView();
		((EditText) ((HeaderViewListAdapter) l.getAdapter()).getView(0, null, l)).setText(text);
		// getListAdapter returns the screen's adapter without the header, so rows counts result
		// rows only. The wait lets the filtering finish before the caller reads the list.
		waitFor(() -> screen.getListAdapter().getCount() == rows);
	}

	@Test
	public void artistsUnderLetterHeadersAndSearchNarrows() {
		BF_Artists artists = start(BF_Artists.class);
		// Each single-letter header row comes just before the titles that start with that letter.
		assertEquals(asList("C", "Canada vs Jamaica", "Canada vs Mexico", "Canada vs United States", "J",
				"Jamaica vs Canada", "M", "Mexico vs Canada", "U", "United States vs Canada"), shown(artists));
		search(artists, "vs Canada", 6);
		assertEquals(asList("J", "Jamaica vs Canada", "M", "Mexico vs Canada", "U", "United States vs Canada"),
				shown(artists));
		// the screen manages the searched rows (requeried when it restarts, closed with it), no closed ones
		assertEquals(asList(((CursorAdapter) artists.getListAdapter()).getCursor()),
				shadowOf(artists).getManagedCursors());
	}

	@Test
	public void stageOpensItsShowsByDate() {
		BF_Stages stages = start(BF_Stages.class);
		assertEquals(asList("BMO Field", "BC Place"), shown(stages));
		// Position 0 opens the first stage, so no header row sits before the stages in this list.
		click(stages.getListView(), 0);
		Intent next = shadowOf(stages).getNextStartedActivity();
		assertEquals(BF_Shows.class.getName(), next.getComponent().getClassName());
		BF_Shows shows = open(BF_Shows.class, next);
		assertEquals("BMO Field", ((TextView) shows.findViewById(R.id.bf_list_title)).getText().toString());
		assertEquals(asList("Tue, Jun 7", "Canada vs Mexico", "Fri, Jun 8", "Canada vs Jamaica", "Tue, Jun 5",
				"Canada vs United States"), shown(shows));
	}

	@Test
	public void allShowsByDateSearchAndOpenMatch() {
		BF_Shows shows = start(BF_Shows.class);
		assertEquals(asList("Tue, Jun 7", "Canada vs Mexico", "Mon, Oct 10", "United States vs Canada",
				"Fri, Jun 8", "Canada vs Jamaica", "Tue, Jun 5", "Canada vs United States", "Fri, Sep 7",
				"Mexico vs Canada", "Thu, Jul 4", "Jamaica vs Canada"), shown(shows));
		search(shows, "Mexico", 4);
		assertEquals(asList("Tue, Jun 7", "Canada vs Mexico", "Fri, Sep 7", "Mexico vs Canada"), shown(shows));
		assertEquals(asList(((CursorAdapter) shows.getListAdapter()).getCursor()), shadowOf(shows).getManagedCursors());
		click(shows.getListView(), 4); // the search box is list row 0
		Intent info = shadowOf(shows).getNextStartedActivity();
		assertEquals(Match_Info.class.getName(), info.getComponent().getClassName());
		assertEquals(305, info.getIntExtra("NID_REF", 0));
		assertEquals("PERFORMANCES", info.getStringExtra("NID_TYPE"));
	}

	/**
	 * Reads back which drawable resource the fourth column's image was created from, through its
	 * Robolectric shadow.
	 */
	private static int iconOf(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.checkin_row_col4)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The check-in panel counts as shown only when VISIBLE; INVISIBLE and GONE both read as
	 * hidden.
	 */
	private static boolean panelShown(Activity a) {
		return a.findViewById(R.id.checkin_button_layout).getVisibility() == View.VISIBLE;
	}

	@Test
	public void checkinMarksRowAndWritesCheckin() {
		// With the clock fixed at this instant, the check-in list holds a single match.
		Constants.TEST_START_DATE = "2041-07-04 22:00:00";
		BF_Checkin checkin = start(BF_Checkin.class);
		ListView list = checkin.getListView();
		assertEquals(asList("Jamaica vs Canada"), shown(checkin));
		View row = checkin.getListAdapter().getView(0, null, list);
		assertEquals(R.drawable.check_in_btn, iconOf(row));
		// The image's tag is 0 while the match is not checked in. After checking in, it becomes
		// the match's reference, 306.
		assertEquals(0, row.findViewById(R.id.checkin_row_col4).getTag());
		click(list, 0);
		assertTrue(panelShown(checkin));
		checkin.findViewById(R.id.btn_checkin_only).performClick();
		assertFalse(panelShown(checkin));
		// Checking in writes exactly one ACTS_CHECKIN row for the match, with STATE 0.
		assertEquals(1, Constants.mDBAdapter.getByTable("ACTS_CHECKIN", null, "NID=306 and STATE=0").getCount());
		row = checkin.getListAdapter().getView(0, null, list);
		assertEquals(R.drawable.checked_in_btn, iconOf(row));
		assertEquals(306, row.findViewById(R.id.checkin_row_col4).getTag());
		click(list, 0); // a row checked in opens no panel
		assertFalse(panelShown(checkin));
	}

	/** Starts the app signed in as Anna and lets Matches fetch her friends and their reminders. */
	private static void signedInWithFriends() {
		startApp();
		signIn();
		// Opening Matches starts the download of friend data, and the wait makes sure both tables
		// are filled before a test reads them.
		open(Matches.class, new Intent());
		waitFor(() -> loaded("FRIEND_INFO") && loaded("FRIEND_CALENDAR"));
	}

	@Test
	public void checkinAndShareWhenSignedInAndFriendsTab() {
		Constants.TEST_START_DATE = "2041-07-04 22:00:00";
		// Cleared so that the assert below sees only the dialog this test opens.
		Facebook.lastDialogAction = null;
		signedInWithFriends();
		BF_Checkin checkin = open(BF_Checkin.class, new Intent());
		click(checkin.getListView(), 0);
		checkin.findViewById(R.id.btn_checkin_and_share).performClick();
		assertEquals("stream.publish", Facebook.lastDialogAction);
		// The shared message ends with the match title after a space.
		assertTrue(Facebook.lastDialogParams.getString("message").endsWith(" Jamaica vs Canada"));
		assertEquals(1, Constants.mDBAdapter.getByTable("ACTS_CHECKIN", null, "NID=306").getCount());
		// Friend check-ins are loaded separately, so the test waits for that table before it
		// switches to the friends tab.
		waitFor(() -> loaded("FRIEND_CHECKINS"));
		((RadioGroup) checkin.findViewById(R.id.checkin_tabselect)).check(R.id.friends_list_button);
		assertEquals(View.VISIBLE, checkin.mFriendsList.getVisibility());
		// Each friend row shows a name and a match title, on two lines.
		assertEquals(asList("Ben Lake\nJamaica vs Canada", "Chloe Pine\nCanada vs United States",
				"Anna Maple\nJamaica vs Canada"), shown(checkin.mFriendsList.getAdapter(), checkin.mFriendsList));
	}

	@Test
	public void friendsAttendingAShowWhenSignedIn() {
		// This screen reads the lowercase extra nid_ref, unlike the NID_REF extra that the show
		// list sends.
		Intent show = new Intent().putExtra("nid_ref", 304);
		startApp();
		// signed out, it lists nothing
		assertNull(open(BF_Friends_Attending.class, show).getListAdapter());
		signedInWithFriends();
		// The same intent, opened again after signing in, now lists the one friend who is
		// attending.
		BF_Friends_Attending friends = open(BF_Friends_Attending.class, show);
		assertEquals(asList("Ben Lake"), shown(friends));
		View row = friends.getListAdapter().getView(0, null, friends.getListView());
		// The third column holds the title, a middle line with any content, and the venue, one per
		// line.
		assertTrue(((TextView) row.findViewById(R.id.checkin_row_col3)).getText().toString()
				.matches("Canada vs United States\n.+\nBMO Field"));
	}

	/**
	 * Builds one event with one pointer per (x, y) pair in xy, giving pointer ids 0, 1 and so on
	 * in order. An odd trailing value is dropped by the integer division.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = coords[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0);
	}

	/** the matrix that the map view draws its bitmap with */
	private static Matrix drawn(View map) {
		// A one-element array lets the anonymous Canvas hand the matrix back, because a captured
		// local must be effectively final.
		Matrix[] m = new Matrix[1];
		map.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap b, Matrix matrix, Paint p) {
				// Copied so later changes to the passed matrix cannot alter the result. If the
				// view never draws through this overload, null is returned.
				m[0] = new Matrix(matrix);
			}
		});
		return m[0];
	}

	@Test
	public void mapMovesAndZooms() {
		BF_Map screen = start(BF_Map.class);
		ZoomableImageView map = (ZoomableImageView) screen.findViewById(R.id.mapview);
		// Before any touch, the bitmap is drawn untransformed.
		assertTrue(drawn(map).isIdentity());
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 120));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 120));
		float[] v = new float[9];
		drawn(map).getValues(v);
		// A one-finger drag from (100, 100) to (130, 120) moves the map by (30, 20) without
		// scaling it.
		assertEquals(asList(1f, 30f, 20f), asList(v[Matrix.MSCALE_X], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
		// two fingers spread about (160, 230): the map grows by 4/3 about that point
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 80, 150));
		// The second finger goes down at index 1, shifted into the action's pointer-index bits.
		// The midpoint of the two fingers is (160, 230).
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				80, 150, 240, 310));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 110, 280, 350));
		// Each move spreads both fingers by 40 on each axis around the same midpoint, so the gap
		// on each axis goes 160, 240, 320. The asserted 4/3 is 320/240, the growth between the two
		// moves.
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 70, 320, 390));
		Matrix m = drawn(map);
		m.getValues(v);
		assertEquals(4 / 3f, v[Matrix.MSCALE_X], 0.01);
		float[] p = { 130, 210 }; // the map point under (160, 230) before
		m.mapPoints(p);
		// Under the earlier (30, 20) translation, screen point (160, 230) showed map point (130,
		// 210). Zooming about the midpoint keeps that map point under it, to within half a pixel.
		assertEquals(160, p[0], 0.5);
		assertEquals(230, p[1], 0.5);
	}
}

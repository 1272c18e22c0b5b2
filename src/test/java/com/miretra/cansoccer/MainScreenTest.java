package com.miretra.cansoccer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.api.Constants;
import com.miretra.api.ImageHelper;

import java.net.URLDecoder;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The main screen's links and tickets panel, and the rotating banners. */
public class MainScreenTest extends AppTest {

	/** Each button opens its screen, or the web view on its page. */
	@Test
	public void buttonsOpenTheirScreens() {
		SoccerCanada main = startApp().get();
		Object[][] screens = {{R.id.matches_button, Matches.class}, {R.id.teams_button, Teams.class},
				{R.id.news_button, News.class}, {R.id.option_more_layout, More.class}};
		for (Object[] s : screens) assertOpens((Class<?>) s[1], click(main, (Integer) s[0]));
		Object[][] pages = {
				{R.id.twitter_button, "@CanadaSoccerEN", "https://twitter.com/#!/CanadaSoccerEN"},
				{R.id.facebook_button, "Facebook", "http://m.facebook.com/canadasoccer"},
				{R.id.videos_button, "Videos", "http://www.youtube.com/user/CanadaSoccerTV"},
				{R.id.photos_button, "Photos", "http://photos.soccer.example/"}};
		for (Object[] p : pages) assertWeb(click(main, (Integer) p[0]), (String) p[1], (String) p[2]);
	}

	/** Tickets slides up the panel; call, buy online and cancel each close it; Back closes it first. */
	@Test
	public void ticketsPanel() {
		SoccerCanada main = startApp().get();
		View panel = main.findViewById(R.id.tickets_layout);
		assertEquals(View.GONE, panel.getVisibility());
		assertNull(click(main, R.id.tickets_button));
		assertEquals(View.VISIBLE, panel.getVisibility());
		Intent call = click(main, R.id.bf_tickets_call_box_btn);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:15555550100", call.getDataString());
		assertEquals(View.GONE, panel.getVisibility());
		click(main, R.id.tickets_button);
		assertWeb(click(main, R.id.bf_tickets_buy_online_btn), "Buy Tickets",
				"http://www.ticketmaster.ca/Canadian-Soccer-Association-tickets/artist/1486690");
		assertEquals(View.GONE, panel.getVisibility());
		click(main, R.id.tickets_button);
		assertNull(click(main, R.id.bf_tickets_cancel_btn));
		assertEquals(View.GONE, panel.getVisibility());
		// Back (onKeyDown) closes an open panel and stays; pressed again it leaves the screen
		click(main, R.id.tickets_button);
		pressBack(main);
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	/** The two banners take turns every 5 s at the foot of the screen until it stops. */
	@Test
	public void bannersRotateUntilStopped() throws Exception {
		ActivityController<SoccerCanada> c = startApp();
		ImageView banner = (ImageView) ((ViewGroup) c.get().findViewById(R.id.lower_banner_layout)).getChildAt(0);
		Bitmap first = ImageHelper.getThumbnailBitmap(Constants.Banners.get(0).getUrl(), 0);
		Bitmap second = ImageHelper.getThumbnailBitmap(Constants.Banners.get(1).getUrl(), 0);
		assertFalse(first.sameAs(second));
		waitFor(() -> shows(banner, first));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> shows(banner, second));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> shows(banner, first));
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(banner, first));
	}

	static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static boolean shows(ImageView v, Bitmap b) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(b);
	}

	/** Clicks a view and returns the intent it started, or null. */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Clicks a list row and returns the intent it started, or null. */
	static Intent clickRow(Activity a, ListView l, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(l).performItemClick(position);
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The HTML a web view was given by loadData (which takes it URL-encoded). */
	static String page(Activity a, int id) throws Exception {
		return URLDecoder.decode(shadowOf((WebView) a.findViewById(id)).getLastLoadData().data, "utf-8");
	}

	/** The intent Matches and Team_Info build for a match row. */
	static Intent match(int performance, String title) {
		return new Intent(Constants.APP_CONTEXT, Match_Info.class).putExtra("NID_REF", performance)
				.putExtra("NID_TYPE", "PERFORMANCES").putExtra("NID_VAL", title);
	}

	static void assertOpens(Class<?> screen, Intent i) {
		assertEquals(screen.getName(), i.getComponent().getClassName());
	}

	static void assertMatch(int performance, String title, Intent i) {
		assertOpens(Match_Info.class, i);
		assertEquals(performance, i.getIntExtra("NID_REF", 0));
		assertEquals("PERFORMANCES", i.getStringExtra("NID_TYPE"));
		assertEquals(title, i.getStringExtra("NID_VAL"));
	}

	static void assertWeb(Intent i, String title, String url) {
		assertOpens(WebViewActivity.class, i);
		assertEquals("LINK", i.getStringExtra("TYPE"));
		assertEquals(title, i.getStringExtra("TITLE"));
		assertEquals(url, i.getStringExtra("URL"));
	}
}

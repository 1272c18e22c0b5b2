package com.miretra.cansoccer;

import static com.miretra.cansoccer.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.miretra.api.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The More rows, and the web view they open. */
public class MoreTest extends AppTest {

	/** About shows the HTML from strings (PAGE); Visit site loads the site (LINK) without banners; Twitter shares. */
	@Test
	public void rowsOpenTheirPages() throws Exception {
		startApp();
		More more = open(More.class, new Intent());
		ListView list = more.getListView();
		assertEquals("More", text(more, R.id.title));
		Intent about = clickRow(more, list, 0);
		assertOpens(WebViewActivity.class, about);
		assertEquals("PAGE", about.getStringExtra("TYPE"));
		WebViewActivity page = open(WebViewActivity.class, about);
		assertEquals("About", text(page, R.id.title));
		assertTrue(page(page, R.id.web_view).contains("<body>" + more.getString(R.string.about_text_1)
				+ more.getString(R.string.about_text_2) + "</body>"));
		assertEquals(1, banners(page));

		Intent visit = clickRow(more, list, 1);
		assertWeb(visit, "", "http://www.soccer.example/?lang=en");
		WebViewActivity site = open(WebViewActivity.class, visit);
		assertEquals("http://www.soccer.example/?lang=en", loaded(site));
		assertEquals(0, banners(site));
		// a mobile Twitter page loads without its hashbang
		assertEquals("http://mobile.twitter.com/CanadaSoccerEN", loaded(open(WebViewActivity.class,
				new Intent().putExtra("TYPE", "LINK").putExtra("URL", "http://mobile.twitter.com/#!/CanadaSoccerEN"))));

		assertWeb(clickRow(more, list, 3), "Tweet", "http://twitter.com/share?text=Follow+%40CanadaSoccerEN+for+match+news."
				+ "+Get+the+mobile+app%3A+&url=http%3A%2F%2Fm.soccer.example&lang=EN");
	}

	/** Share on Facebook: signed out it is not posted; with a session it signs in and posts the site to the feed. */
	@Test
	public void facebookRowPostsWhenSignedIn() {
		startApp();
		Facebook.lastDialogAction = null;
		More more = open(More.class, new Intent());
		assertNull(clickRow(more, more.getListView(), 2));
		assertEquals("Not posted to Facebook", ShadowToast.getTextOfLatestToast());
		assertNull(Facebook.lastDialogAction);
		// with a session held, it signs in (stores the session) and posts
		Constants.FACEBOOK.signIn("tok-anna", 0, "100001", "Anna Maple", null);
		clickRow(more, more.getListView(), 2);
		assertEquals("tok-anna", SessionStore.getFacebookToken(more));
		assertTrue(ShadowToast.showedToast("Signed in to Facebook"));
		assertEquals("Posted to Facebook", ShadowToast.getTextOfLatestToast());
		assertEquals("feed", Facebook.lastDialogAction);
		assertEquals("http://www.soccer.example/?lang=en", Facebook.lastDialogParams.getString("link"));
		assertEquals("Follow @CanadaSoccerEN for match news. Get the mobile app: http://m.soccer.example",
				Facebook.lastDialogParams.getString("description"));
	}

	static String loaded(WebViewActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	static int banners(WebViewActivity a) {
		return ((ViewGroup) a.findViewById(R.id.lower_banner_layout)).getChildCount();
	}
}

package com.miretra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.miretra.api.TwitterSearch.Tweet;
import com.miretra.api.TwitterSearch.TwitterListAdapter;
import com.miretra.cansoccer.AppTest;
import com.miretra.cansoccer.R;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A caller runs a search and gets a list adapter of tweets through TwitterSearchCallback. */
public class TwitterSearchTest extends AppTest {

	/** Runs the search as a caller does and returns the adapter that dataAvailable announces. */
	private static TwitterListAdapter search(String query) {
		boolean[] called = { false };
		TwitterSearch search = new TwitterSearch(RuntimeEnvironment.getApplication(), () -> called[0] = true);
		search.runSearch(query);
		waitFor(() -> called[0]);
		return search.getAdapter();
	}

	private static String userLine(TwitterListAdapter a, int i) {
		View row = a.getView(i, null, null);
		return ((TextView) row.findViewById(R.id.user)).getText().toString();
	}

	@Test
	public void matchingTweetsNewestFirst() {
		TwitterListAdapter a = search("%23CanMNT");
		assertEquals(3, a.getCount());
		Tweet t = a.getItem(0);
		assertEquals("canadasoccer", t.user);
		assertEquals("Full time: Canada 3 - 0 Jamaica. What a night at BMO Field! #CanMNT", t.tweet);
		assertEquals(new Date(1339203900000L), t.date_tweeted);
		assertNotNull(t.user_img);
		assertEquals("http://twitter.com/canadasoccer/status/212300000000000001", a.getLink(0));
		assertEquals(212300000000000001L, a.getTweetId(0));
		assertEquals("pitchside_pat", a.getUser(1));
		assertEquals("Kick-off in 40 minutes & the stands are already full #CanMNT", a.getItem(1).tweet);
		View row = a.getView(0, null, null);
		assertEquals(t.tweet, ((TextView) row.findViewById(R.id.tweet_text)).getText().toString());
		assertNotNull(((TextView) row.findViewById(R.id.tweet_text)).getCompoundDrawables()[0]);
		assertEquals("canadasoccer - " + t.date_tweeted.toLocaleString(), userLine(a, 0));
		// the tweet without a date comes last and shows its user alone
		assertNull(a.getItem(2).date_tweeted);
		assertEquals("canadasoccer", userLine(a, 2));
		// an avatar address that is no URI leaves its tweet without avatar, and parsing goes on
		a = search("tickets");
		assertEquals("Tickets for Canada vs Jamaica sold out in an hour", a.getItem(0).tweet);
		assertNull(a.getItem(0).user_img);
		assertNotNull(a.getItem(1).user_img);
	}

	@Test
	public void noMatchGivesEmptyAdapter() {
		assertEquals(0, search("nothing-like-this").getCount());
	}

	@Test
	public void serverDownStillCallsBackWithEmptyList() throws Exception {
		server.stop();
		server.useAsProxy(); // the proxy now points at a closed port
		try {
			assertEquals(0, search("%23CanMNT").getCount());
		} finally {
			server = StubServer.start();
			server.useAsProxy();
		}
	}
}

/*
 * Loads the news feed through the stub server that the tests use as proxy, then checks the rows
 * the News list shows and the article link a row opens. Another test stops the server and shows
 * that an unreachable feed leaves an empty list. A third test parses the same feed with every
 * ParserType and requires equal items from each.
 */
package com.miretra.cansoccer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.rss.FeedParserFactory;
import com.miretra.rss.Message;
import com.miretra.rss.ParserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubserver.StubServer;

/** The news feed as a list; a row opens the article. */
public class NewsTest extends AppTest {
	/**
	 * The feed address handed to the parsers directly; the requests reach the stub server through
	 * the proxy.
	 */
	private static final String FEED = "http://news.example/rss/news.xml";

	private static News openNews() {
		News news = open(News.class, new Intent());
		// The adapter is set only once the feed has been read, so this waits for it before any
		// rows are read.
		waitFor(() -> news.getListAdapter() != null);
		return news;
	}

	@Test
	public void listsFeedItemsAndTapOpensArticle() {
		startApp();
		News news = openNews();
		ListView list = news.getListView();
		ListAdapter a = news.getListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			rows.add(((TextView) v.findViewById(R.id.news_cell1)).getText() + " | "
					+ ((TextView) v.findViewById(R.id.news_cell2)).getText());
		}
		assertEquals(Arrays.asList(
				"Canada beats Jamaica 3 - 0 in Toronto | Sat, 09 Jun 2012 01:30:00 +0000",
				"Squad named for June qualifiers | Tue, 29 May 2012 15:00:00 +0000",
				"Tickets on sale for Canada vs United States | Mon, 14 May 2012 13:00:00 +0000"), rows);
		// A null view is enough here; position 1 opens the second feed item's link.
		list.performItemClick(null, 1, 1);
		Intent article = shadowOf(news).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("LINK", article.getStringExtra("TYPE"));
		assertEquals("http://news.example/articles/june-squad.html", article.getStringExtra("URL"));
	}

	@Test
	public void unreachableFeedOpensEmpty() throws Exception {
		startApp();
		server.stop();
		server.useAsProxy(); // the proxy now points at a closed port
		try {
			assertEquals(0, openNews().getListAdapter().getCount());
		} finally {
			// The field gets a fresh running server so that the base class and later tests do not
			// use the stopped one.
			server = StubServer.start();
			server.useAsProxy();
		}
	}

	@Test
	public void everyParserReadsTheSameItems() {
		List<String> expected = null;
		for (ParserType type : ParserType.values()) {
			List<String> items = new ArrayList<>();
			for (Message m : FeedParserFactory.getParser(type, FEED).parse()) {
				items.add(m.getTitle() + "|" + m.getLink() + "|" + m.getDescription() + "|" + m.getDate());
			}
			// The first parser's items become the reference, and they are checked once against the
			// known feed.
			if (expected == null) {
				expected = items;
				assertEquals(3, items.size());
				assertEquals("Canada beats Jamaica 3 - 0 in Toronto|http://news.example/articles/canada-jamaica.html"
						+ "|Three goals in the second half sealed the win at BMO Field.|Sat, 09 Jun 2012 01:30:00 +0000",
						items.get(0));
			}
			// The parser type is passed as the message, so a failure shows which parser disagreed.
			assertEquals(type.toString(), expected, items);
		}
	}
}

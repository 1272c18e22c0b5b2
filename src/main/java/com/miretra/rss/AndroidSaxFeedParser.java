/*
 * Builds an android.sax listener tree for rss/channel/item, with a text listener on each item
 * child named in FIELDS, then lets BaseFeedParser.parse drive its handler over the feed.
 */
package com.miretra.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import java.util.ArrayList;
import java.util.List;

/** Reads the feed with android.sax: listeners on rss/channel/item and its child elements. */
public class AndroidSaxFeedParser extends BaseFeedParser {

	public AndroidSaxFeedParser(String feedUrl) {
		super(feedUrl);
	}

	public List<Message> parse() {
		final List<Message> messages = new ArrayList<Message>();
		// A one-slot array lets the anonymous listeners replace the Message in progress, which a
		// plain local variable could not be.
		final Message[] current = { new Message() };
		RootElement root = new RootElement("rss");
		Element item = root.getChild(CHANNEL).getChild(ITEM);
		item.setEndElementListener(new EndElementListener() {
			public void end() {
				// Each item end files the filled Message and starts an empty one for the next
				// item.
				messages.add(current[0]);
				current[0] = new Message();
			}
		});
		for (final String name : FIELDS) {
			item.getChild(name).setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					setField(current[0], name, body);
				}
			});
		}
		try {
			parse(root.getContentHandler());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Checked parse errors are wrapped so parse throws only RuntimeException, as
			// FeedParser states.
			throw new RuntimeException(e);
		}
		return messages;
	}
}

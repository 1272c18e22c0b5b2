/*
 * Pulls events straight from the stream: an item start opens a Message, a FIELDS tag inside an
 * item reads its text, and the item end files the Message.
 */
package com.miretra.rss;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/** Reads the feed by pulling events from android.util.Xml's XmlPullParser. */
public class XmlPullFeedParser extends BaseFeedParser {

	public XmlPullFeedParser(String feedUrl) {
		super(feedUrl);
	}

	public List<Message> parse() {
		List<Message> messages = new ArrayList<Message>();
		try (InputStream in = getInputStream()) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			Message current = null;
			// getEventType gives START_DOCUMENT, the state before the first tag.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (ITEM.equals(name)) {
						current = new Message();
					} else if (current != null && Arrays.asList(FIELDS).contains(name)) {
						// nextText moves to the field's end tag, so the loop's next call continues
						// after it; a field holding child elements makes it throw, and that error
						// ends up wrapped as RuntimeException.
						setField(current, name, parser.nextText());
					}
				} else if (event == XmlPullParser.END_TAG && ITEM.equals(parser.getName()) && current != null) {
					messages.add(current);
					current = null;
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return messages;
	}
}

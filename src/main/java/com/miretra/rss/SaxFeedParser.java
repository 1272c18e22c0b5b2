/*
 * Runs the feed through an RssHandler that keeps the Message of the open item and the text of the
 * current element, then returns the handler's list.
 */
package com.miretra.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Reads the feed with a SAX handler that gathers each item's fields. */
public class SaxFeedParser extends BaseFeedParser {

	public SaxFeedParser(String feedUrl) {
		super(feedUrl);
	}

	public List<Message> parse() {
		RssHandler handler = new RssHandler();
		try {
			parse(handler);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return handler.messages;
	}

	private static class RssHandler extends DefaultHandler {
		final List<Message> messages = new ArrayList<Message>();
		private Message current;
		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Matching is on qName; with namespaces processed, an unprefixed item tag has qName
			// item.
			if (ITEM.equals(qName)) {
				current = new Message();
			}
			// Clearing the text at every start tag keeps an element's text from mixing with text
			// read before it.
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Ends outside an item, such as the channel's own title, are dropped because current
			// is null there.
			if (current == null) {
				return;
			}
			if (ITEM.equals(qName)) {
				messages.add(current);
				current = null;
			} else {
				// Any other end inside an item goes to setField, which ignores names that aren't
				// in FIELDS.
				setField(current, qName, text.toString());
			}
		}
	}
}

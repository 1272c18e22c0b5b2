package com.miretra.rss;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What the RSS 2.0 parsers share: the feed URL, opening it, feeding a SAX handler, and the names
 * of the elements read.
 */
public abstract class BaseFeedParser implements FeedParser {

	static final String CHANNEL = "channel";
	static final String ITEM = "item";
	static final String TITLE = "title";
	static final String LINK = "link";
	static final String DESCRIPTION = "description";
	static final String PUB_DATE = "pubDate";
	/** the item's child elements that a Message holds */
	static final String[] FIELDS = { TITLE, LINK, DESCRIPTION, PUB_DATE };

	private final URL feedUrl;

	protected BaseFeedParser(String feedUrl) {
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected InputStream getInputStream() {
		try {
			return feedUrl.openConnection().getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the feed and hands its SAX events to handler. The events come from android.util.Xml's
	 * pull parser: the SAX parsers Android offers (javax.xml.parsers, Xml.parse) run on native
	 * Expat code, which is missing under Robolectric.
	 */
	protected void parse(ContentHandler handler) throws IOException, XmlPullParserException, SAXException {
		try (InputStream in = getInputStream()) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			handler.startDocument();
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					AttributesImpl attributes = new AttributesImpl();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						attributes.addAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i),
								qName(parser.getAttributePrefix(i), parser.getAttributeName(i)), "CDATA", parser.getAttributeValue(i));
					}
					handler.startElement(parser.getNamespace(), parser.getName(), qName(parser.getPrefix(), parser.getName()), attributes);
				} else if (event == XmlPullParser.END_TAG) {
					handler.endElement(parser.getNamespace(), parser.getName(), qName(parser.getPrefix(), parser.getName()));
				} else if (event == XmlPullParser.TEXT) {
					char[] text = parser.getText().toCharArray();
					handler.characters(text, 0, text.length);
				}
			}
			handler.endDocument();
		}
	}

	private static String qName(String prefix, String name) {
		return prefix == null ? name : prefix + ":" + name;
	}

	/** Sets the item field that the element name stands for; other elements are ignored. */
	static void setField(Message message, String name, String text) {
		if (TITLE.equals(name)) {
			message.setTitle(text);
		} else if (LINK.equals(name)) {
			message.setLink(text);
		} else if (DESCRIPTION.equals(name)) {
			message.setDescription(text);
		} else if (PUB_DATE.equals(name)) {
			message.setDate(text);
		}
	}
}

/*
 * Builds RSS feed parsers by type; the no-argument form picks the Android SAX parser for the
 * default feed URL.
 */
package com.miretra.rss;

import com.miretra.api.Constants;

public abstract class FeedParserFactory {
	
	public static FeedParser getParser() {
		return getParser(ParserType.ANDROID_SAX, Constants.RSS_FEED_URL);
	}

	public static FeedParser getParser(ParserType type, String feedUrl) {
    switch (type) {
      case SAX:
        return new SaxFeedParser(feedUrl);
      case DOM:
        return new DomFeedParser(feedUrl);
      case ANDROID_SAX:
        return new AndroidSaxFeedParser(feedUrl);
      case XML_PULL:
        return new XmlPullFeedParser(feedUrl);
      }
    // Reached only for a type not matched above, which yields null.
    return null;
  }
}

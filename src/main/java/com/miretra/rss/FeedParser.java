package com.miretra.rss;

import java.util.List;

public interface FeedParser {
	/** Reads the feed's items; a feed that can't be read or parsed throws RuntimeException. */
	List<Message> parse();
}

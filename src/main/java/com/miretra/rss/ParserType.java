/*
 * Names four ways of parsing the feed.
 */
package com.miretra.rss;

public enum ParserType {
	SAX, DOM, ANDROID_SAX, XML_PULL
}

/*
 * Loads the whole feed into a DOM document, then builds one Message per item element from that
 * element's children.
 */
package com.miretra.rss;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads the whole feed into a DOM document, then walks its item elements. */
public class DomFeedParser extends BaseFeedParser {

	public DomFeedParser(String feedUrl) {
		super(feedUrl);
	}

	public List<Message> parse() {
		Document doc;
		try (InputStream in = getInputStream()) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		List<Message> messages = new ArrayList<Message>();
		// getElementsByTagName finds item elements at any depth, in document order, not only those
		// under channel.
		NodeList items = doc.getElementsByTagName(ITEM);
		for (int i = 0; i < items.getLength(); i++) {
			Message message = new Message();
			NodeList fields = items.item(i).getChildNodes();
			for (int j = 0; j < fields.getLength(); j++) {
				Node field = fields.item(j);
				// Only element children count, so the whitespace text nodes between fields are
				// skipped; setField ignores names outside FIELDS.
				if (field.getNodeType() == Node.ELEMENT_NODE) {
					// getTextContent joins the text of all descendants of the field.
					setField(message, field.getNodeName(), field.getTextContent());
				}
			}
			messages.add(message);
		}
		return messages;
	}
}

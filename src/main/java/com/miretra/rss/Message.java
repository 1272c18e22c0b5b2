package com.miretra.rss;

/**
 * One feed item (title, link, description, publication date as the feed gives it); More also
 * uses it as a plain titled row.
 */
public class Message {
	private String title;
	private String link;
	private String description;
	private String date;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title.trim();
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link.trim();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description.trim();
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date.trim();
	}
}

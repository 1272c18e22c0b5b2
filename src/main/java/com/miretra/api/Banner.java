package com.miretra.api;

import android.content.Intent;

/**
 * One banner of the rotation in Constants.Banners: its image URL, how many seconds it stays up and
 * the Intent that a tap on it starts (null: a tap does nothing).
 */
public class Banner {
	private int id;
	private Intent action;
	private String url;
	private int duration;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Intent getAction() {
		return action;
	}

	public void setAction(Intent action) {
		this.action = action;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** seconds */
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}

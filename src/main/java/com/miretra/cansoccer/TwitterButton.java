package com.miretra.cansoccer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button beside FacebookButton that holds the text and link of a tweet; the screen that
 * holds it sets its click listener, which shares them.
 */
public class TwitterButton extends ImageView {

	private String message = "";
	private String url = "";

	public TwitterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.twitter_icon_post);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String newMessage) {
		message = newMessage;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String newUrl) {
		url = newUrl;
	}
}

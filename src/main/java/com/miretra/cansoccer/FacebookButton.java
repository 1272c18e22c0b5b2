/*
 * An image button that, when tapped, publishes a feed post built from the caption, link, name,
 * description, properties and picture values set on it. On each click it takes the shared Facebook
 * instance from Constants. It then either restores a saved session or starts authorization asking
 * for publish_stream, and then opens the feed dialog with those values. The outcomes of
 * authorization and posting are reported with short toasts, and authorization errors are also
 * logged through FQUtils.
 */
package com.miretra.cansoccer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class FacebookButton extends ImageView {

	private static String FACEBOOK_CLICK = "Facebook button clicked";
	
	/**
	 * Each post field starts empty, so any field whose setter is never called is sent to the feed
	 * dialog as an empty string.
	 */
	private String caption = "";
	private String description = "";
	private String link = "";
	private String name = "";
	private String properties = "";
	private String picture = "";
	
	private GoogleAnalyticsTracker tracker = null;
	
	private Context mContext;
	
	public FacebookButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		setImageResource(R.drawable.facebook_post_icon);
		
    	setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {
				final Facebook facebook = Constants.FACEBOOK;
		        // The button's context is cast to Activity because authorize needs one; the
		        // button must sit in an Activity's layout, or this cast throws.
		        final Activity currentContext = (Activity) v.getContext();
		        
				AsyncFacebookRunner facebookAsyncRunner = new AsyncFacebookRunner(facebook);
				// Ask for authorization when no stored session can be restored
				if (!SessionStore.restore(facebook, getContext())) {
					// Only the publish_stream permission is requested, and the feed dialog below
					// is opened in the same click without waiting for this listener to be called.
					facebook.authorize(currentContext, new String[] {"publish_stream"},
					new Facebook.DialogListener() {
						public void onCancel() {}

						public void onComplete(Bundle values) {
							// On success the session is persisted with the application context so
							// the restore check above can succeed on later clicks, and the stored
							// local version is set to 1.
							if (SessionStore.save(facebook, Constants.APP_CONTEXT)) {
								SessionStore.setLocalVersion(Constants.APP_CONTEXT, 1);
								Toast.makeText(Constants.APP_CONTEXT, R.string.facebook_authorized, Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(Constants.APP_CONTEXT, "Write error", Toast.LENGTH_SHORT).show();
							}
		                    
						}

						public void onFacebookError(FacebookError error) {
							Toast.makeText(Constants.APP_CONTEXT, "Facebook error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
							FQUtils.logEvent(Log.ERROR, "SettingsActivity", "onCreate", "FacebookError: " + error.getMessage());
						}

						public void onError(DialogError e) {}
					});
				}
				
				// The parameters are read from the fields at click time, so setter calls made
				// after construction still apply to the next post.
				Bundle params = new Bundle();
			    params.putString("name", name);
			    params.putString("link", link);
			    params.putString("caption", caption);
			    params.putString("description", description);
			    params.putString("picture", picture);
			    params.putString("properties", properties);
			    
			    
			    // An error of either kind shows facebook_not_posted, completion shows
			    // facebook_posted, and a cancel shows nothing.
			    facebook.dialog(getContext(), "feed", params, new Facebook.DialogListener() {

			        public void onFacebookError(FacebookError e) {
			        	Toast.makeText(getContext(), R.string.facebook_not_posted, Toast.LENGTH_SHORT).show();
			        }

			        public void onError(DialogError e) {
						Toast.makeText(getContext(), R.string.facebook_not_posted, Toast.LENGTH_SHORT).show();			        }

			        public void onComplete(Bundle values) {
			            Toast.makeText(getContext(), R.string.facebook_posted, Toast.LENGTH_SHORT).show();
			        }

			        public void onCancel() {}
			    });
			}
    		
    	});
    	
    }

	public void setCaption(String newCaption) {
		caption = newCaption;
	}
	
	public void setLink(String newLink) {
		link = newLink;
	}

	public void setName(String newName) {
		name = newName;
	}

	public void setDescription(String newDescription) {
		description = newDescription;
	}
	
	public void setProperties(String newProperties) {
		properties = newProperties;
	}

	public void setPicture(String newPicture) {
		picture = newPicture;
	}

	public void setGoogleAnalyticsTracker(GoogleAnalyticsTracker newTracker) {
		tracker  = newTracker;
	}
    
}

/*
 * Shows a fixed four-row menu (about, site, Facebook, Twitter) with a banner at the bottom of the
 * screen. onCreate builds the rows as Message objects and gives them to the inner adapter, which
 * writes each title into the row's text cell. onListItemClick acts on the row position, so the
 * order rows are added in must match the switch cases. Three rows open WebViewActivity with extras
 * that choose page or link mode. The Facebook row restores or requests a session on the shared
 * Facebook object, then opens a feed dialog.
 */
package com.miretra.cansoccer;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.FQUtils;
import com.miretra.api.UpdateCallback;
import com.miretra.rss.Message;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class More extends ListActivity implements UpdateCallback{
	private BannerImageView bannerView;
	/**
	 * Rows in display order; each index is the position that onListItemClick switches on.
	 */
	private ArrayList<Message> moreList;
	private DBAdapter mDB = Constants.mDBAdapter;
	
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_layout);
        
        TextView title = (TextView) findViewById(R.id.title);
        ImageView titleIcon = (ImageView) findViewById(R.id.title_icon);
        title.setText(R.string.options_menu_more);
        titleIcon.setVisibility(View.GONE);
        
		// Only the title of each Message is set, and the adapter reads nothing else from it.
		moreList = new ArrayList<Message>();
		
		//About
		Message about = new Message();
		about.setTitle(getString(R.string.more_about));
		moreList.add(about);
		
		//Visit Site
		Message visit = new Message();
		visit.setTitle(getString(R.string.more_visit));
		moreList.add(visit);
		
		//Facebook
		Message facebook = new Message();
		facebook.setTitle(getString(R.string.more_facebook));
		moreList.add(facebook);
		
		//Twitter
		Message twitter = new Message();
		twitter.setTitle(getString(R.string.more_twitter));
		moreList.add(twitter);
		
		// The adapter inflates each row from more_list_row and fills it from this same list
		// instance.
		MoreAdapter moreAdapter = new MoreAdapter(this, R.layout.more_list_row, moreList);
		setListAdapter(moreAdapter);
    	
    	// banner view at the bottom of the screen
    	bannerView = new BannerImageView(this);
    	// The layout must contain lower_banner_layout; the banner is created here so onStart and
    	// onStop can use it.
    	FrameLayout lowerBannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
    	lowerBannerLayout.addView(bannerView);
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
		Message item = moreList.get(position);
    	Intent intent;
		// Cases 0 to 3 follow the add order in onCreate; any other position does nothing.
		switch (position){
			case 0:
				// open about page
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("TITLE", getString(R.string.more_about));
				intent.putExtra("TYPE", "PAGE");
				
				// The about HTML is two string resources joined end to end; the second one is also
				// logged at warn level.
				String aboutWebViewText = getString(R.string.about_text_1)+getString(R.string.about_text_2);
				intent.putExtra("HTML",aboutWebViewText);
				FQUtils.logEvent(Log.WARN,"More","onListItemClick","about_text_2"+getString(R.string.about_text_2));

				// The PAGE row carries its content in HTML and leaves URL empty, while the LINK
				// rows do the reverse.
				intent.putExtra("BG_COLOR", "#ffffff");
				intent.putExtra("URL", "");
				startActivity(intent);
				break;
			case 1:
				// opens the site in the webview
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("TITLE", "");
				intent.putExtra("TYPE", "LINK");
				intent.putExtra("HTML", "");
				// The language preference is lowercased and appended directly, so a preference of
				// "EN" gives site_url followed by "en".
				intent.putExtra("URL", getString(R.string.site_url)+Constants.LANG_PREF.toLowerCase());
				intent.putExtra("NO_BANNERS", "true"); // this keeps banners from showing up on the opened pages
				startActivity(intent);
				break;
			case 2:
				// shared Facebook object
				Facebook facebook = Constants.FACEBOOK;

				// The Facebook calls need an Activity, taken from the clicked row's context; the
				// cast fails if that context is not an Activity.
				Activity mainActivity = (Activity) v.getContext();

				// Restore the saved session; if that fails, authorize the
				// facebook object from the current activity using the
				// "publish_stream" permission
				if (!SessionStore.restore(facebook, Constants.APP_CONTEXT)) {
					String[] permissions = new String[] { "publish_stream" };
					facebook.authorize(mainActivity, permissions,
							new Facebook.DialogListener() {

								// Callback invoked when the authorization
								// dialog finishes successfully. Calling
								// SessionStore.save() will persist the
								// access token
								@Override
								public void onComplete(Bundle values) {
									// The local version is set to 1 and the confirmation toast
									// shown only when the token was saved; a failed save shows
									// "Write error" instead.
									if (SessionStore.save(facebook,
											Constants.APP_CONTEXT)) {
										SessionStore.setLocalVersion(
												Constants.APP_CONTEXT, 1);
										Toast toast = Toast
												.makeText(
														Constants.APP_CONTEXT,
														R.string.facebook_authorized,
														Toast.LENGTH_SHORT);
										toast.show();
									} else
										Toast.makeText(Constants.APP_CONTEXT,
												"Write error",
												Toast.LENGTH_SHORT).show();
								}

								// Callback invoked when the user cancels the
								// dialog
								@Override
								public void onCancel() {
								}

								// Callback invoked when a DialogError occurs
								// during authorization
								@Override
								public void onError(DialogError error) {
									FQUtils.logEvent(Log.ERROR,"SettingsActivity", "onCreate","FacebookError: " + error.getMessage());
								}

								// Callback invoked when a FacebookError
								// occurs during authorization
								@Override
								public void onFacebookError(FacebookError error) {
									Toast.makeText(
											Constants.APP_CONTEXT,
											"Facebook error: "
													+ error.getMessage(),
											Toast.LENGTH_SHORT).show();
									FQUtils.logEvent(Log.ERROR,"SettingsActivity", "onCreate","FacebookError: " + error.getMessage());
								}

							});
				}
				// The post text reuses the Twitter message with every "LANG" placeholder replaced
				// by the language preference, then appends a space, the get_mobile_app text and
				// the mobile site URL.
				String fbMsg = getString(R.string.twitter_more_msg);
				fbMsg = fbMsg.replace("LANG", Constants.LANG_PREF); 

				fbMsg+=" "+getString(R.string.get_mobile_app)+getString(R.string.site_mobile_url);
				Bundle params = new Bundle();
				params.putString("name", "");
				// The link is the same lowercased language URL that row 1 opens.
				params.putString("link", getString(R.string.site_url)+Constants.LANG_PREF.toLowerCase());
				params.putString("caption", "");
				params.putString("description", fbMsg);
				// The feed dialog is requested in the same click whether the session was restored
				// or authorization was only started; nothing here waits for the authorization
				// callback.
				facebook.dialog(mainActivity, "feed", params,
					new Facebook.DialogListener() {
						public void onComplete(Bundle values) {
							Toast.makeText(Constants.APP_CONTEXT,
									R.string.facebook_posted,
									Toast.LENGTH_SHORT).show();
						}
						public void onFacebookError(FacebookError e) {
							// report error
							Toast.makeText(Constants.APP_CONTEXT,	R.string.facebook_not_posted,Toast.LENGTH_SHORT).show();
						}
						public void onError(DialogError e) {
							// report error
							Toast.makeText(Constants.APP_CONTEXT,	R.string.facebook_not_posted,Toast.LENGTH_SHORT).show();
						}
						public void onCancel() {
							// user cancelled
						}
					});
				break;
			case 3:
			    // opens the Twitter share page in the webview
				String message = getString(R.string.twitter_more_msg);
				// Built as in the Facebook case, but the mobile site URL goes into the separate
				// url parameter rather than into the text.
				message = message.replace("LANG", Constants.LANG_PREF); 
				message+=" "+getString(R.string.get_mobile_app);
				
				// put the arguments in first, THEN encode it
				String url = "http://twitter.com/share?text="+URLEncoder.encode(message)
					+ "&url="+URLEncoder.encode(getString(R.string.site_mobile_url))
					+ "&lang="+Constants.LANG_PREF;
				
				// In the share URL, text and url are URL-encoded, while lang is added as is, in
				// the preference's own case.
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("TITLE", Constants.APP_CONTEXT.getString(R.string.tweet_title));
				intent.putExtra("TYPE", "LINK");
				intent.putExtra("HTML", "");
				intent.putExtra("URL", url);
				startActivity(intent);
				break;
		}
    }

	public void onResume(){
		super.onResume();
	}

	public void onStart(){
		super.onStart();
		// Paired with stopBanners in onStop, so the banner runs only between start and stop of
		// this activity.
		bannerView.startBanners();
	}

	public void onStop(){
		super.onStop();
		bannerView.stopBanners();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down action of the search key is handled: it moves the list selection to
		// the first row and consumes the event.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				getListView().setSelection(0);
				return true;
			}
		}
		// Every other key, and any other action, goes to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The UpdateCallback hook does nothing on this screen.
	 */
	public void doUpdate(String action, boolean mustExecute) {
	}
	
	/**
	 * Keeps its own reference to the list and the layout id, because getView inflates rows itself
	 * instead of relying on the parent's default view.
	 */
	private class MoreAdapter extends ArrayAdapter<Message> {

		private List<Message> items;
		private int layout;

		public MoreAdapter(Context context, int layout, List<Message> items) {
			super(context, layout, items);
			this.items = items;
			this.layout = layout;
		}

		public View getView(int position, View view, ViewGroup viewGroup) {
			View v = view;

			// A recycled row view is reused; a new one is inflated, with no parent, only when none
			// is passed in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layout, null);
			}

			Message msg = items.get(position);

			// If the item is null or the layout lacks more_cell1, the text is left unchanged, so a
			// recycled view keeps the text of its previous row.
			if (null != msg) {
				TextView messageText = (TextView) v.findViewById(R.id.more_cell1);

				if (null != messageText) {
					messageText.setText(msg.getTitle());
				}
			}
			return v;
		}
	}
}

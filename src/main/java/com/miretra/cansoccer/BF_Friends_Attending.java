/*
 * Lists the user's friends attending the show whose nid arrives in the "nid_ref" extra. The shared
 * Facebook object's session is restored first, and the friends query runs with the stored name and
 * picture only when that session is valid. Without the extra or a valid session, no adapter is set
 * and the list stays empty.
 */
package com.miretra.cansoccer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.miretra.api.Constants;

public class BF_Friends_Attending extends ListActivity {
	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.list_layout);

		TextView vTitle = (TextView) findViewById(R.id.bf_list_title);
		ImageView vIcon = (ImageView) findViewById(R.id.bf_list_icon);
		vTitle.setText(R.string.friends_attending);
		vIcon.setImageResource(R.drawable.artitsts);

		Intent passedIntent = this.getIntent();
		if (passedIntent != null) {
			Bundle extras = passedIntent.getExtras();
			if (extras.containsKey("nid_ref")) {
				int nid_ref = extras.getInt("nid_ref");

				Facebook facebook = Constants.FACEBOOK;

				SessionStore.restore(facebook, Constants.APP_CONTEXT);

				if (facebook.isSessionValid()) {
					String mFBPic = SessionStore
							.getFacebookPic(Constants.APP_CONTEXT);
					String mFBName = SessionStore
							.getFacebookName(Constants.APP_CONTEXT);
					// The activity manages the cursor, so it is requeried on restart and closed on
					// destroy.
					Cursor friendsShows = Constants.mDBAdapter.getFriendsAttending(mFBName, mFBPic, nid_ref);
					startManagingCursor(friendsShows);

					FriendsCursorAdapter friendsAdapter = new FriendsCursorAdapter(this,
							friendsShows);
					
					setListAdapter(friendsAdapter);
				}

			}
		}
	}
}

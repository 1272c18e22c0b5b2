/*
 * Settings screen inflated from R.xml.preferences; clicking its facebook_auth preference works on
 * the shared Constants.FACEBOOK object, and when authorization runs, the dialog's result is saved
 * through SessionStore and reported in a toast.
 */
package com.miretra.cansoccer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.Constants;

/**
 * Settings screen, opened by SoccerCanada after the Facebook logout: its Facebook preference signs
 * in as FacebookButton does.
 */
public class BF_Settings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be added first, or findPreference below finds no facebook_auth
		// entry.
		addPreferencesFromResource(R.xml.preferences);

		findPreference("facebook_auth").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				final Facebook facebook = Constants.FACEBOOK;
				// Ask for authorization when no stored session can be restored
				if (!SessionStore.restore(facebook, getBaseContext())) {
					facebook.authorize(BF_Settings.this, new String[] {"publish_stream"},
					new Facebook.DialogListener() {
						// A cancelled dialog stores nothing and shows no message.
						public void onCancel() {}

						public void onComplete(Bundle values) {
							// The local version is set to 1 only after the session was written.
							if (SessionStore.save(facebook, getBaseContext())) {
								SessionStore.setLocalVersion(getBaseContext(), 1);
								Toast.makeText(getBaseContext(), R.string.facebook_authorized, Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(getBaseContext(), "Write error", Toast.LENGTH_SHORT).show();
							}
						}

						public void onFacebookError(FacebookError error) {
							Toast.makeText(getBaseContext(), "Facebook error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
						}

						public void onError(DialogError error) {
							Toast.makeText(getBaseContext(), "Facebook error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Returning true marks the click as handled, whether authorization started,
				// succeeded or was skipped.
				return true;
			}
		});
	}
}

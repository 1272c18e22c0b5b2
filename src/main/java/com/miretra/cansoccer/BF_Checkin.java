/*
 * Lets the user check in to shows and see friends' check-ins, with a segmented control switching
 * between two lists that share one empty-text view. Tapping a show that is not checked in slides
 * in a panel of three buttons. Both check-in buttons call writeCheckin. It stores the check-in,
 * and when a stored social ID and token exist it also sends it on and starts a friend-checkins
 * update. The share button additionally opens a stream.publish dialog. Update callbacks collect in
 * a static map, and once three types have reported, both lists are requeried and the progress bar
 * is hidden.
 */
package com.miretra.cansoccer;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.FQPostTask;
import com.miretra.api.FQUtils;
import com.miretra.api.UpdateCallback;
import com.miretra.api.UpdateTask;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.util.Date;
import java.util.HashMap;

public class BF_Checkin extends ListActivity implements UpdateCallback,
		RadioGroup.OnCheckedChangeListener {

	private DBAdapter mDB = Constants.mDBAdapter;
	private boolean hasTasksRun = false;
	private Context mContext;
	private Animation mLayoutAnimIn;
	private Animation mLayoutAnimOut;
	private ViewGroup mCheckinBtns;
	private ProgressBar mTaskProgress;
	private TextView mEmptyText;
	/**
	 * Social identity read from SessionStore in onCreate; writeCheckin forwards a check-in only
	 * when both the ID and the token are non-null.
	 */
	private String mAccessToken = null, mFBID = null, mFBPic = null,
			mFBName = null;
	public ListView mFriendsList;
	public ListView mShowsList;
	/**
	 * Static, so reports from any instance count toward the same round; keys are update types and
	 * the value is only a marker.
	 */
	public static HashMap<String, String> mTaskDone = new HashMap<String, String>();
	private FQPostTask postTask;
	private CheckinCursorAdapter mShowsAdapter;
	private CheckinCursorAdapter mFriendsAdapter;
	/**
	 * Held directly so the click handlers and tab switches can requery them and read the tapped
	 * show's columns.
	 */
	private Cursor mShowsCursor, mFriendsCursor;
	private CheckinCursorAdapter mStagesAdapter;
	private Cursor mStagesCursor;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.checkin_layout);

		tracker = GoogleAnalyticsTracker.getInstance();

		// The tracker stays running until onDestroy; the share dialog's onComplete records an
		// event through it.
		tracker.start("UA-XXXXXXXX-X", this);

		mContext = this;
		postTask = new FQPostTask(Constants.APP_CONTEXT);

		mTaskProgress = (ProgressBar) findViewById(R.id.checkin_task_progress);
		mLayoutAnimIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_bottom_in);
		mLayoutAnimOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_bottom_out);
		mCheckinBtns = (ViewGroup) findViewById(R.id.checkin_button_layout);
		// The button panel stays hidden until a show that is not checked in is tapped, and every
		// exit path slides it out again.
		mCheckinBtns.setVisibility(View.GONE);

		SegmentedRadioGroup mTabSelect = (SegmentedRadioGroup) findViewById(R.id.checkin_tabselect);
		mTabSelect.setOnCheckedChangeListener(this);

		mEmptyText = (TextView) findViewById(R.id.checkin_empty_text);
		mEmptyText.setText(R.string.no_checkin_shows);

		mShowsList = getListView();
		mFriendsList = (ListView) findViewById(R.id.checkin_friends_list);

		// The empty view is bound to the shows list only; onCheckedChanged toggles it by hand for
		// the friends tab.
		mShowsList.setEmptyView(mEmptyText);

		mShowsCursor = mDB.getShows(0, "ACTS_CHECKIN", null);

		// If getShows returns null, no adapter is set, and onResume and doUpdate skip the shows
		// requery because mShowsAdapter stays null.
		if (mShowsCursor != null) {
			FQUtils.logEvent(Log.INFO, "Checkin", "onCreate", "mShowsCursor.getCount: "+mShowsCursor.getCount());

			if (mShowsCursor.getCount() > 0) {
				mEmptyText.setVisibility(View.GONE);
			} else {
				mEmptyText.setVisibility(View.VISIBLE);
			}

			mShowsCursor.moveToFirst();
			startManagingCursor(mShowsCursor);

			mShowsAdapter = new CheckinCursorAdapter(this, mShowsCursor,
					R.layout.checkin_row, null);
			setListAdapter(mShowsAdapter);
		}

		mFBID = SessionStore.getFacebookID(Constants.APP_CONTEXT);
		mAccessToken = SessionStore.getFacebookToken(Constants.APP_CONTEXT);
		mFBPic = SessionStore.getFacebookPic(Constants.APP_CONTEXT);
		mFBName = SessionStore.getFacebookName(Constants.APP_CONTEXT);

		// Friends' check-ins are queried using the user's stored name and picture.
		mFriendsCursor = mDB.getFriendCheckins(mFBName, mFBPic);

		if (mFriendsCursor != null) {
			FQUtils.logEvent(Log.INFO, "Checkin", "onCreate", "mFriendsCursor.getCount: "
					+ mFriendsCursor.getCount());
			mFriendsCursor.moveToFirst();
			startManagingCursor(mFriendsCursor);

			mFriendsAdapter = new CheckinCursorAdapter(mContext,
					mFriendsCursor, R.layout.checkin_row, "FRIEND_CHECKINS");
			mFriendsList.setAdapter(mFriendsAdapter);

			mFriendsList.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> l, View v,
						int position, long id) {
					// The friends list has no header, so the tapped position indexes the adapter
					// directly.
					Cursor c = (Cursor) ((CheckinCursorAdapter) mFriendsList
							.getAdapter()).getItem(position);
					int nid = c.getInt(c.getColumnIndex("PERFORMANCE_NID"));
					String title = c.getString(c
							.getColumnIndex(Constants.TITLE_PREF));

					Intent i = new Intent(BF_Checkin.this, Match_Info.class);
					i.putExtra("NID_REF", nid);
					i.putExtra("NID_TYPE", "PERFORMANCES");
					i.putExtra("NID_VAL", title);
					startActivity(i);
				}
			});
		}

		// The shows tab is the one shown first.
		mShowsList.setVisibility(View.VISIBLE);
		mFriendsList.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		FQUtils.logEvent(Log.VERBOSE, "Checkin", "OnResume", "Enter");

		// Requerying on each resume picks up check-ins made elsewhere, such as in Match_Info.
		if (mShowsAdapter != null) {
			Cursor c = mShowsAdapter.getCursor();
			c.requery();
			FQUtils.logEvent(Log.INFO, "Checkin", "onResume", "Requery mShowsAdapter");
		}

		if (mFriendsAdapter != null) {
			Cursor c = mFriendsAdapter.getCursor();
			c.requery();
			FQUtils.logEvent(Log.INFO, "Checkin", "onResume", "Requery mFriendsAdapter");
		}

		FQUtils.logEvent(Log.VERBOSE, "Checkin", "OnResume", "Exit");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		FQUtils.logEvent(Log.VERBOSE, "Checkin", "onRestart", "");
	}

	/**
	 * Inserts an ACTS_CHECKIN row with the show nid, STATE 0 and the current time in milliseconds,
	 * and counts it a success only when insertRow returns a positive value. On success it shows a
	 * toast. If both the ID and the token are set, it calls postTask.doCheckin and runs a
	 * FRIEND_CHECKINS UpdateTask with this activity as callback, calling run() directly on the
	 * current thread. On failure it returns false without a toast.
	 */
	protected boolean writeCheckin(int nid) {
		boolean checkinOk = false;

		ContentValues values = new ContentValues();
		values.put("NID", nid);
		values.put("STATE", 0);
		values.put("TIMESTAMP_CHECKEDIN", (new Date()).getTime());

		long rows = mDB.insertRow("ACTS_CHECKIN", values);

		if (rows > 0) {
			checkinOk = true;
			Toast.makeText(Constants.APP_CONTEXT, R.string.checkin_add_message,
					Toast.LENGTH_SHORT).show();

			if ((mFBID != null) && (mAccessToken != null)) {
				postTask.doCheckin(nid, mFBID, mAccessToken);

				UpdateTask task = new UpdateTask("FRIEND_CHECKINS", this, mFBID,
						mAccessToken);
				task.run();
			}
		}

		return checkinOk;
	}

	@Override
	protected void onListItemClick(final ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		FQUtils.logEvent(Log.INFO, "Checkin", "onListItemClick", "Enter");

		final int visiblePosition = l.getFirstVisiblePosition();
		FQUtils.logEvent(Log.INFO, "Checkin", "onListItemClick", "visiblePosition: "+visiblePosition);
		FQUtils.logEvent(Log.INFO, "Checkin", "onListItemClick", "position: "+position);

		View v2 = l.getChildAt(position - visiblePosition);

		TextView checkTitle = (TextView) v2.findViewById(R.id.checkin_row_col2);
		ImageView checkinImg = (ImageView) v2
				.findViewById(R.id.checkin_row_col4);

		final int showNid = (Integer) checkTitle.getTag();
		final int checkNid = (Integer) checkinImg.getTag();

		FQUtils.logEvent(Log.INFO, "Checkin", "onListItemClick", "showNid: "+showNid);
		FQUtils.logEvent(Log.INFO, "Checkin", "onListItemClick", "checkNid: "+checkNid);

		// the row is checked in when both tags hold the same show nid
		final boolean isCheckedIn = (showNid == checkNid);
		FQUtils.logEvent(Log.INFO, "Checkin", "onListItemClick", "isCheckedIn: "+isCheckedIn);

		// Rows already checked in do nothing; otherwise the panel slides in.
		if (!isCheckedIn) {

			FQUtils.animLayoutIn(mCheckinBtns, mLayoutAnimIn);

			Button checkinShare = (Button) findViewById(R.id.btn_checkin_and_share);
			// Each tap replaces the listeners on the same three buttons, so they always act on the
			// most recently tapped show and position.
			checkinShare.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (writeCheckin(showNid)) {
						// The list may have scrolled since the tap; a row scrolled away has no view.
						View row = l.getChildAt(position - l.getFirstVisiblePosition());
						if (row != null) {
							((ImageView) row.findViewById(R.id.checkin_row_col4))
									.setImageResource(R.drawable.checked_in_btn);
						}

						// Requerying reloads the check-in state so rebuilt rows show it; the
						// friends cursor may be null and is checked first.
						mShowsCursor.requery();
						if (mFriendsCursor != null) {
							mFriendsCursor.requery();
						}

						// The shows cursor is moved to the tapped row to read its title, _id and
						// thumbnail; its old position is put back after the dialog is opened.
						final int oldPos = mShowsCursor.getPosition();
						mShowsCursor.moveToPosition(position);
						final String infoTitle = mShowsCursor
								.getString(mShowsCursor
										.getColumnIndex(Constants.TITLE_PREF));

						final int mMainAct = mShowsCursor
								.getInt(mShowsCursor.getColumnIndex("_id"));
						final String mImgPath = mShowsCursor
								.getString(mShowsCursor
										.getColumnIndex("THUMBNAIL"));

						// A fresh Facebook object is restored from the saved session; without a
						// valid session the check-in is still written but nothing is shared.
						Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
						SessionStore.restore(facebook, getBaseContext());

						if (facebook.isSessionValid()) {
							Bundle params = new Bundle();

							// The attachment JSON is built by string concatenation. Double quotes
							// in the title are backslash-escaped to keep the JSON well-formed.
							// From the thumbnail field only the text before the first '|' is used,
							// so "a.jpg|b.jpg" gives "a.jpg", after one host prefix is swapped.
							String attachment = "{\"href\": \"http://www.festival.example/en/montreal/act/"
									+ mMainAct
									+ "\",\"name\":\""
									+ infoTitle.replace("\"", "\\\"")
									+ " "
									+ getResources().getString(
											R.string.at_festival)
									+ "\",\"caption\":\"\",\"media\": [{\"type\": \"image\",\"src\": \""
									+ mImgPath
											.replaceFirst(
													"http://dev.festival.example/",
													"http://www.festival.example/")
											.split("\\|")[0]
									+ "\",\"href\":\"http://www.festival.example/en/montreal/act/"
									+ mMainAct
									+ "\"}],\"description\":\""
									+ getBaseContext().getResources()
											.getString(R.string.at_festival_sub)
									+ " "
									+ infoTitle.replace("\"", "\\\"") + "\"}";

							params.putString("message", getBaseContext()
									.getResources().getString(R.string.im_at)
									+ " " + infoTitle);
							params.putString("attachment", attachment);

							facebook.dialog(BF_Checkin.this, "stream.publish",
									params, new Facebook.DialogListener() {
										public void onFacebookError(
												FacebookError e) {
											Toast.makeText(getBaseContext(),
													R.string.facebook_not_posted,
													Toast.LENGTH_SHORT).show();
										}

										public void onError(DialogError e) {
											Toast.makeText(getBaseContext(),
													R.string.facebook_not_posted,
													Toast.LENGTH_SHORT).show();
										}

										public void onComplete(Bundle values) {
											// Records the share with the show's _id as the event
											// value, and dispatch sends queued events right away.
											tracker.trackEvent("Shares",
													"Facebook", "", mMainAct);
											tracker.dispatch();
											Toast.makeText(getBaseContext(),
													R.string.facebook_posted,
													Toast.LENGTH_SHORT).show();
										}

										public void onCancel() {
										}
									});

							mShowsCursor.moveToPosition(oldPos);
						}
					}
					// The panel slides out whether or not the check-in was written.
					FQUtils.animLayoutOut(mCheckinBtns, mLayoutAnimOut);
				}

			});

			Button checkinOnly = (Button) findViewById(R.id.btn_checkin_only);
			checkinOnly.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (writeCheckin(showNid)) {
						View row = l.getChildAt(position - l.getFirstVisiblePosition());
						if (row != null) {
							((ImageView) row.findViewById(R.id.checkin_row_col4))
									.setImageResource(R.drawable.checked_in_btn);
						}

						mShowsCursor.requery();
						if (mFriendsCursor != null) {
							mFriendsCursor.requery();
						}
					}
					FQUtils.animLayoutOut(mCheckinBtns, mLayoutAnimOut);
				}

			});

			Button checkinCancel = (Button) findViewById(R.id.btn_checkin_cancel);
			checkinCancel.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					FQUtils.animLayoutOut(mCheckinBtns, mLayoutAnimOut);
				}

			});
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back, when not an auto-repeat, closes an open button panel instead of leaving the
		// activity.
		if ((keycode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (mCheckinBtns.getVisibility() == View.VISIBLE) {
				FQUtils.animLayoutOut(mCheckinBtns, mLayoutAnimOut);
				return true;
			}
		}

		return super.onKeyDown(keycode, event);
	}

	/**
	 * Marks updatetype as done; repeated reports of one type count once. Only when ACTS_CHECKIN,
	 * FRIEND_CHECKINS and FRIEND_INFO are all present are both lists requeried. Example:
	 * FRIEND_CHECKINS, FRIEND_CHECKINS, ACTS_CHECKIN leaves it waiting, and a following
	 * FRIEND_INFO triggers the refresh.
	 */
	public void doUpdate(String updatetype, boolean hasNew) {
		FQUtils.logEvent(Log.INFO, "Checkin", "doUpdate", "updateType: "+updatetype);
		if (!mTaskDone.containsKey(updatetype)) {
			mTaskDone.put(updatetype, "DONE");
		}

		if (mTaskDone.containsKey("ACTS_CHECKIN")
				&& mTaskDone.containsKey("FRIEND_CHECKINS")
				&& mTaskDone.containsKey("FRIEND_INFO")) {

			if (mFriendsAdapter != null) {
				Cursor c = mFriendsAdapter.getCursor();
				c.requery();
				FQUtils.logEvent(Log.INFO, "Checkin", "doUpdate", "Requery mFriendsAdapter");
			}

			if (mShowsAdapter != null) {
				Cursor c = mShowsAdapter.getCursor();
				c.requery();
				FQUtils.logEvent(Log.INFO, "Checkin", "doUpdate", "Requery mShowsAdapter");
			}

			mTaskProgress.setVisibility(View.INVISIBLE);

			// Clearing starts a new round, so the next refresh again needs all three types.
			mTaskDone.clear();
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {

		// Each tab switch requeries its cursor, rewinds it, builds a new adapter on it, and sets
		// the shared empty text from its row count, which also covers a null cursor.
		case R.id.shows_button: {
			if (mShowsCursor != null) {
				mShowsCursor.requery();
				mShowsCursor.moveToFirst();

				mShowsAdapter = new CheckinCursorAdapter(mContext, mShowsCursor,
						R.layout.checkin_row, null);
				mShowsList.setAdapter(mShowsAdapter);
			}

			if (mShowsCursor == null || mShowsCursor.getCount() == 0) {
				mEmptyText.setVisibility(View.VISIBLE);
			} else {
				mEmptyText.setVisibility(View.GONE);
			}

			mShowsList.setVisibility(View.VISIBLE);
			mFriendsList.setVisibility(View.GONE);
			FQUtils.animLayoutOut(mCheckinBtns, mLayoutAnimOut);
			break;

		}
		case R.id.friends_list_button: {
			if (mFriendsCursor != null) {
				mFriendsCursor.requery();
				mFriendsCursor.moveToFirst();

				mFriendsAdapter = new CheckinCursorAdapter(mContext,
						mFriendsCursor, R.layout.checkin_row, "FRIEND_CHECKINS");
				mFriendsList.setAdapter(mFriendsAdapter);
			}

			if (mFriendsCursor == null || mFriendsCursor.getCount() == 0) {
				mEmptyText.setVisibility(View.VISIBLE);
			} else {
				mEmptyText.setVisibility(View.GONE);
			}

			mFriendsList.setVisibility(View.VISIBLE);
			mShowsList.setVisibility(View.GONE);
			FQUtils.animLayoutOut(mCheckinBtns, mLayoutAnimOut);
			break;

		}
		}
	}
}

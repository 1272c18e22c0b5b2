/*
 * Shows one team's profile and its matches on a screen with three tabs. onCreate reads the id,
 * display name and type from the intent extras. It queries the act row for a thumbnail, a social
 * handle and video links. It renders the description into a WebView and binds result and upcoming
 * match cursors to two lists. onCheckedChanged then switches which panel is visible, and tapping a
 * match row in either list opens Match_Info for that match. The banner runs between onStart and
 * onStop, and the analytics tracker runs from onCreate to onDestroy.
 */
package com.miretra.cansoccer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.FQPostTask;
import com.miretra.api.FQUtils;
import com.miretra.api.ImageHelper;
import com.miretra.api.UpdateCallback;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Serves as the listener for its own segmented tab control; the UpdateCallback hook it also
 * implements does nothing here.
 */
public class Team_Info extends ListActivity implements RadioGroup.OnCheckedChangeListener, UpdateCallback {
	private GoogleAnalyticsTracker tracker;
	private SegmentedRadioGroup vTabSelect;
	private ImageView mImgView, mOtherDatesBtn, mCalendar;
	private ViewGroup mTicketBtns;
	private Animation mTicketAnimIn, mTicketAnimOut;
	private WebView mTeamInfoDesc;
	/**
	 * nid_ref, nid_val and nid_type hold the intent extras for the whole activity; mVidEmbedHtml
	 * holds an optional image tag that is placed in front of the description HTML.
	 */
	private String mVidEmbedHtml, nid_type, nid_val, mShowDttm, mTicketUrl, mPlaceHeading, mMainAct;
	private TextView infoTitle, mNoMatchesSched;
	private FQPostTask mPostTask;
	/**
	 * Read when the instance is built, so Constants.mDBAdapter has to be assigned before this
	 * activity is created.
	 */
	private DBAdapter mDB = Constants.mDBAdapter;
	private int mActNid = 0, mPerformanceNid = 0, mPlaceNid = 0, nid_ref = 0;
	private boolean mIsFree = false;
	private ListView mResultsList, mUpcomingList;
	private ArrayList photoUrl;
	private BannerImageView bannerView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_info_layout); 
		
		tracker = GoogleAnalyticsTracker.getInstance();
		// Started once per activity and stopped in onDestroy; each click handler calls dispatch
		// itself to send its event.
		tracker.start("UA-00000000-0", this);
		
		mPostTask = new FQPostTask(Constants.APP_CONTEXT);
		
		
		Bundle extras = getIntent().getExtras();
		// Without extras, nid_ref is 0 and both strings are null, so the whole setup block below
		// is skipped and only the banner is added.
		nid_ref = extras != null ? extras.getInt("NID_REF") : 0;
		nid_val = extras != null ? extras.getString("NID_VAL") : null;
		nid_type = extras != null ? extras.getString("NID_TYPE") : null;
		
		// Every view lookup, query and adapter below depends on a positive id; with 0, none of the
		// tabs get a listener.
		if (nid_ref > 0) {
			
			FQUtils.logEvent(Log.INFO, "Team_Info", "onCreate", "nid_ref: " + nid_ref);
			FQUtils.logEvent(Log.INFO, "Team_Info", "onCreate", "nid_val: " + nid_val);
			FQUtils.logEvent(Log.INFO, "Team_Info", "onCreate", "nid_type: " + nid_type);
			
			String qryWhere="";
			String[] qryArgs = null;
		
			infoTitle = (TextView) findViewById(R.id.team_info_title);
			infoTitle.setText(getString(R.string.team_title));
			
			
			vTabSelect = (SegmentedRadioGroup) findViewById(R.id.team_info_tabselect);
			vTabSelect.setOnCheckedChangeListener(this);
			
			mImgView = (ImageView) findViewById(R.id.team_thumbnail_image);
			TextView teamName = (TextView) findViewById(R.id.team_info_heading_text);
			
			
			
			mTeamInfoDesc = (WebView) findViewById(R.id.team_info_desc);

			mResultsList = this.getListView();
			mUpcomingList = (ListView) findViewById(R.id.upcoming_list);
			mNoMatchesSched = (TextView) findViewById(R.id.no_matches_scheduled);
			
			
			teamName.setText(nid_val);
			
			// Performances are filtered by performance nid, shows and acts by act nid
			if (nid_type.equals("PERFORMANCES")) {
	
				// For a match, the act is found through the performance's MAIN_ACT_NID, with the
				// id bound as a query argument; for example, NID_REF 12 shows the main act of
				// performance 12.
				qryWhere = "ACTS.NID=(select MAIN_ACT_NID from PERFORMANCES where PERFORMANCES.NID=?)";
				qryArgs = new String[] { String.valueOf(nid_ref) };
				
			} else if (nid_type.equals("SHOWS") || nid_type.equals("ACTS")) {
			
				// Here the id is written straight into the clause and qryArgs stays null.
				qryWhere = "ACTS.NID=" + nid_ref;
				
			}
			
			
			
			// The left join returns one row for each VIDEOS or VIDEO_THUMBNAILS text, or a single
			// row with null NID_TYPE and NID_TEXT if there are none. THUMBNAIL and TWITTER_HASH
			// repeat on every row, so the first row is enough for them. For example, an act with
			// two videos and one thumbnail yields three rows.
			String actsQry = " select ACTS.NID as '_id'," +
					"ACTS.THUMBNAIL as 'THUMBNAIL'," +
					"ACTS.TWITTER_USERNAME as 'TWITTER_HASH'," +
					"ASSOC_TEXT.nid_type as 'NID_TYPE'," +
					"ASSOC_TEXT.nid_text as 'NID_TEXT'" +
					" from ACTS" +
					" left join ASSOC_TEXT on ACTS.NID=ASSOC_TEXT.NID and ASSOC_TEXT.NID_TYPE in" +
					" ('VIDEOS','VIDEO_THUMBNAILS')" +
					" where " + qryWhere;
			FQUtils.logEvent(Log.INFO, "Team_Info", "onCreate", "actsQry: " + actsQry);
			
		
			Cursor cActs = mDB.getByRawQuery(actsQry, qryArgs);
							
			FQUtils.logEvent(Log.INFO, "JFL_Shows_Info", "onCreate", "cActs.getCount(): " + cActs.getCount());
		
			
			mVidEmbedHtml = "";
			
			if (cActs.getCount() > 0) {
				cActs.moveToFirst();
				
				String thumbnailUrl = cActs.getString(cActs.getColumnIndex("THUMBNAIL"));
				if (thumbnailUrl != null) {
					// The width is 100dp and the right margin 10dp, converted to pixels; with
					// align left, the description text wraps around the image.
					mVidEmbedHtml = "<img src=\"" + thumbnailUrl + "\"" +
					"width=" + FQUtils.convertDipToPx(this, 100.0F) + " " +
					"align=\"left\"" +
					"style=\"margin: 0 " + FQUtils.convertDipToPx(this, 10.0F) + "px 0 0;\">";
				}
				
				String twitterHash = cActs.getString(cActs.getColumnIndex("TWITTER_HASH"));
				// The handle text is shown, and tapping the icon opens WebViewActivity with a
				// title and URL built from a fixed account name plus Constants.LANG_PREF.
				if (twitterHash != null) {
					ImageView ivTwitter = (ImageView) findViewById(R.id.team_twitter_image);
					TextView tvTwitter = (TextView) findViewById(R.id.team_twitter_hash);
					
					tvTwitter.setText(twitterHash);
					ivTwitter.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {
					    	
							Intent twitterIntent = new Intent(Team_Info.this, WebViewActivity.class);
							twitterIntent.putExtra("TITLE", "@ExampleClub" + Constants.LANG_PREF);
							twitterIntent.putExtra("TYPE", "LINK");
							twitterIntent.putExtra("HTML", "");
							twitterIntent.putExtra("URL", "https://twitter.com/#!/ExampleClub" + Constants.LANG_PREF);
							startActivity(twitterIntent);
					    }
					});
				}
				
			
				
				ArrayList <String> videoUrl = new ArrayList<String>();
				ArrayList <String> videoImg = new ArrayList<String>();
				ArrayList <String> photoUrl = new ArrayList<String>();
				
				// The do-while reads the current row before it moves, so rewinding to the first
				// row makes it visit every row; the count check above ensures a first row exists.
				cActs.moveToFirst();
				
				do {
					String nidType = cActs.getString(cActs.getColumnIndex("NID_TYPE"));
					String nidText = cActs.getString(cActs.getColumnIndex("NID_TEXT"));
					
					// A null NID_TYPE from an act with no joined text matches none of these
					// branches, because equalsIgnoreCase returns false for null.
					if ("VIDEOS".equalsIgnoreCase(nidType)) {
						videoUrl.add(nidText);
					} else if ("VIDEO_THUMBNAILS".equalsIgnoreCase(nidType)) {
						videoImg.add(nidText);
					} else if ("PHOTOS".equalsIgnoreCase(nidType)) {
						photoUrl.add(nidText);
					}
				} while (cActs.moveToNext());
				
				
				
				FQUtils.logEvent(Log.INFO, "Team_Info", "onCreate", "videoUrl.size(): " + videoUrl.size());
				FQUtils.logEvent(Log.INFO, "Team_Info", "onCreate", "videoImg.size(): " + videoImg.size());
	
				// When both a video link and a thumbnail exist, the image view shows the first
				// thumbnail with a play button drawn over it, and the description keeps its
				// leading act image.
				if (videoUrl.size() > 0 && videoImg.size() > 0) {
					Bitmap img = ImageHelper.addPlayButton(ImageHelper.getThumbnailBitmap(videoImg.get(0), nid_ref),BitmapFactory.decodeResource(getResources(), R.drawable.playbutton));
					if (img != null) {
						mImgView.setImageBitmap(img);
						
						if (videoUrl.size() > 0) {
							mImgView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									// The event is labelled with the team name and valued with its
									// id.
									tracker.trackEvent(
										"Videos",  // Category
										"Play",  // Action
										nid_val,  // Label
										nid_ref);  // Value
									// Make sure the request is dispatched immediately
									tracker.dispatch();
									
									Intent videoIntent = new Intent(Intent.ACTION_VIEW);
									// Only the first video is opened, through ACTION_VIEW, so
									// whichever installed app handles that URL plays it.
									videoIntent.setData(Uri.parse(videoUrl.get(0)));
									startActivity(videoIntent);
								}
							});
									
						}
					}
				
				} else {
					// Without video, the act thumbnail goes into the image view instead, and
					// clearing mVidEmbedHtml leaves the description without a leading image.
					mImgView.setImageBitmap(ImageHelper.getThumbnailBitmap(thumbnailUrl, nid_ref));
					mVidEmbedHtml = "";
				}
			}
			// The cursor can be closed now because all of its values have already been copied out.
			cActs.close();
			
			
			
			
			
			
			
			
			// ifnull takes the preferred-language description and falls back to the alternate
			// column. The alias lets it be read back under Constants.DESC_PREF. It is looked up by
			// nid_ref itself, not by the act resolved above.
			String actsInfoQry = " select ifnull(ACTS_INFO." + Constants.DESC_PREF + ",ACTS_INFO." + Constants.DESC_ALT + ") as '" + Constants.DESC_PREF + "'" +
					" from ACTS_INFO" +
					" where ACTS_INFO.NID=" + nid_ref;
			FQUtils.logEvent(Log.INFO, "JFL_Shows_Info", "onCreate", "actsInfoQry: " + actsInfoQry);
				
			
			Cursor cActsInfo = mDB.getByRawQuery(actsInfoQry, null);
			
			
			FQUtils.logEvent(Log.INFO, "JFL_Shows_Info", "onCreate", "cActsInfo.getCount(): " + cActsInfo.getCount());
			
			String descText = "";
			
		
			
			if (cActsInfo.getCount() > 0) {
				cActsInfo.moveToFirst();
				descText = cActsInfo.getString(cActsInfo.getColumnIndex(Constants.DESC_PREF));
	
			
				// A row with both columns null still shows this text, together with any image.
				if (descText == null) {
						descText = "Sorry ... no details available.";
				}
		
				// HTML collapses plain newlines, so they become line breaks.
				descText = descText.replace("\n", "<br>");
		
	
				// The charset meta and the "utf-8" argument to loadData keep non-ASCII text
				// readable.
				descText = "<HTML><HEAD><meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" /></HEAD><BODY>" +
								mVidEmbedHtml +
								descText +
								"</BODY>" +
						"</HTML>";
			
			
				FQUtils.logEvent(Log.WARN, "Matches", "onCreate", "descText: " + descText);
					
				try {
					WebSettings webSettings = mTeamInfoDesc.getSettings();
				
					webSettings.setSavePassword(false);
					webSettings.setSaveFormData(false);
					webSettings.setJavaScriptEnabled(true);
					webSettings.setSupportZoom(false);
					// URLEncoder turns spaces into '+', which would show up literally; they are
					// turned back into spaces, and every other special character stays
					// percent-encoded for loadData. If there is no ACTS_INFO row, this never runs
					// and the WebView stays empty.
					mTeamInfoDesc.loadData(URLEncoder.encode(descText, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
				
				} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		cActsInfo.close();
		
		
		
		// A non-empty cursor is handed to the activity to manage and bound to the results list. An
		// empty one is closed and leaves the list with no adapter, which onCheckedChanged shows as
		// the no-results message.
		Cursor matchResults = mDB.getShows(nid_ref, "MATCH_RESULTS", null);
		
		if (matchResults.getCount() > 0) {
			startManagingCursor(matchResults);
			matchResults.moveToFirst();
	
			MatchCursorAdapter matchResultAdapter = new MatchCursorAdapter(this, matchResults, R.layout.match_list_row);
			mResultsList.setAdapter(matchResultAdapter);
		} else {
			matchResults.close();
		}
		
		
		Cursor matchUpcoming = mDB.getShows(nid_ref, "MATCH_UPCOMING", null);
		
		FQUtils.logEvent(Log.WARN, "Matches", "onCreate", "matchUpcoming.getCount: " + matchUpcoming.getCount());
		
		
		if (matchUpcoming.getCount() > 0) {

			startManagingCursor(matchUpcoming);
			matchUpcoming.moveToFirst();
			
			MatchCursorAdapter matchUpcomingAdapter = new MatchCursorAdapter(this, matchUpcoming, R.layout.match_list_row);
			mUpcomingList.setAdapter(matchUpcomingAdapter);
			
			
			// Reads PERFORMANCE_NID and the localized title from the tapped row and opens
			// Match_Info as a PERFORMANCES lookup, the same way onListItemClick does for results.
			mUpcomingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> l, View v, int position,
						long id) {
					
					Cursor c = (Cursor)((MatchCursorAdapter)mUpcomingList.getAdapter()).getItem(position);
					int nid = c.getInt(c.getColumnIndex("PERFORMANCE_NID"));
				    String title = c.getString(c.getColumnIndex(Constants.TITLE_PREF));
				    
				    Intent i = new Intent(Team_Info.this, Match_Info.class);
				    
				    i.putExtra("NID_REF", nid);
					i.putExtra("NID_TYPE", "PERFORMANCES");
					i.putExtra("NID_VAL", title);
					
					startActivity(i);	
		
					}
				
			});
		} else {
			matchUpcoming.close();
		}
		
		// Starts on the info panel with both lists and the empty message hidden.
		mTeamInfoDesc.setVisibility(View.VISIBLE);
		mResultsList.setVisibility(View.GONE);
		mUpcomingList.setVisibility(View.GONE);
		mNoMatchesSched.setVisibility(View.GONE);
		
		
		
		
		} 

		
		// Added even when nid_ref is 0, because onStart and onStop call into bannerView on every
		// visit.
		bannerView = new BannerImageView(this);
	    FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
	    bannerLayout.addView(bannerView);

	}

	@Override
	public void onStart(){
		super.onStart();
		bannerView.startBanners();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		bannerView.stopBanners();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		tracker.stop();
	}
	
	/**
	 * Each known button records a Tickets/Buy event labelled with the choice and hides
	 * mTicketBtns. Online opens a fixed ticket page through ACTION_VIEW, and Call dials a fixed
	 * number with ACTION_CALL, which Android allows only with the CALL_PHONE permission. Cancel
	 * plays mTicketAnimOut before hiding.
	 */
	public void onClickTicketShowButton(View v) {
		switch (v.getId()) {
		case R.id.tickets_buy_online_btn:
			mTicketBtns.setVisibility(View.GONE);
			
			tracker.trackEvent(
				    "Tickets",  // Category
				    "Buy",  // Action
				    "Online",  // Label
				    nid_ref);  // Value
			
			Intent ticketIntent = new Intent(Intent.ACTION_VIEW);
			ticketIntent.setData(Uri.parse("http://www.ticketmaster.ca/Example-Club-tickets/artist/0000000"));
			startActivity(ticketIntent);
			break;
		case R.id.tickets_call_box_btn:
			mTicketBtns.setVisibility(View.GONE);
			
			tracker.trackEvent(
				    "Tickets",  // Category
				    "Buy",  // Action
				    "Call",  // Label
				    nid_ref);  // Value
			
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:18005550199"));
			startActivity(callIntent);
			break;
		case R.id.tickets_cancel_btn:
			
			tracker.trackEvent(
				    "Tickets",  // Category
				    "Buy",  // Action
				    "Cancel",  // Label
				    nid_ref);  // Value
			
			mTicketBtns.startAnimation(mTicketAnimOut);
			mTicketBtns.setVisibility(View.GONE);
			break;
		default:
			break;
		}
    	
		// Runs for every id, including unknown ones, so the recorded events are sent right away.
		tracker.dispatch();
	}

	@Override
	public void doUpdate(String updateType, boolean wasUpdated) {
		
	}

	/**
	 * Each tab shows one panel and hides the rest. Results and Upcoming show their list only if
	 * its adapter has a cursor with rows; otherwise they show mNoMatchesSched with their own
	 * message. For example, a team with no upcoming matches has no adapter on mUpcomingList, so it
	 * shows no_matches_scheduled.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId){
		case R.id.info_button:
			mTeamInfoDesc.setVisibility(View.VISIBLE);
			mResultsList.setVisibility(View.GONE);
			mUpcomingList.setVisibility(View.GONE);
			mNoMatchesSched.setVisibility(View.GONE);
			break;
		case R.id.results_button:
			MatchCursorAdapter resultsLA = (MatchCursorAdapter)mResultsList.getAdapter();
			if (resultsLA != null) {
				Cursor resultsCursor = resultsLA.getCursor();
				
				if (resultsCursor != null && resultsCursor.getCount() > 0) {
					mResultsList.setVisibility(View.VISIBLE);
					mNoMatchesSched.setVisibility(View.GONE);
				} else {
					mNoMatchesSched.setText(getString(R.string.no_matches_results));
					mNoMatchesSched.setVisibility(View.VISIBLE);
					mResultsList.setVisibility(View.GONE);
				}
			} else {
				mNoMatchesSched.setText(getString(R.string.no_matches_results));
				mNoMatchesSched.setVisibility(View.VISIBLE);
				mResultsList.setVisibility(View.GONE);
			}
			mTeamInfoDesc.setVisibility(View.GONE);
			mUpcomingList.setVisibility(View.GONE);
			break;
		case R.id.upcoming_button:
			MatchCursorAdapter upcomingLA = (MatchCursorAdapter)mUpcomingList.getAdapter();
			if (upcomingLA != null) {
				Cursor upcomingCursor = upcomingLA.getCursor();
				
				if (upcomingCursor != null && upcomingCursor.getCount() > 0) {
					mUpcomingList.setVisibility(View.VISIBLE);
					mNoMatchesSched.setVisibility(View.GONE);
				} else {
					mNoMatchesSched.setText(getString(R.string.no_matches_scheduled));
					mNoMatchesSched.setVisibility(View.VISIBLE);
					mUpcomingList.setVisibility(View.GONE);
				}
			} else {
				mNoMatchesSched.setText(getString(R.string.no_matches_scheduled));
				mNoMatchesSched.setVisibility(View.VISIBLE);
				mUpcomingList.setVisibility(View.GONE);
			}
			mTeamInfoDesc.setVisibility(View.GONE);
			mResultsList.setVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// l is mResultsList here. Its cursor row supplies the match id and title that are passed
		// to Match_Info as a PERFORMANCES lookup.
		Cursor c = (Cursor)l.getAdapter().getItem(position);
		int nid = c.getInt(c.getColumnIndex("PERFORMANCE_NID"));
	    String title = c.getString(c.getColumnIndex(Constants.TITLE_PREF));
	    
	    
	    Intent i = new Intent(Team_Info.this, Match_Info.class);
	    
	    i.putExtra("NID_REF", nid);
		i.putExtra("NID_TYPE", "PERFORMANCES");
		i.putExtra("NID_VAL", title);
	
		startActivity(i);
	}
	
}

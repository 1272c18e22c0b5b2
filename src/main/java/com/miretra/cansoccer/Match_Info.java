/*
 * Shows one match's details. onCreate reads the extras NID_REF, NID_VAL and NID_TYPE, looks the
 * match up in the local database by joining acts and performances, then loads the act's media
 * links and description and fills the title, result, date, thumbnail and description views. The
 * click handlers for the thumbnail, ticket panel and calendar icon are set up inside onCreate and
 * read fields it fills there. Analytics tracking is started in onCreate and stopped in onDestroy,
 * while the banner view added at the end of onCreate is started and stopped with onStart and
 * onStop.
 */
package com.miretra.cansoccer;

import android.app.Activity;
import android.content.ContentValues;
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
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.SessionStore;
import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.DBAdapter;
import com.miretra.api.FQPostTask;
import com.miretra.api.FQUtils;
import com.miretra.api.ImageHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Match_Info extends Activity {
	
	private GoogleAnalyticsTracker 			tracker;
	private BannerImageView					bannerView;
	private ArrayList						photoUrl;	
	private String							mTicketUrl;
	private boolean							mIsFree							= false;
	private int								mActNid							= 0;
	private int								mPerformanceNid 				= 0;
	private int								mPlaceNid						= 0;
	private int								nid_ref							= 0;
	private String							nid_type; 
	private String							nid_val;
	private String							mMainAct;
	private String							mShowDttm;
	private String 							mShowDate;
	private String 							mTitle;
	private String 							mTeaser;
	private String							mVideoUrl;
	private TextView						infoTitle;
	private ImageView						mImgView;
	private String							mPlaceHeading;
	private Animation						mTicketAnimIn;
	private Animation						mTicketAnimOut;
	private ImageView						mCalendar;
	private ImageView						mOtherDatesBtn;
	private ViewGroup						mTicketBtns;
	/**
	 * Shared adapter taken from Constants when the activity is constructed; every query and
	 * calendar write below goes through it.
	 */
	private DBAdapter 						mDB								= Constants.mDBAdapter;
	private FQPostTask						mPostTask;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.match_info_layout);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		
		mPostTask = new FQPostTask( Constants.APP_CONTEXT );
				
		Bundle extras = getIntent().getExtras();
		// With no extras nid_ref is 0, so the whole lookup and view setup below is skipped and
		// only the banner is added.
		nid_ref = ( extras != null )?extras.getInt("NID_REF"):0;
		nid_val = ( extras != null )?extras.getString("NID_VAL"):null;
		nid_type = ( extras != null )?extras.getString("NID_TYPE"):null;

		mTicketAnimIn = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		mTicketAnimOut	= AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);

		
		mTicketBtns = (ViewGroup)findViewById(R.id.show_tickets_layout);
		// The ticket panel stays hidden until the buy button's handler slides it in.
		mTicketBtns.setVisibility(View.GONE);	
		
		if( nid_ref > 0 ) {
			String qryWhere = "";
			
			infoTitle = (TextView)findViewById(R.id.match_info_title);
			infoTitle.setText( getString( R.string.match_title ) );
			mImgView = (ImageView)findViewById(R.id.artist_video_icon);
			WebView mShowDesc = (WebView)findViewById(R.id.artist_info_desc);
			
			// PERFORMANCES selects one performance by its own NID; SHOWS and ACTS select every
			// performance of the act, and only the first row returned is read below.
			if( nid_type.equals( "PERFORMANCES" ) ) {
				qryWhere = "PERFORMANCES.NID=" + nid_ref;
			} else if( ( nid_type.equals( "SHOWS" ) ) || 
							( nid_type.equals( "ACTS" ) ) ) {
				qryWhere = "ACTS.NID=" + nid_ref; 
			}
			
			String actsQry = " select " +
							"ACTS.NID as 'MAIN_ACT_NID'," +
							"PERFORMANCES.START as 'START'," +
							"PERFORMANCES.TICKET_URL as 'TICKET_URL'," +
							"PERFORMANCES.FREE as 'FREE_FLAG'," +
							"PERFORMANCES.NID as 'PERFORMANCE_NID'," +
							"PERFORMANCES.START as 'START'," +
							"ifnull(ACTS." + Constants.TITLE_PREF + ",ACTS." + Constants.TITLE_ALT + ") " +
							"as '" + Constants.TITLE_PREF + "'," +
							"ifnull(ACTS." + Constants.TEASER_PREF + ",ACTS." + Constants.TEASER_ALT + ") " +
							"as '" + Constants.TEASER_PREF + "'," +
							"ACTS.THUMBNAIL as 'THUMBNAIL'" +
							" from ACTS,PERFORMANCES" +
							" where PERFORMANCES.MAIN_ACT_NID=ACTS.NID" +
							" and "	+ qryWhere;
			FQUtils.logEvent( Log.INFO, "JFL_Shows_Info", "onCreate", "actsQry: " + actsQry );
	    	Cursor cActs = mDB.getByRawQuery(actsQry, null);
	    	
			FQUtils.logEvent( Log.INFO, "JFL_Shows_Info", "onCreate", "cActs.getCount(): " + cActs.getCount() );
	    	// When no row matches, the fields keep their defaults: mActNid stays 0, mTitle and
	    	// mShowDttm stay null, and mTeaser stays null until it is set to empty further down.
	    	if(cActs.getCount() > 0) {
	    		cActs.moveToFirst();
	    		
				mTicketUrl = cActs.getString( cActs.getColumnIndex( "TICKET_URL" ) );
				mIsFree = ( cActs.getInt( cActs.getColumnIndex( "FREE_FLAG" ) ) == 1 );
				mPerformanceNid = cActs.getInt( cActs.getColumnIndex( "PERFORMANCE_NID" ) );
				mActNid = cActs.getInt( cActs.getColumnIndex( "MAIN_ACT_NID" ) );
				// The same act NID is also kept as text so it can be concatenated into the media
				// query.
				mMainAct = cActs.getString( cActs.getColumnIndex( "MAIN_ACT_NID" ) );
				mTitle = cActs.getString( cActs.getColumnIndex(Constants.TITLE_PREF) );
				mTeaser = cActs.getString( cActs.getColumnIndex(Constants.TEASER_PREF ) );

				// The three patterns come from string resources; each formatter gets its own time
				// zone on the next lines.
				SimpleDateFormat etDateSdf = new SimpleDateFormat( Constants.APP_CONTEXT.getString( R.string.et_date_format ) );
				SimpleDateFormat etTimeSdf = new SimpleDateFormat( Constants.APP_CONTEXT.getString( R.string.et_time_format ) );
				SimpleDateFormat ptTimeSdf = new SimpleDateFormat( Constants.APP_CONTEXT.getString( R.string.pt_time_format ) );
				etDateSdf.setTimeZone( TimeZone.getTimeZone( "Canada/Eastern" ) );
				etTimeSdf.setTimeZone( TimeZone.getTimeZone( "Canada/Eastern" ) );
				ptTimeSdf.setTimeZone( TimeZone.getTimeZone( "Canada/Pacific" ) );

				// START holds epoch milliseconds as text. The UTC calendar does not change the
				// output, because each formatter applies its own zone. For an instant at 19:30
				// Eastern, the Eastern time formatter shows 19:30 and the Pacific one 16:30, three
				// hours earlier, joined as date, " - ", Eastern time, "/", Pacific time.
				Date eventDate = new Date( Long.parseLong ( cActs.getString( cActs.getColumnIndex( "START" ) ) ) );
				Calendar calDate = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
				calDate.setTime( eventDate );
				
				mShowDttm = etDateSdf.format(calDate.getTime()) + " - " + etTimeSdf.format(calDate.getTime()) +
						"/" + ptTimeSdf.format(calDate.getTime());

				// The date alone is used in the share message when the match has a result.
				mShowDate = etDateSdf.format(calDate.getTime());

	    		String imgLoc = cActs.getString(cActs.getColumnIndex("THUMBNAIL"));
	    		
				ArrayList<String> videoUrl = new ArrayList<String>();
				ArrayList<String> videoImg = new ArrayList<String>();
				ArrayList<String> photoUrl = new ArrayList<String>();
				
				String qrySelectVid = " select DISTINCT " + 
									"ACTS_INFO.NID as '_id'," +
									"ASSOC_TEXT.NID_TYPE as 'NID_TYPE'," +
									"ASSOC_TEXT.NID_TEXT as 'NID_TEXT'";
				String qryFromVid = " from " +
									"ACTS_INFO," +
									"ASSOC_TEXT";
				String qryWhereVid = " where " + 
									"ACTS_INFO.NID=" + mMainAct +
									" and " +
									"ACTS_INFO.NID=ASSOC_TEXT.NID";
				String qryGroupVid = ""; 
				String qryOrderVid = "";
				
				String qryVid =	qrySelectVid + qryFromVid + qryWhereVid + qryGroupVid
								+ qryOrderVid;
												
				FQUtils.logEvent(Log.INFO, "JFL_Artist_Info", "onCreate", "qry: " + qryVid );
				
				Cursor c = mDB.getByRawQuery(qryVid, null);
				
				if( c.getCount( ) > 0 ) {
					c.moveToFirst();
												
					do {
						// Column 1 is NID_TYPE and column 2 is NID_TEXT. Rows of any other type
						// are ignored, and DISTINCT drops repeated type and text pairs.
						if ( c.getString( 1 ).equals( "VIDEOS" ) ) {
							videoUrl.add( c.getString( 2 ) );
						} else if( c.getString( 1 ).equals( "VIDEO_THUMBNAILS" ) ) {
							videoImg.add( c.getString( 2 ) );
						} else if ( c.getString( 1 ).equals( "PHOTOS" ) ) {
							photoUrl.add( c.getString( 2 ) );
						}
						FQUtils.logEvent(Log.INFO, "JFL_Show_Info", "onCreate", c.getString( 1 ) + ": " + c.getString( 2 ) );						
					} while ( c.moveToNext( ) );
				}

				c.close();
				
				// A video's first thumbnail replaces the act thumbnail only when a video exists.
				// Without a video mVideoUrl stays null.
				if(videoUrl.size() > 0) {
					if ( videoImg.size( ) > 0  ) {
						imgLoc = videoImg.get( 0 );
					}
					mVideoUrl = videoUrl.get( 0 );
				}

				
	    		// When no bitmap is returned the image view keeps its layout default and gets no
	    		// click handler.
	    		Bitmap thumbnail = ImageHelper.getThumbnailBitmap(imgLoc, 22);
		    	if(thumbnail != null) {
					thumbnail = ImageHelper.getRoundedCornerBitmap(thumbnail, 20, 0.7f);
					
					if( videoUrl.size( ) > 0 ) {
						Bitmap b = BitmapFactory.decodeResource( getResources(), R.drawable.playbutton );
						// The play button is drawn over the rounded thumbnail. Clicking opens the
						// first video URL with ACTION_VIEW, so the system picks the app that plays
						// it.
						Bitmap youtubeButton = ImageHelper.addPlayButton(thumbnail, b );
						mImgView.setImageBitmap( youtubeButton );
						mImgView.setOnClickListener( new View.OnClickListener() {
							@Override
							public void onClick( View v) {
								tracker.trackEvent("Videos", "Play", nid_val, nid_ref);
								tracker.dispatch();
								Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW);
								videoIntent.setData( Uri.parse( mVideoUrl ) );
								startActivity( videoIntent );
							}
						});

					} else {
						mImgView.setImageBitmap(thumbnail);
					}
				}
		    	
	    		
	    	}
	    	cActs.close();

	    	// mActNid is still 0 here when the first query found no row.
	    	String actsInfoQry = " select " +
	    						"ifnull(ACTS_INFO." + Constants.DESC_PREF + ",ACTS_INFO." + Constants.DESC_ALT + ") " +
	    						"as '" + Constants.DESC_PREF + "'" + 
	    						" from ACTS_INFO " +
	    						"where ACTS_INFO.NID=" + mActNid;
				FQUtils.logEvent(Log.INFO, "Match_Info", "onCreate", "actsInfoQry: " + actsInfoQry );
	    	Cursor cActsInfo = mDB.getByRawQuery(actsInfoQry, null);
	    	
				FQUtils.logEvent(Log.INFO, "Match_Info", "onCreate", "cActsInfo.getCount(): " + cActsInfo.getCount());
	    	if(cActsInfo.getCount() > 0) {
	    		cActsInfo.moveToFirst();
	    		String descText = cActsInfo.getString(cActsInfo.getColumnIndex( Constants.DESC_PREF ));

	    		if(descText != null) {
	    			// The meta charset tag lets the WebView decode the description as UTF-8.
	    			descText = "<HTML><HEAD><meta http-equiv=\"Content-type\" content=\"text/html;charset=utf-8\" /></HEAD><BODY>"
	    					+ descText + "</BODY>"
	    					+ "</HTML>";
	    			
	    			// loadData needs URL-encoded content; encoded '+' is turned back into spaces
	    			try { 
	    				mShowDesc.loadData(URLEncoder.encode(descText, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");  
	    			} catch (UnsupportedEncodingException e)  {  
	    				e.printStackTrace(); 
	    			}
	    		}
	    	}
	    	cActsInfo.close();
	    	
			// After this the teaser is empty rather than null, so the buy-ticket test and the
			// length test on the share message treat a missing teaser (no result yet) as empty.
			if ( mTeaser == null ) {
				mTeaser = "";
			}
	    	
	    	TextView matchText = (TextView)findViewById(R.id.match_info_text1);
			TextView resultText = (TextView)findViewById(R.id.match_info_text2);
			TextView dateText = (TextView)findViewById(R.id.match_info_text3);
			
			matchText.setText(mTitle);
			resultText.setText(mTeaser);
			dateText.setText(mShowDttm);

			Button buyTicketBtn = (Button)findViewById(R.id.buy_ticket_btn);
				// An empty teaser means no result yet, so the button opens the ticket panel. Once
				// a result is stored the button is made invisible, which keeps its space in the
				// layout.
				if ( mTeaser.length() == 0 ) {
					buyTicketBtn.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							mTicketBtns.setVisibility( View.VISIBLE );
							mTicketBtns.startAnimation( mTicketAnimIn );
						}
					});
				} else {
					buyTicketBtn.setVisibility( View.INVISIBLE );
				}

			
	    	mCalendar = (ImageView)findViewById(R.id.add_to_calendar);
	    	mCalendar.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rows whose STATE is not 1 count as on the calendar; removal sets STATE
						// to 1 instead of deleting the row.
						Cursor c = mDB.getByTable( "CALENDAR", null,
										"NID=" + mPerformanceNid +
										" and STATE != 1" );
						
							FQUtils.logEvent( Log.INFO, "JFL_Show_Info", "OnClickListener", "c.getCount: " + c.getCount( ) );
						String mFBID = SessionStore.getFacebookID( Constants.APP_CONTEXT );
						String mAccessToken = SessionStore.getFacebookToken( Constants.APP_CONTEXT );

						ContentValues values = new ContentValues( );

						// Not on the calendar: insert a row with STATE 0 and the current time in
						// milliseconds, and swap the icon to the remove image. The remote post is
						// sent only when both the Facebook ID and the token are present.
						if ( c.getCount( ) == 0) {
							values.put( "NID", mPerformanceNid );
							values.put( "STATE", 0 );
							values.put( "TIMESTAMP", new Date( ).getTime( ) );
							FQUtils.logEvent( Log.INFO, "JFL_Show_Info", "OnClickListener", "mPerformanceNid: " + mPerformanceNid );
							tracker.trackEvent("Calendar", "Add", nid_val, nid_ref);
							
							mDB.insertRow( "CALENDAR", values );
							Toast.makeText( getBaseContext( ), R.string.added_to_calendar, Toast.LENGTH_SHORT).show( );
							mCalendar.setImageResource(R.drawable.remove_from_calendar);
							
							if( (mFBID != null) && (mAccessToken != null) ) {
								mPostTask.addToCalendar( mPerformanceNid, mFBID, mAccessToken );
							}

						} else {
							// Every row for this NID is set to STATE 1. The toast and icon change
							// happen only if updateRow returns true, while the remote removal is
							// posted whenever the user is logged in.
							values.put( "STATE", 1 );	
							if( mDB.updateRow( "CALENDAR", values, "NID=?",
											new String[]{""+mPerformanceNid})) {
								tracker.trackEvent("Calendar", "Remove", nid_val, nid_ref);
								
								Toast.makeText( getBaseContext( ), R.string.removed_from_calendar, Toast.LENGTH_SHORT ).show( );
								mCalendar.setImageResource( R.drawable.add_to_calendar );
							}

							if( (mFBID != null) && (mAccessToken != null) ) {
								mPostTask.removeFromCalendar( mPerformanceNid, mFBID, mAccessToken );
							}
						}

						c.close();
						tracker.dispatch( );
					}
			});
	
		    // The starting icon uses the same test as the click handler, so reopening an already
		    // added match shows the remove image.
		    Cursor c = mDB.getByTable("CALENDAR", null, "nid="+mPerformanceNid+" and STATE != 1");
		    if(c.getCount() > 0)
		    	mCalendar.setImageResource(R.drawable.remove_from_calendar);
			c.close();
			
			FacebookButton facebookBtn = (FacebookButton)findViewById(R.id.facebook_post);
			// For a title "A vs B" with the result "2-1" the message is "A vs B ~ date ~ 2-1".
			// Without a result it is "A vs B ~ " followed by the full date and both times.
			String message = matchText.getText().toString() + " ~ ";

			if ( resultText.getText( ).toString().length() > 0 ) {
				message += mShowDate + " ~ " + resultText.getText().toString();
			} else {
				message += mShowDttm;
			}
			String url = getString(R.string.site_url) + Constants.LANG_PREF;
			String picture = "http://media.example/uploads/team-logo.gif";
			String desc = "@TeamHandle"+Constants.LANG_PREF + ". "
												+ getString(R.string.get_mobile_app);
			facebookBtn.setCaption( message );
			facebookBtn.setDescription( desc + getString(R.string.site_mobile_url) );
			facebookBtn.setLink( url );
			facebookBtn.setPicture( picture );
			
			TwitterButton twitterBtn = (TwitterButton)findViewById( R.id.twitter_post );
			// The tweet text is the share message followed by the same description used for the
			// Facebook post.
			twitterBtn.setMessage( message + " ~ " + desc );
			twitterBtn.setUrl( getString(R.string.site_mobile_url) );
			twitterBtn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v) {
					// Each parameter is URL-encoded so spaces and '&' in the message cannot break
					// the query string.
					String twitterUrl = "http://twitter.com/share?text="
							+ URLEncoder.encode(twitterBtn.getMessage())
							+ "&url=" + URLEncoder.encode(twitterBtn.getUrl())
							+ "&lang=" + Constants.LANG_PREF;
					
					// The share page opens inside the app's WebViewActivity as a LINK with empty
					// HTML, rather than in an outside browser.
					Intent i = new Intent( Match_Info.this, WebViewActivity.class );
					i.putExtra( "TITLE", Constants.APP_CONTEXT.getString( R.string.tweet_title ) );
					i.putExtra( "TYPE", "LINK" );
					i.putExtra( "HTML", "" );
					i.putExtra( "URL", twitterUrl );
					startActivity( i );
				}
			});
	    }

		// The banner is added even when nid_ref is 0, so onStart and onStop always find it.
		bannerView = new BannerImageView( this );
		FrameLayout bannerLayout = (FrameLayout)findViewById( R.id.lower_banner_layout );
		bannerLayout.addView( bannerView );
	}
	
	@Override
	public void onStart( ) {
		super.onStart( );
		bannerView.startBanners( );
	}
	
	@Override
	public void onStop( ) {
		super.onStop( );
		bannerView.stopBanners( );
	}
	
	@Override
	public void onDestroy( ) {
		super.onDestroy( );
		tracker.stop( );
	}

	/**
	 * Buying online or by phone hides the panel at once. Cancel plays the slide-out animation
	 * before hiding it. Tracking is dispatched after every click, including ids not listed.
	 */
	public void onClickTicketShowButton( View v ) {
		
		switch( v.getId( ) ) {
		case R.id.tickets_buy_online_btn:
			mTicketBtns.setVisibility( View.GONE );
			tracker.trackEvent( "Tickets", "Buy", "Online", nid_ref );
			Intent ticketIntent = new Intent( android.content.Intent.ACTION_VIEW );
			ticketIntent.setData( Uri.parse( "http://www.ticketmaster.ca/team-tickets/artist/0000000" ) );
			startActivity(ticketIntent);
			break;
		case R.id.tickets_call_box_btn:
			mTicketBtns.setVisibility(View.GONE);
			tracker.trackEvent("Tickets", "Buy", "Call", nid_ref);
			Intent callIntent = new Intent( Intent.ACTION_CALL, Uri.parse( "tel:15555550100" ) );
			startActivity( callIntent );
			break;
		case R.id.tickets_cancel_btn:
			tracker.trackEvent("Tickets", "Buy", "Cancel", nid_ref);
			mTicketBtns.startAnimation(mTicketAnimOut);
			mTicketBtns.setVisibility(View.GONE);
			break;
		}
		tracker.dispatch( );
	}

}

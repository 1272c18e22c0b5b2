/*
 * Fetches recent tweets for search terms on a background AsyncTask, streaming each JSON response
 * through a Jackson parser into Tweet objects and downloading each author's avatar bitmap along
 * the way. When the task finishes on the UI thread, it wraps the merged list in a
 * TwitterListAdapter, stores it in the adapter field and calls the callback's dataAvailable. The
 * adapter then renders each row with the text, the user and a local date, plus the avatar as a
 * 48x48 left drawable.
 */
package com.miretra.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miretra.cansoccer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TwitterSearch {
	
	/**
	 * Used both to build the adapter and to look up the layout inflater in getView.
	 */
	private Context context;
	private TwitterSearchCallback callback;
	/**
	 * Stays null until onPostExecute has run, so getAdapter is only useful after dataAvailable
	 * fires.
	 */
	private TwitterListAdapter adapter;
	
	/**
	 * doInBackground runs off the UI thread; onPostExecute runs back on it.
	 */
	private class TwitterSearchThread extends AsyncTask<String, Integer, ArrayList<Tweet>> {
	    @Override
	    protected ArrayList<Tweet> doInBackground(String... search) {
	    	
	    	ArrayList<Tweet> allTweets = new ArrayList<Tweet>();
	    	// English locale keeps day and month names parseable whatever the device locale is;
	    	// one instance serves every term.
	    	SimpleDateFormat format = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	    	
	        int count = search.length;

	        // Each term is queried in turn and appended to the query as given; all results merge
	        // into one list.
	        for (int i = 0; i < count; i++) {
	        	String searchUrl = "http://search.twitter.com/search.json?show_user=true&result_type=recent&q=" + search[i];
	        	try {
					HttpURLConnection connection = (HttpURLConnection) new URL(searchUrl).openConnection();
					// Any other status adds nothing for this term, and the connection is still
					// disconnected below.
					if( connection.getResponseCode() == 200 ) {
						BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
						JsonFactory f = new JsonFactory();
						JsonParser jp = f.createJsonParser( reader );
						// An "error" field ends the walk for this term, keeping the tweets already
						// read.
						while( jp.nextToken() != null) {
							if(jp.getCurrentToken() == JsonToken.FIELD_NAME) {
								// field names are interned by the parser, so identity comparison is used here
								if( jp.getText() == "error" ) {
									break;
								} else if( jp.getText() == "results" && jp.nextToken() == JsonToken.START_ARRAY ) {
									// This steps past START_ARRAY onto the first element; an empty
									// array is done at once.
									boolean done = jp.nextToken() == JsonToken.END_ARRAY;
									// On entry to each pass the current token is the START_OBJECT
									// of one tweet.
									while ( !done ) {
										if ( jp.getCurrentToken() == JsonToken.START_OBJECT ) {
											Tweet t = new Tweet();
											while ( true){
												if ( jp.nextToken() == JsonToken.END_OBJECT) {
													break;
												}
												if( jp.getCurrentToken() == JsonToken.FIELD_NAME ) {
													String name = jp.getText();
													// Moves onto the value, so getText below returns the
													// value rather than the field name.
													jp.nextToken();
													if( name.equals("from_user") ) {
														t.user = jp.getText();
													} else if( name.equals("text") ) {
														t.tweet = Html.fromHtml(jp.getText()).toString();
													} else if( name.equals("metadata") ) {
														// skip the metadata object
														while( (jp.nextToken() != JsonToken.END_OBJECT)){}
													} else if( name.equals("created_at") ) {
														String date = jp.getText();
														try {
															t.date_tweeted = format.parse(date);
														} catch(ParseException e) {
															// A date that does not match the pattern leaves the
															// date null, so getView shows no date.
															t.date_tweeted = null;
														}
													} else if( name.equals("profile_image_url") ) {
														// Downloads the avatar synchronously for each tweet,
														// with a fresh client that is shut down afterward;
														// if decoding fails, user_img stays null.
														URL user_url = new URL(jp.getText());
														HttpGet httpRequest = null;
														try {
															httpRequest = new HttpGet(user_url.toURI());
														} catch (URISyntaxException e1) {
															// an address that is no URI leaves the tweet without avatar
															continue;
														}
														HttpClient httpclient = new DefaultHttpClient();
														HttpResponse response = httpclient.execute(httpRequest);
														HttpEntity entity = response.getEntity();
														Bitmap bm = BitmapFactory.decodeStream(new BufferedHttpEntity(entity).getContent());
														if( bm != null)
															t.user_img = bm;
														httpclient.getConnectionManager().shutdown();
													} else if( name.equals("id_str") ) {
														// Uses whatever user was set before this field in
														// the object.
														t.tweet_link = "http://twitter.com/" + t.user + "/status/" + jp.getText();
														t.id = Long.parseLong( jp.getText() );
													}
												}
											}
											// Steps past END_OBJECT: an END_ARRAY ends the loop,
											// otherwise the next object's START_OBJECT becomes
											// current.
											if ( jp.nextToken() == JsonToken.END_ARRAY ) {
												done = true;
											}	
											// Added even when fields were missing, so any field
											// may stay null or zero.
											allTweets.add(t);
										}
									}
								}
							}
						}
					}
					connection.disconnect();
		        } catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        return allTweets;
	    }

	    @Override
	    protected void onPostExecute(ArrayList<Tweet> result) {
	    	// Built even when the list is empty, so the callback always finds an adapter.
	    	adapter = new TwitterListAdapter(context, R.layout.twitter_row, result);
	    	callback.dataAvailable();
	    }
	}

	/**
	 * An AsyncTask runs only once, so a second runSearch on the same instance throws
	 * IllegalStateException.
	 */
	private TwitterSearchThread searchThread = new TwitterSearchThread();

	public TwitterSearch(Context c, TwitterSearchCallback tc) {
		context = c;
		callback = tc;
	}
	
	public void runSearch( String search ) {
		searchThread.execute( search );
	}

	public class Tweet {
		public String user;
		public String tweet;
		public String tweet_link;
		public long id;
		public Date date_tweeted;
		public Bitmap user_img;
	}
	
	public class TwitterListAdapter extends ArrayAdapter<Tweet> {
		ArrayList<Tweet> allTweets;

		public TwitterListAdapter(Context context, int textViewResourceId, ArrayList<Tweet> objects) {
			super(context, textViewResourceId, objects);
			allTweets = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused rather than inflated again.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.twitter_row, null);
			}
			
			Tweet p = allTweets.get(position);
			if (p != null) {
				TextView tt = (TextView) v.findViewById(R.id.tweet_text);
				TextView bt = (TextView) v.findViewById(R.id.user);
				if (p.tweet != null)
					tt.setText(p.tweet);
				if (p.user != null)
					bt.setText(p.user);
				if (p.date_tweeted != null) {
					CharSequence old = bt.getText();
					// Appends the date to the user line, as in "name - " followed by the local
					// date.
					bt.setText(old + " - " + p.date_tweeted.toLocaleString());
				}
				if (p.user_img != null) {
					BitmapDrawable bitmap = new BitmapDrawable(p.user_img);
					// Bounds must be set for setCompoundDrawables to draw the bitmap.
					bitmap.setBounds(new Rect(0,0,48,48));
					tt.setCompoundDrawables(bitmap, null, null, null);
				} else {
					// Clears the drawable so a recycled row does not keep a previous avatar.
					tt.setCompoundDrawables(null, null, null, null);
				}
			}
			return v;
		}
		
		/**
		 * Like the getters below, this expects a position within the list; otherwise ArrayList
		 * throws.
		 */
		public String getLink(int position) {
			Tweet p = allTweets.get(position);
			return p.tweet_link;
		}
		
		public long getTweetId(int position) {
			Tweet p = allTweets.get(position);
			return p.id;
		}
		
		public String getUser(int position) {
			Tweet p = allTweets.get(position);
			return p.user;
		}
	}
	
	public TwitterListAdapter getAdapter() {
		return adapter;
	}
}

/*
 * Shows the news feed as a list of titles and dates, with a rotating banner below it. onCreate
 * sets the header and banner, then starts LoadFeedTask, which parses the feed on a background
 * thread. Its onPostExecute installs a NewsAdapter on the UI thread, so the list has no rows until
 * then. A tap takes the Message at that position from the adapter and passes its link to
 * WebViewActivity. Banners run between onStart and onStop.
 */
package com.miretra.cansoccer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.rss.FeedParserFactory;
import com.miretra.rss.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the news feed's items (title and date); tapping one opens its link in WebViewActivity.
 * The feed loads off the UI thread; a feed that can't be read leaves the list empty.
 */
public class News extends ListActivity {

	private BannerImageView bannerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);

		TextView vTitle = (TextView) findViewById(R.id.bf_list_title);
		ImageView vIcon = (ImageView) findViewById(R.id.bf_list_icon);
		vTitle.setText(R.string.news_title);
		vIcon.setImageResource(R.drawable.news_icon);

		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);

		// Parsing reads the network, so it runs in doInBackground, and the list stays without an
		// adapter until onPostExecute sets one.
		new LoadFeedTask().execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes the same list NewsAdapter was built on, so this is the Message drawn in
		// the tapped row.
		Message item = (Message) getListAdapter().getItem(position);
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("TITLE", getString(R.string.news_title));
		intent.putExtra("TYPE", "LINK");
		intent.putExtra("HTML", "");
		intent.putExtra("URL", item.getLink());
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// bannerView is made in onCreate, which runs before onStart, so it is set here; stopping
		// it in onStop halts the banners while the screen is hidden.
		bannerView.startBanners();
	}

	@Override
	public void onStop() {
		super.onStop();
		bannerView.stopBanners();
	}

	private class LoadFeedTask extends AsyncTask<Void, Void, List<Message>> {
		@Override
		protected List<Message> doInBackground(Void... none) {
			try {
				return FeedParserFactory.getParser().parse();
			} catch (RuntimeException e) {
				// Returning an empty list rather than null means a failed read still gets an
				// adapter, just with no rows.
				FQUtils.logEvent(Log.ERROR, "News", "LoadFeedTask", "feed not read: " + e);
				return new ArrayList<Message>();
			}
		}

		@Override
		protected void onPostExecute(List<Message> messages) {
			// onPostExecute runs on the UI thread, where the adapter may be set; News.this is the
			// enclosing activity.
			setListAdapter(new NewsAdapter(News.this, messages));
		}
	}

	private class NewsAdapter extends ArrayAdapter<Message> {

		public NewsAdapter(Context context, List<Message> items) {
			super(context, R.layout.news_list_row, items);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			// Only a missing row is inflated, and recycled rows are reused; attachToRoot is false
			// because the ListView adds the row itself.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.news_list_row, parent, false);
			}
			Message msg = getItem(position);
			((TextView) v.findViewById(R.id.news_cell1)).setText(msg.getTitle());
			((TextView) v.findViewById(R.id.news_cell2)).setText(msg.getDate());
			return v;
		}
	}
}

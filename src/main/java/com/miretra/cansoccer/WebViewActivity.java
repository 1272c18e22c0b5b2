/*
 * Shows either a remote web page or an inline HTML fragment in a WebView, driven by string extras
 * from the launching intent, with an optional banner strip below. onCreate copies the extras into
 * a ContentValues map and passes it to init, which sets the title and then configures and loads
 * the WebView. onCreate then decides whether to add banners, and onStart and onStop later read the
 * same map to start and stop them.
 */
package com.miretra.cansoccer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewActivity extends Activity {

	private ProgressDialog mProgressDialog;
	/**
	 * Holds every intent extra as a string and is shared by onCreate, onStart and onStop.
	 */
	private ContentValues mCV;
	private BannerImageView bannerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout);

		mCV = new ContentValues();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Each extra is read with getString, so an extra that is not a String is stored as
			// null.
			for (String key : bundle.keySet()) {
				mCV.put(key, bundle.getString(key));
			}
			// init runs only when extras exist; with none, the WebView is left unconfigured and
			// empty.
			init(mCV);
		}

		// Only the presence of the key suppresses banners; its value is ignored.
		if (!mCV.containsKey("NO_BANNERS")) {
			bannerView = new BannerImageView(this);
			FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
			bannerLayout.addView(bannerView);
		}
	}

	public void init(ContentValues cv) {

		TextView tvTitle = findViewById(R.id.title);
		ImageView ivIcon = findViewById(R.id.title_icon);
		final ProgressBar progress = findViewById(R.id.title_progress);

		tvTitle.setText(cv.getAsString("TITLE"));
		ivIcon.setVisibility(View.GONE);
		WebView wv = findViewById(R.id.web_view);

		// Upper-casing lets "link" or "Link" match; missing keys fall back to empty strings, which
		// make the loading step below do nothing.
		String type = cv.containsKey("TYPE") ? cv.getAsString("TYPE").toUpperCase() : "";
		String url = cv.containsKey("URL") ? cv.getAsString("URL") : "";
		String html = cv.containsKey("HTML") ? cv.getAsString("HTML") : "";
		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
		// anything it cannot parse.
		String bgColor = cv.containsKey("BG_COLOR") ? cv.getAsString("BG_COLOR") : "#000000";

		// Only LINK pages get JavaScript, zoom and the fixed user agent; PAGE content keeps the
		// WebView defaults.
		if ("LINK".equals(type)) {
			WebSettings webSettings = wv.getSettings();
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webSettings.setUseWideViewPort(true);
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			String userAgentStr = "Mozilla/5.0 (Linux; U; Android VERSION_RELEASE; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
			webSettings.setUserAgentString(userAgentStr);

			// A percentage for setInitialScale, so the default 30 shows the page at 30% zoom; a
			// non-numeric SCALE throws NumberFormatException.
			int scale = cv.containsKey("SCALE") ? Integer.parseInt(cv.getAsString("SCALE")) : 30;
			wv.setInitialScale(scale);
		}

		wv.setBackgroundColor(Color.parseColor(bgColor));

		wv.setWebViewClient(new WebViewClient() {
			// Loads each followed link in this same WebView rather than handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				FQUtils.logEvent(Log.DEBUG, "WebViewActivity", "shouldOverrideUrlLoading", "url: " + url);
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				FQUtils.logEvent(Log.DEBUG, "WebViewActivity", "onPageStarted", "url: " + url);
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				FQUtils.logEvent(Log.DEBUG, "WebViewActivity", "onPageFinished", "url: " + url);
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				FQUtils.logEvent(Log.DEBUG, "WebViewActivity", "onLoadResource", "url: " + url);
			}
		});

		if (url.contains("mobile.twitter.com/#!")) {
			url = url.replace("mobile.twitter.com/#!", "mobile.twitter.com");
		}

		if ("LINK".equals(type)) {
			if (url.length() > 0) {
				wv.loadUrl(url);
			}
		} else if ("PAGE".equals(type)) {
			if (html.length() > 0) {
				String encodedHtml = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + html + "</body></html>";
				try {
					// URLEncoder turns spaces into "+", so they are put back; a literal "+" in the
					// HTML was encoded as "%2B" and is unaffected.
					wv.loadData(URLEncoder.encode(encodedHtml, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Mirrors the onCreate check, because bannerView exists only when NO_BANNERS was absent.
		if (!mCV.containsKey("NO_BANNERS")) {
			bannerView.startBanners();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!mCV.containsKey("NO_BANNERS")) {
			bannerView.stopBanners();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

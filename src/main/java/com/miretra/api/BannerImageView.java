package com.miretra.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the banners of Constants.Banners in turn, each for its duration, between startBanners and
 * stopBanners. Images are fetched (and cached) off the UI thread by ImageHelper; a banner whose
 * image can't be had leaves the view empty for its turn. A tap starts the shown banner's action.
 */
public class BannerImageView extends ImageView {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** index in Constants.Banners of the next banner to show */
	private int mNext = 0;
	/** the banner whose image is on screen, or null */
	private Banner mShown;
	/** bumped by stopBanners, so that images still loading for a stopped rotation are dropped */
	private int mRun = 0;

	private final Runnable mRotate = new Runnable() {
		public void run() {
			ArrayList<Banner> banners = Constants.Banners;
			if (banners.isEmpty()) return;
			if (mNext >= banners.size()) mNext = 0;
			final Banner banner = banners.get(mNext++);
			final int run = mRun;
			new Thread() {
				public void run() {
					final Bitmap bm = ImageHelper.getThumbnailBitmap(banner.getUrl(), banner.getId());
					mHandler.post(new Runnable() {
						public void run() {
							if (run != mRun) return;
							setImageBitmap(bm);
							mShown = bm == null ? null : banner;
						}
					});
				}
			}.start();
			mHandler.postDelayed(this, banner.getDuration() * 1000L);
		}
	};

	public BannerImageView(Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mShown != null && mShown.getAction() != null) getContext().startActivity(mShown.getAction());
			}
		});
	}

	/** Starts (or restarts) the rotation with the next banner. */
	public void startBanners() {
		stopBanners();
		mRotate.run();
	}

	public void stopBanners() {
		mHandler.removeCallbacks(mRotate);
		mRun++;
	}
}

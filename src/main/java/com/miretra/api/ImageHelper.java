package com.miretra.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches images over http, caches them in Constants.IMAGE_CACHE_DIR and dresses them up. */
public class ImageHelper {

	/**
	 * The int names what the image belongs to (an act's NID, or a caller's own number) and does
	 * not change the image: the cache is keyed by the URL, so every caller shares one copy.
	 */
	public static Bitmap getThumbnailBitmap(String url, int nid) {
		return getThumbnailBitmap(url, nid, false, false);
	}

	/**
	 * Returns the image at url (from the cache, else fetched and cached), or null when there is
	 * none. scale: resize it to a tnSize x tnSize dp square; refresh: fetch it again even when
	 * cached (the cached copy serves if that fails).
	 */
	public static Bitmap getThumbnailBitmap(String url, int tnSize, boolean scale, boolean refresh) {
		if (url == null) return null;
		File file = new File(Constants.IMAGE_CACHE_DIR, "img_" + Integer.toHexString(url.hashCode()));
		if ((refresh || !file.exists()) && !fetch(url, file) && !file.exists()) return null;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null && scale) {
			int px = FQUtils.convertDipToPx(Constants.APP_CONTEXT, tnSize);
			bitmap = Bitmap.createScaledBitmap(bitmap, px, px, true);
		}
		return bitmap;
	}

	/** Downloads url into file (through a temporary file, so no half image is cached). */
	private static boolean fetch(String url, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					FQUtils.logEvent(Log.WARN, "ImageHelper", "fetch", url + ": HTTP "
							+ conn.getResponseCode());
					return false;
				}
				File part = new File(file.getPath() + ".part");
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				out.close();
				in.close();
				return part.renameTo(file);
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			FQUtils.logEvent(Log.WARN, "ImageHelper", "fetch", url + ": " + e);
			return false;
		}
	}

	/**
	 * Returns a copy of bitmap with rounded corners. The corner radius is pixels times scale (the
	 * float is a factor, such as a screen density, applied to the radius).
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, float scale) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		float radius = pixels * scale;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Returns a copy of thumbnail with the play button drawn in its centre; null without a thumbnail. */
	public static Bitmap addPlayButton(Bitmap thumbnail, Bitmap playButton) {
		if (thumbnail == null) return null;
		Bitmap output = thumbnail.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(output).drawBitmap(playButton, (output.getWidth() - playButton.getWidth()) / 2f,
				(output.getHeight() - playButton.getHeight()) / 2f, null);
		return output;
	}
}

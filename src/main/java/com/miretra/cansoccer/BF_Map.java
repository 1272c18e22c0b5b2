/*
 * Shows the full map drawable. On newer platforms it goes into a zoomable view, and on older ones
 * into a plain ImageView with its own layout.
 */
package com.miretra.cansoccer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import com.miretra.api.Constants;
import com.miretra.api.ZoomableImageView;

public class BF_Map extends Activity {

	private ZoomableImageView mMap = null;
	private ImageView mMap_4 = null;

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);

		// From Android 2.1 (ECLAIR_MR1) on, a zoomable view is used. Below that, a plain ImageView
		// shows the same drawable.
		if (Constants.APP_BUILD_VERSION >= Build.VERSION_CODES.ECLAIR_MR1) {
			setContentView(R.layout.map_layout);
			
			mMap = (ZoomableImageView) findViewById(R.id.mapview);

			// The whole resource is decoded to one Bitmap and handed to the zoomable view, which
			// then handles scaling it.
			Bitmap map = BitmapFactory.decodeResource(getResources(),
					R.drawable.full_map);

			mMap.setBitmap(map);
		} else {
			setContentView(R.layout.map_4_layout);
			
			mMap_4 = (ImageView) findViewById(R.id.mapview_4);
			mMap_4.setImageBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.full_map));
		}
	}
}

package com.miretra.cansoccer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.miretra.api.Constants;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Starts the app as a phone would, with the stub server standing in for its hosts:
 * `mvn -q test -Dtest=Start` (see README). Robolectric plays the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		server.useAsProxy();
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(SoccerCanada.class, next).setup().get();
		// the first start loads every table from the data server in the background
		for (int i = 0; i < 100 && Constants.mDBAdapter.getByTable("API_PROCESSING", null,
				"TABLE_NAME='CHECKIN_LOCATIONS'").getCount() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Screen: " + main.getClass().getSimpleName() + " ("
				+ main.getString(R.string.app_name) + ")");
		System.out.println("Played matches: " + Constants.mDBAdapter.getShows(0, "MATCH_RESULTS", null).getCount()
				+ ", upcoming: " + Constants.mDBAdapter.getShows(0, "MATCH_UPCOMING", null).getCount()
				+ ", teams: " + Constants.mDBAdapter.getTeams().getCount());
		server.stop();
	}
}

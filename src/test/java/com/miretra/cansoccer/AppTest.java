package com.miretra.cansoccer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.android.SessionStore;
import com.miretra.api.Constants;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Runs the app as the phone would, with the stub server standing in for its hosts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
		server.useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds (background tasks run on real threads). */
	protected static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) throw new AssertionError("timed out");
	}

	protected static boolean loaded(String table) {
		return Constants.mDBAdapter.getByTable("API_PROCESSING", null,
				"TABLE_NAME='" + table + "'").getCount() > 0;
	}

	/** Opens the main screen as Splash does and waits until the first start has loaded the tables. */
	protected static ActivityController<SoccerCanada> startApp() {
		ActivityController<SoccerCanada> main = Robolectric.buildActivity(SoccerCanada.class).setup();
		waitFor(() -> loaded("CHECKIN_LOCATIONS"));
		return main;
	}

	/** Signs in the stub server's user Anna (friends Ben and Chloe) as a sign-in would. */
	protected static void signIn() {
		Constants.FACEBOOK.signIn("tok-anna", 0, "100001", "Anna Maple",
				"http://media.example/images/user_anna.png");
		SessionStore.save(Constants.FACEBOOK, Constants.APP_CONTEXT);
	}

	/** The screen an activity opened last, built and shown. */
	protected static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}

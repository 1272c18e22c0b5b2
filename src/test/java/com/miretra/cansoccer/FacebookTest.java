package com.miretra.cansoccer;

import static com.miretra.cansoccer.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.miretra.api.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Facebook session at start, and the share button of a match. */
public class FacebookTest extends AppTest {

	/** An old stored session prompts a logout: OK logs out and opens the settings, No only logs out. */
	@Test
	public void oldSessionPromptsLogout() {
		Context app = RuntimeEnvironment.getApplication();
		Facebook old = new Facebook("app");
		old.signIn("tok-old", 0, "100001", "Anna Maple", null);
		SessionStore.save(old, app);
		SoccerCanada main = startApp().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> SessionStore.getFacebookToken(app) == null);
		assertEquals(1, SessionStore.getLocalVersion(app));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertOpens(BF_Settings.class, shadowOf(main).getNextStartedActivity());

		SessionStore.setLocalVersion(app, 0);
		signIn();
		SoccerCanada again = Robolectric.buildActivity(SoccerCanada.class).setup().get();
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> SessionStore.getFacebookToken(app) == null);
		assertEquals(1, SessionStore.getLocalVersion(app));
		assertNull(shadowOf(again).getNextStartedActivity());
		// a stored session at local version 1 asks nothing
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		signIn();
		Robolectric.buildActivity(SoccerCanada.class).setup();
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * A match's Facebook button: signed out it fails with an error toast; with a session held it
	 * signs in (stores the session) and posts the match to the feed.
	 */
	@Test
	public void shareButtonSignsInAndPosts() {
		Context app = RuntimeEnvironment.getApplication();
		startApp();
		Facebook.lastDialogAction = null;
		Match_Info upcoming = open(Match_Info.class, match(304, "Canada vs United States"));
		upcoming.findViewById(R.id.facebook_post).performClick();
		assertEquals("Not posted to Facebook", ShadowToast.getTextOfLatestToast());
		assertNull(Facebook.lastDialogAction);
		assertNull(SessionStore.getFacebookToken(app));

		Constants.FACEBOOK.signIn("tok-anna", 0, "100001", "Anna Maple", null);
		upcoming.findViewById(R.id.facebook_post).performClick();
		assertEquals("tok-anna", SessionStore.getFacebookToken(app));
		assertEquals(1, SessionStore.getLocalVersion(app));
		assertTrue(ShadowToast.showedToast("Signed in to Facebook"));
		assertEquals("Posted to Facebook", ShadowToast.getTextOfLatestToast());
		assertEquals("feed", Facebook.lastDialogAction);
		Bundle p = Facebook.lastDialogParams;
		assertEquals("Canada vs United States ~ Tue, Jun 5, 2040 - 7:30 PM ET/4:30 PM PT", p.getString("caption"));
		assertEquals("http://www.soccer.example/?lang=EN", p.getString("link"));
		assertEquals("@TeamHandleEN. Get the mobile app: http://m.soccer.example", p.getString("description"));
		// a played match posts its date and result
		open(Match_Info.class, match(301, "Canada vs Mexico")).findViewById(R.id.facebook_post).performClick();
		assertEquals("Canada vs Mexico ~ Tue, Jun 7, 2011 ~ 2 - 1", Facebook.lastDialogParams.getString("caption"));
	}
}

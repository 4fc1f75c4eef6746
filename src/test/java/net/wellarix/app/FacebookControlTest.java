/*
 * Calls FacebookControl's static entry points as native code would, answers each activity the game
 * starts for result with a chosen result code and extras, and reads what reached the engine from
 * NativeEngine's recorded calls. answer() takes the last intent started for result, hands the
 * result back to the activity and idles the host so that the reply arrives. logIn() pairs a
 * read-permission login with an OK answer carrying a user id. The app-request tests add requests
 * through GraphApiStandIn and read them back with a GET on /me/apprequests to see which ones were
 * deleted after a login. Every test relaunches the host first.
 */
package net.wellarix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import at.ixrelix.murl.host.GameHost;
import at.ixrelix.murl.host.NativeEngine;

import com.facebook.AccessToken;
import com.facebook.FacebookStandInActivity;
import com.facebook.GraphApiStandIn;
import com.facebook.GraphRequest;
import com.facebook.s;
import com.google.firebase.auth.FirebaseAuth;
import com.villagesgratefulsreplaces.upons.MainActivity;
import com.villagesgratefulsreplaces.upons.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FacebookControl's jobs as native code calls them, with the Facebook stand-in's screens answered. */
@RunWith(RobolectricTestRunner.class)
public class FacebookControlTest {
	/**
	 * The text expected in a reply when an answer carries the error extra "denied".
	 */
	private static final String ERROR = "com.facebook.j: denied";
	private MainActivity activity;

	@Before
	public void launch() {
		activity = GameHost.launch().get();
	}

	/** Answers the stand-in screen the game started last, as the user would. */
	private void answer(int resultCode, Intent data) {
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The result goes back to the activity as if the started screen had returned;
		// GameHost.idle(50) then lets the callbacks reach the engine.
		shadowOf(activity).receiveResult(started, resultCode, data);
		GameHost.idle(50);
	}

	private static Intent value(String value) {
		// EXTRA_VALUE carries the answer: a user id for a login, or a comma-separated list of
		// recipients for a game request.
		return new Intent().putExtra(FacebookStandInActivity.EXTRA_VALUE, value);
	}

	private static Intent error() {
		// With RESULT_CANCELED, the EXTRA_ERROR extra turns a plain cancel into a failure, which
		// is reported with ERROR.
		return new Intent().putExtra(FacebookStandInActivity.EXTRA_ERROR, "denied");
	}

	private void logIn(String userId) {
		FacebookControl.LogInWithReadPermissions(new String[] {"public_profile", "user_friends"});
		answer(Activity.RESULT_OK, value(userId));
	}

	@Test
	public void readLoginSignsInToFirebaseAndLogOutSignsOut() {
		assertNull(FacebookControl.GetUserId());
		logIn("1001");
		// A successful login replies true with no error, and a first login also sends
		// ReplyFirstFacebookLogin.
		assertEquals("ReplyLogin(true, null)", NativeEngine.last("ReplyLogin"));
		assertTrue(NativeEngine.has("ReplyFirstFacebookLogin"));
		// The Firebase value checked here is false after login and true after LogOut.
		assertFalse(FirebaseAuth.getInstance().a().e());
		assertEquals("1001", FacebookControl.GetUserId());
		// The app id comes from the facebook_app_id resource, and the permissions are exactly
		// those asked for, with none declined.
		assertEquals(activity.getString(R.string.facebook_app_id), FacebookControl.GetAppId());
		assertArrayEquals(new String[] {"public_profile", "user_friends"}, FacebookControl.GetPermissions());
		assertEquals(0, FacebookControl.GetDeclinedPermissions().length);

		FacebookControl.LogOut();
		GameHost.idle(50);
		assertTrue(FirebaseAuth.getInstance().a().e());
		assertNull(FacebookControl.GetUserId());
		// LogOut sets every getter back to null, including the arrays, which do not become empty.
		assertNull(FacebookControl.GetAppId());
		assertNull(FacebookControl.GetPermissions());
		assertNull(FacebookControl.GetDeclinedPermissions());
	}

	@Test
	public void publishLoginCancelledFailedThenGranted() {
		String[] publish = {"publish_actions"};
		FacebookControl.LogInWithPublishPermissions(publish);
		answer(Activity.RESULT_CANCELED, null);
		// A cancel without data replies false with a null error, and a cancel with the error extra
		// replies false with ERROR; neither sets a user.
		assertEquals("ReplyLogin(false, null)", NativeEngine.last("ReplyLogin"));
		FacebookControl.LogInWithPublishPermissions(publish);
		answer(Activity.RESULT_CANCELED, error());
		assertEquals("ReplyLogin(false, " + ERROR + ")", NativeEngine.last("ReplyLogin"));
		assertNull(FacebookControl.GetUserId());
		FacebookControl.LogInWithPublishPermissions(publish);
		answer(Activity.RESULT_OK, value("1001"));
		assertEquals("ReplyLogin(true, null)", NativeEngine.last("ReplyLogin"));
		// The publish login reports only the publish permission it asked for.
		assertArrayEquals(publish, FacebookControl.GetPermissions());
	}

	@Test
	public void cachedTokenAtStartIsALogin() {
		assertFalse(NativeEngine.has("ReplyLogin"));
		logIn("1001");
		// Relaunches the host after a login has been made, then checks the last login reply.
		GameHost.launch();
		assertEquals("ReplyLogin(true, null)", NativeEngine.last("ReplyLogin"));
	}

	@Test
	public void appRequestsOfThisAppAreForwardedToFirebaseAndDeleted() {
		String mine = GraphApiStandIn.addAppRequest(activity.getString(R.string.facebook_app_id), "2002", "1001", "Ann", "lives");
		// Only the request tagged with this app's facebook_app_id is handled; the one tagged "999"
		// must remain afterwards.
		String other = GraphApiStandIn.addAppRequest("999", "2003", "1001", "Ann", "lives");
		logIn("1001");
		// Idling lets the request check that follows the login run before Firebase is asked.
		GameHost.idle(100);
		FirebaseControl.DoReceiveFacebookRequests("2002", false);
		GameHost.idle(50);
		// The engine receives the sender ids mapped to their names as a JSON object.
		assertEquals("ReplyReceiveFacebookRequests({\"1001\":\"Ann\"})", NativeEngine.last("ReplyReceiveFacebookRequests"));
		String left = appRequests();
		assertFalse(left.contains("\"" + mine + "\""));
		assertTrue(left.contains("\"" + other + "\""));
	}

	private static String appRequests() {
		String[] left = new String[1];
		// The callback stores its result in a one-slot array because a lambda cannot assign a
		// local; idling lets the callback run before the value is returned.
		new GraphRequest(AccessToken.a(), "/me/apprequests", null, s.GET, response -> left[0] = response.c()).j();
		GameHost.idle(50);
		return left[0];
	}

	@Test
	public void appRequestCallsThatFailLeaveTheRequestForTheNextLogin() {
		String mine = GraphApiStandIn.addAppRequest(activity.getString(R.string.facebook_app_id), "2002", "1001", "Ann", "lives");
		try {
			// Offline: the check after the login gets no response body.
			GraphApiStandIn.setReachable(false);
			logIn("1001");
			// The network goes away between the check's GET and the DELETE that it starts.
			GraphApiStandIn.setReachable(true);
			FacebookControl.LogInWithReadPermissions(new String[] {"public_profile"});
			// Answered here without answer(), so nothing idles before the GET below is queued.
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, value("1001"));
			new GraphRequest(AccessToken.a(), "/me/apprequests", null, s.GET, response -> GraphApiStandIn.setReachable(false)).j();
			GameHost.idle(100);
		} finally {
			// Reachability is restored in finally, so a failed step cannot leave the network off
			// for the assertions that follow.
			GraphApiStandIn.setReachable(true);
		}
		assertTrue(appRequests().contains("\"" + mine + "\""));
		// Both failed attempts left the request in place; a login with the network up then removes
		// it.
		logIn("1001");
		GameHost.idle(100);
		assertFalse(appRequests().contains("\"" + mine + "\""));
	}

	@Test
	public void loginBehaviorAndDefaultAudienceKeepKnownValues() {
		for (int i = 0; i <= 3; i++) {
			FacebookControl.SetLoginBehavior(i);
			assertEquals(i, FacebookControl.GetLoginBehavior());
		}
		FacebookControl.SetLoginBehavior(4);
		// An unknown value leaves the last known one: 4 after 3 stays 3, and below, -1 after 2
		// stays 2.
		assertEquals(3, FacebookControl.GetLoginBehavior());
		for (int i = 0; i <= 2; i++) {
			FacebookControl.SetDefaultAudience(i);
			assertEquals(i, FacebookControl.GetDefaultAudience());
		}
		FacebookControl.SetDefaultAudience(-1);
		assertEquals(2, FacebookControl.GetDefaultAudience());
	}

	@Test
	public void analyticsLimitEventsAndPurchases() {
		FacebookControl.SetLimitAnalyticsData(true);
		// The limit is reported as the int 1 or 0 rather than as a boolean.
		assertEquals(1, FacebookControl.IsAnalyticsDataLimited());
		FacebookControl.SetLimitAnalyticsData(false);
		assertEquals(0, FacebookControl.IsAnalyticsDataLimited());
		FacebookControl.LogEvent("level_up");
		FacebookControl.LogPurchase(0.99, "EUR");
		java.util.List<String> logged = com.facebook.a.g.recorded();
		// The last two recorded entries are the event name and then the purchase, recorded as
		// fb_mobile_purchase with its amount and currency.
		assertEquals("[level_up, fb_mobile_purchase 0.99 EUR]", logged.subList(logged.size() - 2, logged.size()).toString());
	}

	/** Sends through a dialog three times: answered with ok, cancelled, failed. */
	private void dialog(Runnable send, Intent ok, String reply, String okArgs, String cancelArgs) {
		// The failed case expects the cancel text with null replaced by ERROR; for example, "0,
		// null" becomes "0, com.facebook.j: denied".
		String[] expected = {okArgs, cancelArgs, cancelArgs.replace("null", ERROR)};
		Intent[] results = {ok, null, error()};
		for (int i = 0; i < 3; i++) {
			send.run();
			// Only the first answer is RESULT_OK; cancel and failure both use RESULT_CANCELED and
			// are told apart by the error extra.
			answer(i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, results[i]);
			assertEquals(reply + "(" + expected[i] + ")", NativeEngine.last(reply));
		}
	}

	@Test
	public void gameRequestRepliesRecipients() {
		// Two comma-separated recipient ids in the answer give a count of 2, and a cancel gives 0.
		dialog(() -> FacebookControl.SendGameRequest("Help me", "lives"), value("2002, 2003"), "ReplyGameRequest", "2, null", "0, null");
	}

	@Test
	public void inviteReplies() {
		// The invite needs no extras: an OK answer with an empty intent already counts as success.
		dialog(() -> FacebookControl.SendInvite("CODE1"), new Intent(), "ReplyInvite", "true, null", "false, null");
	}

	@Test
	public void messengerReplies() {
		// Messenger replies the same way as the invite, true on OK and false otherwise.
		dialog(() -> FacebookControl.SendMessenger("https://example.com/join", "CODE1"), new Intent(), "ReplyMessenger", "true, null", "false, null");
	}
}

package net.wellarix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlLog;
import at.ixrelix.murl.MurlAddon;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.a.g;
import com.facebook.e;
import com.facebook.h;
import com.facebook.j;
import com.facebook.login.d;
import com.facebook.m;
import com.facebook.r;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.c;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bridge between native Murl code and the Facebook SDK. The static entry points reach the instance
 * through sFacebookControl, so the Activity constructor must have run first.
 */
public class FacebookControl implements MurlAddon {

	private MurlActivityBase mActivity;
	private e mCallbackManager;
	private g mAppEventsLogger;

	/**
	 * Set only by the Activity constructor. Static methods dereference it and throw
	 * NullPointerException while it is unset.
	 */
	static private FacebookControl sFacebookControl;
	
	// Native methods
	public static native void ReplyLogin(final boolean succeeded, final String errorDescription);
	public static native void ReplyInvite(final boolean succeeded, final String errorDescription);
	public static native void ReplyGameRequest(final int numMembers, final String errorDescription);
	public static native void ReplyMessenger(final boolean succeeded, final String errorDescription);
	
	/**
	 * Leaves mActivity null and does not set sFacebookControl.
	 */
	public FacebookControl()
	{
	}

	public FacebookControl(Activity activity)
	{
		// Each instance built with an Activity replaces the static reference, so the latest one
		// wins.
		sFacebookControl = this;
		mActivity = (MurlActivityBase)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MurlLog.logInfo("Murl", "FacebookControl::onCreate()");

		g.a(mActivity.getApplication());
		mAppEventsLogger = g.a((Context) mActivity.getApplication());

		AccessToken accessToken = AccessToken.a();
		// A cached token that passes the j() check is reported to native code as a login, without
		// showing any dialog.
		if (accessToken != null && !accessToken.j()) {
			ReplyLogin(true, null);
		}

		// onActivityResult uses this manager, so onCreate must run before any result arrives.
		mCallbackManager = e.a_2.a();
		com.facebook.login.g.c().a(mCallbackManager, new h<com.facebook.login.h>() {
			@Override
			public void onSuccess(com.facebook.login.h loginResult) {
				Set<String> grantedPermissions = loginResult.b();
				Set<String> deniedPermissions = loginResult.c();
				MurlLog.logInfo("Murl", "LoginResult::onSuccess() granted: " + grantedPermissions.toString() + " denied: " + deniedPermissions.toString());
				// Native code hears of success before the Firebase sign-in is started.
				ReplyLogin(true, null);

				// The user just logged in. We use the login token to get the additional
				// auth credentials for firebase
				FirebaseControl.sFirebaseControl.SignInWithFacebook(loginResult.a());
				// Pending app requests are processed after every successful login.
				CheckAppRequestedToMe();
			}

			@Override
			public void onCancel() {
				MurlLog.logInfo("Murl", "LoginResult::onCancel()");
				ReplyLogin(false, null);
			}

			@Override
			public void onError(j exception) {
				MurlLog.logInfo("Murl", "LoginResult::onError()" + exception.toString());
				ReplyLogin(false, exception.toString());
			}
		});
	}
	
	public void CheckAppRequestedToMe(){
		AccessToken accessToken = AccessToken.a();
		if(accessToken != null) {
			new GraphRequest(accessToken, "/me/apprequests", null, com.facebook.s.GET, new GraphRequest.b_2() {
				@Override
				public void onCompleted(r response) {
					// A request that got no response (e.g. no network) has no raw body to parse.
					if(response!=null && response.c()!=null) {
						MurlLog.logInfo("Murl", response.c());
						com.google.gson.Gson gson = new com.google.gson.Gson();
						// The casts below assume nested objects parse to com.google.gson.internal.LinkedTreeMap and
						// arrays to ArrayList. Any other shape throws ClassCastException.
						Map<String, Object> responseData = gson.fromJson(response.c(), new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
						}.getType());
						if (responseData.containsKey("data")) {
							ArrayList dataList = (ArrayList<com.google.gson.internal.LinkedTreeMap>) responseData.get("data");
							if (dataList != null) {
								for (Object data : dataList) {
									com.google.gson.internal.LinkedTreeMap dataObj = (com.google.gson.internal.LinkedTreeMap) data;
									com.google.gson.internal.LinkedTreeMap application = (com.google.gson.internal.LinkedTreeMap) dataObj.get("application");
									if (application != null) {
										String appId = (String) application.get("id");
										MurlLog.logInfo("Murl", "AppId" + appId);
										// The identifier is looked up in package "com.zg.uut.dev".
										// getIdentifier returns 0 when the name is absent there.
										int appIdRes = sFacebookControl.mActivity.getResources().getIdentifier("facebook_app_id", "string", "com.zg.uut.dev");
										// Only handle requests sent by this app
										if (appId.equals(sFacebookControl.mActivity.getString(appIdRes))) {
											com.google.gson.internal.LinkedTreeMap to = (com.google.gson.internal.LinkedTreeMap) dataObj.get("to");
											// A missing "to" or "from" leaves the ids null, and
											// they are passed on as null.
											String facebookId = null;
											String toName = null;
											if (to != null) {
												facebookId = (String) to.get("id");
												toName = (String) to.get("name");
											}
											com.google.gson.internal.LinkedTreeMap from = (com.google.gson.internal.LinkedTreeMap) dataObj.get("from");
											String fromId =null;
											if (from != null) {
												fromId = (String) from.get("id");
											}
											String requestId = (String) dataObj.get("id");
											// Each matching request is deleted first. The Firebase
											// forward happens only if the delete succeeds.
											DeleteAndSendRequest(requestId,fromId,facebookId,toName);
										}
									}

								}
							}
						}
						MurlLog.logInfo("Murl", "Contains data" + (responseData.containsKey("data")));
					}
				}
			}).j();
		}
	}

	public void DeleteAndSendRequest(final String requestId, final String fromID,final String toID,final String toName){
		AccessToken accessToken = AccessToken.a();
		// No call is made without a token or a request id.
		if(accessToken != null && requestId!=null) {
			new GraphRequest(accessToken, requestId, null, com.facebook.s.DELETE, new GraphRequest.b_2() {
				@Override
				public void onCompleted(r response) {
					com.google.gson.Gson gson = new com.google.gson.Gson();
					Map<String, Object> responseData = gson.fromJson(response.c(), new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
					}.getType());
					// Only a JSON boolean true counts; a string "true" does not. A request that got
					// no response has no raw body, so no map.
					boolean success = responseData != null && Boolean.TRUE.equals(responseData.get("success"));
					if(success){
						// Forwarding only after the delete means a later /me/apprequests check
						// does not return the same request again.
						FirebaseControl.sFirebaseControl.DoSendFacebookRequest(fromID,toID,toName);
						MurlLog.logInfo("Murl", "DeleteAndSendRequest completed:" + response.c());
					}else{
						Object error = responseData != null ? responseData.get("error") : null;
						MurlLog.logInfo("Murl","DeleteAndSendRequest went wrong:"+error);
					}
				}
			}).j();
		}
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onRestart()
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		MurlLog.logInfo("Murl", "FacebookControl::onActivityResult()");
		// Login and dialog callbacks fire only when results are forwarded to the callback manager.
		mCallbackManager.a(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}
	
	private void DoLogInWithReadPermissions(final String[] permissions)
	{
		// Arrays.asList wraps the array; it does not copy it.
		List<String> permissionList = Arrays.asList(permissions);
		MurlLog.logInfo("Murl", "FacebookControl::LogInWithReadPermissions() " + permissionList.toString());
		com.facebook.login.g.c().a(mActivity, permissionList);
	}

	private void DoLogInWithPublishPermissions(final String[] permissions)
	{
		List<String> permissionList = Arrays.asList(permissions);
		MurlLog.logInfo("Murl", "FacebookControl::LogInWithPublishPermissions() " + permissionList.toString());
		com.facebook.login.g.c().b(mActivity, permissionList);
	}

	/**
	 * METHOD for MURL -> JAVA
	 * Set the audience to use for publish permissions
	 * @param value 0 -> FRIENDS, 1-> ONLY_ME, 2 -> EVERYONE
	 */
	static void SetDefaultAudience(int value) {
		// Values other than 0–2 are ignored, and the audience stays unchanged.
		if (value==0) {
			com.facebook.login.g.c().a(com.facebook.login.a_2.FRIENDS);
		} else if (value==1) {
			com.facebook.login.g.c().a(com.facebook.login.a_2.ONLY_ME);
		} else if (value==2) {
			com.facebook.login.g.c().a(com.facebook.login.a_2.EVERYONE);
		}
	}

	/**
	 * METHOD for MURL -> JAVA
	 * Set the login behavior to use with loginWithPublishPermissions and loginWithReadPermissions
	 * @param value 0 -> NATIVE_WITH_FALLBACK, 1-> WEB_ONLY, 2 -> DEVICE_AUTH, 3 -> WEB_VIEW_ONLY
	 */
	static void SetLoginBehavior(int value) {
		// Values other than 0–3 are ignored, and the behavior stays unchanged.
		if (value==0) {
			com.facebook.login.g.c().a(d.NATIVE_WITH_FALLBACK);
		} else if (value==1) {
			com.facebook.login.g.c().a(d.WEB_ONLY);
		} else if (value==2) {
			com.facebook.login.g.c().a(d.DEVICE_AUTH);
		} else if (value==3) {
			com.facebook.login.g.c().a(d.WEB_VIEW_ONLY);
		}
	}

	/**
	 * METHOD for MURL -> JAVA
	 * Log in with read permissions
	 * @param permissions 	 An array of String for the permissions desired
	 */
	static void LogInWithReadPermissions(final String[] permissions) {
		sFacebookControl.DoLogInWithReadPermissions(permissions);
	}

	/**
	 * METHOD for MURL -> JAVA
	 * Log an app event
	 * @param token  the event name
	 */
	static void LogEvent(final String token) {
		sFacebookControl.mAppEventsLogger.a(token);
	}
	
	/**
	 * METHOD for MURL -> JAVA
	 * Log in with publish permissions
	 * @param permissions 	 An array of String for the permissions desired
	 */
	static void LogInWithPublishPermissions(final String[] permissions) {
		sFacebookControl.DoLogInWithPublishPermissions(permissions);
	}
	
	/**
	 * METHOD for MURL -> JAVA
	 * Get the current logged-in user id
	 * @return 	 The userId or null if not logged in
	 */
	static String GetUserId() {
		String userId = null;
		AccessToken accessToken = AccessToken.a();
		if (accessToken != null) {
			userId = accessToken.i();
		}
		return userId;
	}
	
	/**
	 * METHOD for MURL -> JAVA
	 * Get the app id of the current access token
	 * @return 	 The appId or null if not logged in
	 */
	static String GetAppId() {
		String appId = null;
		AccessToken accessToken = AccessToken.a();
		if (accessToken != null) {
			appId = accessToken.h();
		}
		return appId;
	}
	
	/**
	 * METHOD for MURL -> JAVA
	 * Get the current logged-in user permissions
	 * @return 	 An array of String with the permissions or null if not logged in
	 */		
	static String[] GetPermissions() {
		String[] permissions = null;
		AccessToken accessToken = AccessToken.a();
		if (accessToken != null) {
			Set<String> permissionSet = accessToken.d();
			// The array is sized to the set, so toArray fills it in place. An empty set gives an
			// empty array; null means there is no token.
			permissions = new String[permissionSet.size()];
			permissions = permissionSet.toArray(permissions);
		}
		return permissions;
	}
	
	
	/**
	 * METHOD for MURL -> JAVA
	 * Get the current logged-in user permissions that were not accepted by the user
	 * @return 	 An array of String with the permissions or null if not logged in
	 */	
	static String[] GetDeclinedPermissions() {
		String[] permissions = null;
		AccessToken accessToken = AccessToken.a();
		if(accessToken != null) {
			Set<String> permissionSet = accessToken.e();
			// Same sizing as GetPermissions: an empty set gives an empty array, not null.
			permissions = new String[permissionSet.size()];
			permissions = permissionSet.toArray(permissions);
		}
		return permissions;
	}

	/**
	 * METHOD for MURL -> JAVA
	 * Get the behavior with loginWithPublishPermissions and loginWithReadPermissions
	 * @return 	 0 -> NATIVE_WITH_FALLBACK, 1-> WEB_ONLY, 2 -> DEVICE_AUTH, 3 -> WEB_VIEW_ONLY
	 */	
	static int GetLoginBehavior() {
		d behavior = com.facebook.login.g.c().d();
		
		if (behavior == d.NATIVE_WITH_FALLBACK) {
			return 0;
		} else if (behavior == d.WEB_ONLY) {
			return 1;
		} else if (behavior == d.DEVICE_AUTH) {
			return 2;
		} else if (behavior == d.WEB_VIEW_ONLY) {
			return 3;
		}
		
		// Unknown or null behaviors also return 0, so 0 does not prove NATIVE_WITH_FALLBACK.
		return 0;
	}
	
	/**
	 * Returns 0 for FRIENDS, 1 for ONLY_ME and 2 for EVERYONE, matching SetDefaultAudience.
	 * Anything else also returns 0.
	 */
	static int GetDefaultAudience() {
		com.facebook.login.a_2 audience = com.facebook.login.g.c().e();
		if (audience == com.facebook.login.a_2.FRIENDS) {
			return 0;
		} else if (audience == com.facebook.login.a_2.ONLY_ME) {
			return 1;
		} else if (audience == com.facebook.login.a_2.EVERYONE) {
			return 2;
		}
		return 0;
	}

	/**
	 * METHOD for MURL -> JAVA
	 * Queries whether the "Limit Event Usage" option is set.
	 */	
	static int IsAnalyticsDataLimited() {
		// The boolean is passed to native code as 1 or 0.
		return m.b(sFacebookControl.mActivity)?1:0;
	}
	
	/**
	 * METHOD for MURL -> JAVA
	 * Sets whether the app enables the "Limit Event Usage" option.
	 */	
	static void SetLimitAnalyticsData(boolean limited) {
		m.a(sFacebookControl.mActivity, limited);
	}
	
	/**
	 * METHOD for MURL -> JAVA
	 * Logout
	 */	
	static void LogOut() {
		MurlLog.logInfo("Murl", "FacebookControl::LogOut()");
		com.facebook.login.g.c().f();
		// The Firebase sign-out always follows the Facebook logout.
		FirebaseControl.sFirebaseControl.SignOutFromFacebook();
	}
	
	/**
	 * METHOD for MURL -> JAVA
	 * logPurchase
	 * @param value  price
	 * @param currency  the currency
	 */	
	static void LogPurchase(double value, final String currency) {
		// BigDecimal.valueOf goes through Double.toString, so 0.99 stays 0.99.
		// Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217.
		sFacebookControl.mAppEventsLogger.a(BigDecimal.valueOf(value), Currency.getInstance(currency));
	}
	
	/**
	 * METHOD for MURL -> JAVA
	 * Send a GameRequest to external users
	 */
	static void SendGameRequest(final String message, final String data) {

		// If this check fails, no dialog is shown and ReplyGameRequest is never called.
		if (com.facebook.share.widget.b_2.e()) {
			GameRequestContent content = new GameRequestContent.b_2()
					.b(message)
					.a(data)
					.a(GameRequestContent.c.APP_NON_USERS)
					.a();

			com.facebook.share.widget.b_2 gameRequestDialog = new com.facebook.share.widget.b_2(sFacebookControl.mActivity);
			gameRequestDialog.a(sFacebookControl.mCallbackManager, new h<com.facebook.share.widget.b_2.a_2>() {
				@Override
				public void onSuccess(com.facebook.share.widget.b_2.a_2 result) {
					// On success the reply carries the number of recipients.
					int numRequest = result.a().size();
					MurlLog.logInfo("Murl", "GameRequestDialogResult::onSuccess(): " + numRequest);
					ReplyGameRequest(numRequest, null);
				}

				@Override
				public void onCancel() {
					MurlLog.logInfo("Murl", "GameRequestDialogResult::onCancel()");
					// Cancel and error both report 0; only an error adds a description.
					ReplyGameRequest(0, null);
				}

				@Override
				public void onError(j error) {
					MurlLog.logInfo("Murl", "GameRequestDialogResult::onError()" + error.toString());
					ReplyGameRequest(0, error.toString());
				}
			});

			MurlLog.logInfo("Murl", "GameRequestDialogResult::show()");
			gameRequestDialog.b(content);
		}
	}

	/**
	 * METHOD for MURL -> JAVA
	 * Send an invitation to install the app
	 */
	static void SendInvite(final String referralCode) {

		// If this check fails, ReplyInvite is never called.
		if (com.facebook.share.widget.a_2.e()) {
			AppInviteContent content = new AppInviteContent.a_2()
					.a(referralCode)
					.a();

			com.facebook.share.widget.a_2 appInviteDialog = new com.facebook.share.widget.a_2(sFacebookControl.mActivity);
			appInviteDialog.a(sFacebookControl.mCallbackManager, new h<com.facebook.share.widget.a_2.b_2>() {
				@Override
				public void onSuccess(com.facebook.share.widget.a_2.b_2 result) {
					MurlLog.logInfo("Murl", "AppInviteDialogResult::onSuccess()");
					ReplyInvite(true, null);
				}

				@Override
				public void onCancel() {
					MurlLog.logInfo("Murl", "AppInviteDialogResult::onCancel()");
					ReplyInvite(false, null);
				}

				@Override
				public void onError(j error) {
					MurlLog.logInfo("Murl", "AppInviteDialogResult::onError()" + error.toString());
					ReplyInvite(false, error.toString());
				}
			});

			MurlLog.logInfo("Murl", "AppInviteDialogResult::show()");
			appInviteDialog.b(content);
		}
	}

	/**
	 * METHOD for MURL -> JAVA
	 * Send a message to Facebook Messenger
	 */
	static void SendMessenger(final String url, final String referralCode) {

		// If this check fails, ReplyMessenger is never called.
		if (c.a(ShareLinkContent.class)) {
			ShareLinkContent content = new ShareLinkContent.a_2()
					.a(Uri.parse(url))
					.a();

			c messageDialog = new c(sFacebookControl.mActivity);
			messageDialog.a(sFacebookControl.mCallbackManager, new h<com.facebook.share.b_2.a_2>() {
				@Override
				public void onSuccess(com.facebook.share.b_2.a_2 result) {
					MurlLog.logInfo("Murl", "MessageDialogResult::onSuccess()");
					ReplyMessenger(true, null);
				}

				@Override
				public void onCancel() {
					MurlLog.logInfo("Murl", "MessageDialogResult::onCancel()");
					ReplyMessenger(false, null);
				}

				@Override
				public void onError(j error) {
					MurlLog.logInfo("Murl", "MessageDialogResult::onError()" + error.toString());
					ReplyMessenger(false, error.toString());
				}
			});

			MurlLog.logInfo("Murl", "MessageDialogResult::show()");
			messageDialog.b(content);
		}
	}
}

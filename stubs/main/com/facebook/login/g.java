// Stand-in for the Facebook SDK's login manager (LoginManager): a login starts the stand-in login
// screen for result; the user id it returns becomes the current access token (app id from
// facebook_app_id, the asked permissions granted). Login behaviour and default audience are kept
// here and shown on the login screen; logging out clears the token.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookStandInActivity;
import com.facebook.e;
import com.facebook.m;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class g {
	public static final int REQUEST_LOGIN = 0xFB10;
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
	private static g sInstance;

	private d mLoginBehavior = d.NATIVE_WITH_FALLBACK;
	private a_2 mDefaultAudience = a_2.FRIENDS;
	private Collection<String> mAskedPermissions = Collections.emptyList();

	public static synchronized g c() {
		if (sInstance == null) {
			sInstance = new g();
		}
		return sInstance;
	}

	public void a(e callbackManager, com.facebook.h<h> callback) {
		callbackManager.register(REQUEST_LOGIN, callback, data -> {
			AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), m.appId(),
					data.getStringExtra(FacebookStandInActivity.EXTRA_VALUE), mAskedPermissions,
					Collections.<String>emptySet(), System.currentTimeMillis() + TOKEN_LIFETIME);
			AccessToken.setCurrent(token);
			return new h(token, token.d(), token.e());
		});
	}

	public void a(Activity activity, Collection<String> permissions) {
		logIn(activity, "read", permissions);
	}

	public void b(Activity activity, Collection<String> permissions) {
		logIn(activity, "publish", permissions);
	}

	private void logIn(Activity activity, String kind, Collection<String> permissions) {
		m.init(activity);
		mAskedPermissions = new ArrayList<String>(permissions);
		AccessToken current = AccessToken.a();
		String prompt = "Log in with " + kind + " permissions " + permissions + " (" + mLoginBehavior + ", audience " + mDefaultAudience + ")";
		activity.startActivityForResult(FacebookStandInActivity.intent(activity, prompt, "user id",
				current == null ? null : current.i()), REQUEST_LOGIN);
	}

	public void a(a_2 defaultAudience) {
		mDefaultAudience = defaultAudience;
	}

	public void a(d loginBehavior) {
		mLoginBehavior = loginBehavior;
	}

	public d d() {
		return mLoginBehavior;
	}

	public a_2 e() {
		return mDefaultAudience;
	}

	public void f() {
		AccessToken.setCurrent(null);
	}
}

// Stand-in for the Facebook SDK's access token: the current token is kept in the stand-in's
// preferences, so a login is still there (cached) when the app starts again.
package com.facebook;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public final class AccessToken {
	private final String mToken;
	private final String mAppId;
	private final String mUserId;
	private final Set<String> mPermissions;
	private final Set<String> mDeclinedPermissions;
	private final long mExpires;

	public AccessToken(String token, String appId, String userId, Collection<String> permissions,
			Collection<String> declinedPermissions, long expires) {
		mToken = token;
		mAppId = appId;
		mUserId = userId;
		mPermissions = new TreeSet<String>(permissions);
		mDeclinedPermissions = new TreeSet<String>(declinedPermissions);
		mExpires = expires;
	}

	/** The current token, or null when nobody is logged in. */
	public static AccessToken a() {
		SharedPreferences prefs = m.prefs();
		if (prefs == null || !prefs.contains("token")) {
			return null;
		}
		return new AccessToken(prefs.getString("token", null), prefs.getString("app_id", null),
				prefs.getString("user_id", null), prefs.getStringSet("permissions", null),
				prefs.getStringSet("declined", null), prefs.getLong("expires", 0));
	}

	/** Makes token the current one; null logs out. */
	public static void setCurrent(AccessToken token) {
		SharedPreferences.Editor editor = m.prefs().edit()
				.remove("token").remove("app_id").remove("user_id").remove("permissions").remove("declined").remove("expires");
		if (token != null) {
			editor.putString("token", token.mToken).putString("app_id", token.mAppId).putString("user_id", token.mUserId)
					.putStringSet("permissions", token.mPermissions).putStringSet("declined", token.mDeclinedPermissions)
					.putLong("expires", token.mExpires);
		}
		editor.apply();
	}

	public String b() {
		return mToken;
	}

	public Set<String> d() {
		return mPermissions;
	}

	public Set<String> e() {
		return mDeclinedPermissions;
	}

	public String h() {
		return mAppId;
	}

	public String i() {
		return mUserId;
	}

	/** Whether the token has expired. */
	public boolean j() {
		return System.currentTimeMillis() >= mExpires;
	}
}

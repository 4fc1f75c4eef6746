// Stand-in for the Facebook SDK's login result (LoginResult): the new token with the granted and
// declined permissions.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class h {
	private final AccessToken mAccessToken;
	private final Set<String> mGranted;
	private final Set<String> mDenied;

	h(AccessToken accessToken, Set<String> granted, Set<String> denied) {
		mAccessToken = accessToken;
		mGranted = granted;
		mDenied = denied;
	}

	public AccessToken a() {
		return mAccessToken;
	}

	public Set<String> b() {
		return mGranted;
	}

	public Set<String> c() {
		return mDenied;
	}
}

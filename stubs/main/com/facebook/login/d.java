// Stand-in for the Facebook SDK's login behaviour (LoginBehavior).
package com.facebook.login;

public enum d {
	NATIVE_WITH_FALLBACK, WEB_ONLY, DEVICE_AUTH, WEB_VIEW_ONLY
}

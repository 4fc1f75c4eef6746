// Stand-in for the Facebook SDK's default audience of published posts (DefaultAudience).
package com.facebook.login;

public enum a_2 {
	FRIENDS, ONLY_ME, EVERYONE
}

// Stand-in for the Facebook SDK's settings (FacebookSdk): the application context the stand-in
// works in, the app id (string resource facebook_app_id of the app's package), and the
// limit-event-data setting, stored in the app's preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class m {
	private static final String LIMIT_EVENT_DATA = "limit_event_data";
	private static Context sContext;

	private m() {
	}

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static Context context() {
		return sContext;
	}

	/** The stand-in's preferences, or null before any SDK call gave it a context. */
	static SharedPreferences prefs() {
		return sContext == null ? null : sContext.getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
	}

	public static String appId() {
		int id = sContext.getResources().getIdentifier("facebook_app_id", "string", sContext.getPackageName());
		return sContext.getString(id);
	}

	public static boolean b(Context context) {
		init(context);
		return prefs().getBoolean(LIMIT_EVENT_DATA, false);
	}

	public static void a(Context context, boolean limited) {
		init(context);
		prefs().edit().putBoolean(LIMIT_EVENT_DATA, limited).apply();
	}
}

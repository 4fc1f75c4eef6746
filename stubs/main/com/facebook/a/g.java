// Stand-in for the Facebook SDK's app events logger (AppEventsLogger): it records each app event
// and purchase in memory (recorded()) and logs it, instead of sending it to Facebook.
package com.facebook.a;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.facebook.m;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public final class g {
	private static final List<String> sRecorded = new ArrayList<String>();

	private g() {
	}

	/** Activates app events for the application: records the app's activation. */
	public static void a(Application application) {
		m.init(application);
		record("fb_mobile_activate_app");
	}

	public static g a(Context context) {
		m.init(context);
		return new g();
	}

	public void a(String eventName) {
		record(eventName);
	}

	public void a(BigDecimal purchaseAmount, Currency currency) {
		record("fb_mobile_purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
	}

	private static synchronized void record(String event) {
		Log.i("AppEventsLogger", event);
		sRecorded.add(event);
	}

	public static synchronized List<String> recorded() {
		return new ArrayList<String>(sRecorded);
	}
}

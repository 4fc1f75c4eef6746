// Stand-in for the Facebook SDK's dialog base: b() (show) starts the stand-in dialog screen for
// result under the dialog's request code; a() (registerCallback) has the callback manager hand
// that result to the callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookStandInActivity;
import com.facebook.e;
import com.facebook.h;

public abstract class DialogStandIn<CONTENT, RESULT> {
	private final Activity mActivity;
	private final int mRequestCode;
	private final String mHint;

	DialogStandIn(Activity activity, int requestCode, String hint) {
		mActivity = activity;
		mRequestCode = requestCode;
		mHint = hint;
	}

	public void a(e callbackManager, h<RESULT> callback) {
		callbackManager.register(mRequestCode, callback, this::result);
	}

	public void b(CONTENT content) {
		mActivity.startActivityForResult(FacebookStandInActivity.intent(mActivity, "Send " + content, mHint, null), mRequestCode);
	}

	abstract RESULT result(Intent data);
}

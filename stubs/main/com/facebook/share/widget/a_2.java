// Stand-in for the Facebook SDK's app invite dialog: the stand-in dialog screen confirms or
// cancels the invite.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.AppInviteContent;

public class a_2 extends DialogStandIn<AppInviteContent, a_2.b_2> {
	public static final class b_2 {
	}

	public a_2(Activity activity) {
		super(activity, 0xFB12, null);
	}

	/** Whether the dialog can be shown. */
	public static boolean e() {
		return true;
	}

	@Override
	b_2 result(Intent data) {
		return new b_2();
	}
}

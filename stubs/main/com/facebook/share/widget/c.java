// Stand-in for the Facebook SDK's message dialog (a link sent with Messenger): the stand-in
// dialog screen confirms or cancels the message.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class c extends DialogStandIn<ShareLinkContent, com.facebook.share.b_2.a_2> {
	public c(Activity activity) {
		super(activity, 0xFB13, null);
	}

	/** Whether the dialog can show content of that type. */
	public static boolean a(Class<?> contentType) {
		return true;
	}

	@Override
	com.facebook.share.b_2.a_2 result(Intent data) {
		return new com.facebook.share.b_2.a_2();
	}
}

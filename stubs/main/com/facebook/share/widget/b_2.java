// Stand-in for the Facebook SDK's game request dialog: the stand-in dialog screen asks for the
// recipients' ids; the result (a_2) lists them.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookStandInActivity;
import com.facebook.share.model.GameRequestContent;

import java.util.Arrays;
import java.util.List;

public class b_2 extends DialogStandIn<GameRequestContent, b_2.a_2> {
	public static final class a_2 {
		private final List<String> mRecipients;

		a_2(List<String> recipients) {
			mRecipients = recipients;
		}

		public List<String> a() {
			return mRecipients;
		}
	}

	public b_2(Activity activity) {
		super(activity, 0xFB11, "recipient ids, comma separated");
	}

	/** Whether the dialog can be shown. */
	public static boolean e() {
		return true;
	}

	@Override
	a_2 result(Intent data) {
		return new a_2(Arrays.asList(data.getStringExtra(FacebookStandInActivity.EXTRA_VALUE).split("\\s*,\\s*")));
	}
}

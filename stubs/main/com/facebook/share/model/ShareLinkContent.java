// Stand-in for the Facebook SDK's link content, built with its builder a_2: the link to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
	public static final class a_2 {
		private Uri mContentUrl;

		public a_2 a(Uri contentUrl) {
			mContentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent a() {
			return new ShareLinkContent(mContentUrl);
		}
	}

	private final Uri mContentUrl;

	private ShareLinkContent(Uri contentUrl) {
		mContentUrl = contentUrl;
	}

	@Override
	public String toString() {
		return "link " + mContentUrl;
	}
}

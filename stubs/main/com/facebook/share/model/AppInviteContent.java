// Stand-in for the Facebook SDK's app invite content, built with its builder a_2: the promotion
// (referral) code.
package com.facebook.share.model;

public final class AppInviteContent {
	public static final class a_2 {
		private String mPromotionCode;

		public a_2 a(String promotionCode) {
			mPromotionCode = promotionCode;
			return this;
		}

		public AppInviteContent a() {
			return new AppInviteContent(mPromotionCode);
		}
	}

	private final String mPromotionCode;

	private AppInviteContent(String promotionCode) {
		mPromotionCode = promotionCode;
	}

	@Override
	public String toString() {
		return "app invite (code " + mPromotionCode + ")";
	}
}

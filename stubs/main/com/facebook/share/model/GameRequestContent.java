// Stand-in for the Facebook SDK's game request content, built with its builder b_2: message,
// data and the recipients filter.
package com.facebook.share.model;

public final class GameRequestContent {
	public enum c {
		APP_NON_USERS
	}

	public static final class b_2 {
		private String mMessage;
		private String mData;
		private c mFilters;

		public b_2 b(String message) {
			mMessage = message;
			return this;
		}

		public b_2 a(String data) {
			mData = data;
			return this;
		}

		public b_2 a(c filters) {
			mFilters = filters;
			return this;
		}

		public GameRequestContent a() {
			return new GameRequestContent(this);
		}
	}

	private final String mMessage;
	private final String mData;
	private final c mFilters;

	private GameRequestContent(b_2 builder) {
		mMessage = builder.mMessage;
		mData = builder.mData;
		mFilters = builder.mFilters;
	}

	@Override
	public String toString() {
		return "game request \"" + mMessage + "\" (data " + mData + ", to " + mFilters + ")";
	}
}

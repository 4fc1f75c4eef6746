// Stand-in for the Facebook SDK's Graph response (GraphResponse): the raw JSON text that the
// in-memory Graph replacement answered.
package com.facebook;

public class r {
	private final String mRawResponse;

	r(String rawResponse) {
		mRawResponse = rawResponse;
	}

	public String c() {
		return mRawResponse;
	}
}

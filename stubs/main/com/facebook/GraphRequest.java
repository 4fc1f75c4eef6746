// Stand-in for the Facebook SDK's Graph request: j() (executeAsync) asks the in-memory Graph
// replacement (GraphApiStandIn) and calls back on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
	public interface b_2 {
		void onCompleted(r response);
	}

	private final AccessToken mAccessToken;
	private final String mGraphPath;
	private final s mHttpMethod;
	private final b_2 mCallback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, s httpMethod, b_2 callback) {
		mAccessToken = accessToken;
		mGraphPath = graphPath;
		mHttpMethod = httpMethod;
		mCallback = callback;
	}

	public void j() {
		new Handler(Looper.getMainLooper()).post(() -> {
			r response = new r(GraphApiStandIn.call(mAccessToken, mGraphPath, mHttpMethod));
			if (mCallback != null) {
				mCallback.onCompleted(response);
			}
		});
	}
}

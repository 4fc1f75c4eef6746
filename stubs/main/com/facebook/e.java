// Stand-in for the Facebook SDK's callback manager (CallbackManager): the login manager and the
// dialogs register a callback under their request code; the activity's results, fed in through
// a(), reach it: an "error" extra gives onError, RESULT_OK onSuccess, anything else onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class e {
	public static final class a_2 {
		public static e a() {
			return new e();
		}
	}

	/** Turns a successful result's data into what onSuccess gets. */
	public interface Success<RESULT> {
		RESULT from(Intent data);
	}

	private final Map<Integer, BiConsumer<Integer, Intent>> mCallbacks = new HashMap<Integer, BiConsumer<Integer, Intent>>();

	private e() {
	}

	public <RESULT> void register(int requestCode, final h<RESULT> callback, final Success<RESULT> success) {
		mCallbacks.put(requestCode, (resultCode, data) -> {
			String error = data == null ? null : data.getStringExtra(FacebookStandInActivity.EXTRA_ERROR);
			if (error != null) {
				callback.onError(new j(error));
			} else if (resultCode == Activity.RESULT_OK) {
				callback.onSuccess(success.from(data));
			} else {
				callback.onCancel();
			}
		});
	}

	/** Hands an activity result to the callback registered for its request code, if any. */
	public boolean a(int requestCode, int resultCode, Intent data) {
		BiConsumer<Integer, Intent> callback = mCallbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		callback.accept(resultCode, data);
		return true;
	}
}

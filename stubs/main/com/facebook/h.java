// Stand-in for the Facebook SDK's callback interface (FacebookCallback): the outcome of a login
// or a dialog, as the callback manager hands it on.
package com.facebook;

public interface h<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(j error);
}

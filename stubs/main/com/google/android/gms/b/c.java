// Stand-in for Play services' task success listener: told the result of a task that succeeded.
package com.google.android.gms.b;

public interface c<TResult> {
    void onSuccess(TResult result);
}

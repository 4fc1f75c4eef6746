// Stand-in for Play services' task completion listener: told once the task has completed.
package com.google.android.gms.b;

public interface a_2<TResult> {
    void onComplete(e<TResult> task);
}

// Stand-in for Firebase's storage progress listener.
package com.google.firebase.a;

public interface f<TResult> {
    void onProgress(TResult snapshot);
}

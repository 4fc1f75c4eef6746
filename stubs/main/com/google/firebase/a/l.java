// Stand-in for Firebase's storage listener callback: how registry x hands a snapshot to one of its
// listeners.
package com.google.firebase.a;

interface l<TListenerType, TResult> {
    void a(TListenerType listener, TResult result);
}

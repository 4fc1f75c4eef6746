// Stand-in for Firebase's storage dispatch: hands a snapshot that registry x broadcasts to one of
// its listeners.
package com.google.firebase.a;

final class aa implements Runnable {

    private x c;

    private Object a;

    private j.a_2 b;

    aa(x registry, Object listener, j.a_2 result) {
        this.c = registry;
        this.a = listener;
        this.b = result;
    }

    @Override
    public final void run() {
        c.e.a(a, b);
    }
}

package com.google.firebase.a;

final class z implements Runnable {

    private x c;

    private Object a;

    private j.a_2 b;

    z(x registry, Object listener, j.a_2 result) {
        this.c = registry;
        this.a = listener;
        this.b = result;
    }

    @Override
    public final void run() {
        // Hands the stored result to the listener through the registry's result callback.
        c.e.a(a, b);
    }
}

package com.google.firebase.a;

/**
 * Unregisters the stored listener from the registry it was created with.
 */
final class y implements Runnable {

    private x b;

    private Object a;

    y(x registry, Object listener) {
        this.b = registry;
        this.a = listener;
    }

    @Override
    public final void run() {
        b.a(a);
    }
}

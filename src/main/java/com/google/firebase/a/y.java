/*
 * When run, removes its listener from the registry x, so that listener gets no further results.
 */
package com.google.firebase.a;

final class y implements Runnable {

    private x registry;

    private Object listener;

    y(x registry, Object listener) {
        this.registry = registry;
        this.listener = listener;
    }

    @Override
    public final void run() {
        registry.a(listener);
    }
}

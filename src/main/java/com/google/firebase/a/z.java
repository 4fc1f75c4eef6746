/*
 * Delivers one stored result to one listener by passing both to the registry's resultCallback; x
 * queues this on that listener's handler.
 */
package com.google.firebase.a;

final class z implements Runnable {

    private x registry;

    private Object listener;

    private j.a_2 result;

    z(x registry, Object listener, j.a_2 result) {
        this.registry = registry;
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        registry.resultCallback.a(listener, result);
    }
}

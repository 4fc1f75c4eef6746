package com.google.firebase.a;

import android.app.Activity;
import android.os.Build;

import com.google.android.gms.common.internal.af;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Basic storage system for our listener callbacks.
 *
 * @param <TListenerType> The listener type managed by this registry.
 * @param <TResult> The resulting object for a task.
 */
final class x<TListenerType, TResult extends j.a_2> {

    /**
     * Registration order is kept here, and each listener's handler is kept in handlers.
     */
    private final Queue<TListenerType> listeners = new ConcurrentLinkedQueue();

    private int eventMask;

    private j<TResult> task;

    private final HashMap<TListenerType, com.google.android.gms.internal.m> handlers = new HashMap();

    l<TListenerType, TResult> resultCallback;

    public x(j<TResult> task, int eventMask, l<TListenerType, TResult> resultCallback) {
        this.task = task;
        this.eventMask = eventMask;
        this.resultCallback = resultCallback;
    }

    /**
     * Dispatches the result to all valid listeners.
     */
    public final void a() {
        // Dispatch happens only when the task's state bits overlap this registry's event mask.
        if ((task.p() & eventMask) != 0) {
            TResult result = task.q();
            Iterator<TListenerType> listenerIterator = listeners.iterator();
            while (listenerIterator.hasNext()) {
                TListenerType listener = listenerIterator.next();
                // Listeners with no handler entry are skipped.
                com.google.android.gms.internal.m handler = handlers.get(listener);
                if (handler != null) {
                    handler.a(new z(this, listener, result));
                }
            }
        }
    }

    /**
     * Registers a new listener and associates it with an executor and, if given, an activity.
     *
     * If an activity is provided, the listener is registered with it so that it can be
     * removed automatically.
     *
     * @param activity The Activity to scope this listener to, or null.
     * @param executor The executor to invoke the callback on.
     * @param listener The callback to invoke.
     */
    public final void a(Activity activity, Executor executor, TListenerType listener) {
        af.a(listener);
        boolean isComplete;
        com.google.android.gms.internal.m handler;
        // Reading the state and registering happen together under the task's lock task.a.
        synchronized (task.a) {
            isComplete = (task.p() & eventMask) != 0;
            listeners.add(listener);
            handler = new com.google.android.gms.internal.m(executor);
            handlers.put(listener, handler);
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Activity.isDestroyed exists only from API 17, so older versions skip this
                    // check.
                    af.b(!activity.isDestroyed(), "Activity is already destroyed!");
                }
                // When run, the y callback removes this listener from the registry.
                com.google.android.gms.internal.f.a().a(activity, listener, new y(this, listener));
            }
        }
        // If the task had already reached a masked state, the new listener is called right away on
        // its own executor, outside the lock.
        if (isComplete) {
            TResult result = task.q();
            handler.a(new z(this, listener, result));
        }
    }

    /**
     * Removes the listener so it will be no longer called.
     * @param listener The listener to remove, previously added.
     */
    public final void a(TListenerType listener) {
        af.a(listener);
        synchronized (task.a) {
            handlers.remove(listener);
            listeners.remove(listener);
            com.google.android.gms.internal.f.a().a(listener);
        }
    }
}

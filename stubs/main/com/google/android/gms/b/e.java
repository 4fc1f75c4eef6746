// Stand-in for Play services' task: a result or an exception that arrives once; completion
// listeners hear it on the main thread, also when they are added after it arrived. A listener
// added with an activity is dropped when that activity stops.
package com.google.android.gms.b;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class e<TResult> {
    private final List<a_2<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public e<TResult> a(Activity activity, final a_2<TResult> listener) {
        a(listener);
        com.google.android.gms.internal.f.a().a(activity, listener, new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            }
        });
        return this;
    }

    public e<TResult> a(a_2<TResult> listener) {
        synchronized (listeners) {
            listeners.add(listener);
            if (!complete)
                return this;
        }
        tell(listener);
        return this;
    }

    public boolean b() {
        synchronized (listeners) {
            return complete && exception == null;
        }
    }

    public TResult c() {
        synchronized (listeners) {
            if (exception != null)
                throw new IllegalStateException(exception);
            return result;
        }
    }

    public Exception d() {
        synchronized (listeners) {
            return exception;
        }
    }

    /** Completes the task with its result. */
    public void setResult(TResult value) {
        finish(value, null);
    }

    /** Completes the task with the exception it failed with. */
    public void setException(Exception value) {
        finish(null, value);
    }

    private void finish(TResult value, Exception failure) {
        List<a_2<TResult>> waiting;
        synchronized (listeners) {
            if (complete)
                throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = failure;
            waiting = new ArrayList<>(listeners);
        }
        for (a_2<TResult> listener : waiting)
            tell(listener);
    }

    private void tell(final a_2<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    if (!listeners.remove(listener))
                        return;
                }
                com.google.android.gms.internal.f.a().a(listener);
                listener.onComplete(e.this);
            }
        });
    }
}

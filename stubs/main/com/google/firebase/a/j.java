// Replacement for Firebase's storage task: a transfer between the bucket folder and this machine.
// It starts once the calling thread's looper has finished its current message (at once on a
// thread without one), so listeners added right after the call hear every event; the transfer
// runs on an executor made with w's thread factory ("FirebaseStorage-Io"). Success, failure and
// progress listeners are kept in registries x, which tell them on the caller's looper or, from a
// thread without one, on the "FirebaseStorage-Callbacks" executor. States are bits so that a
// registry's mask can pick the ones it reports.
package com.google.firebase.a;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class j<TResult extends j.a_2> extends com.google.android.gms.b.e<TResult> {
    /** A snapshot of a task, handed to its listeners. */
    public interface a_2 {}

    static final int QUEUED = 2;
    static final int IN_PROGRESS = 4;
    static final int FAILURE = 64;
    static final int SUCCESS = 128;
    static final int CANCELED = 256;

    private static final ThreadPoolExecutor IO = pool("Io");
    private static final ThreadPoolExecutor CALLBACKS = pool("Callbacks");

    /** Guards state changes and listener registration. */
    final Object a = new Object();
    private volatile int state = QUEUED;
    private volatile Exception error;

    private final x<com.google.android.gms.b.c<? super TResult>, TResult> successListeners =
            new x<>(this, SUCCESS, (listener, result) -> listener.onSuccess(result));
    private final x<com.google.android.gms.b.b_2, TResult> failureListeners =
            new x<>(this, FAILURE | CANCELED, (listener, result) -> listener.onFailure(error));
    private final x<f<? super TResult>, TResult> progressListeners =
            new x<>(this, IN_PROGRESS, (listener, result) -> listener.onProgress(result));

    public j<TResult> a(com.google.android.gms.b.c<? super TResult> listener) {
        successListeners.a(null, callerExecutor(), listener);
        return this;
    }

    public j<TResult> a(com.google.android.gms.b.b_2 listener) {
        failureListeners.a(null, callerExecutor(), listener);
        return this;
    }

    public j<TResult> a(f<? super TResult> listener) {
        progressListeners.a(null, callerExecutor(), listener);
        return this;
    }

    /** Cancels the task unless it has ended; its failure listeners hear a CancellationException. */
    public boolean l() {
        return change(CANCELED, new CancellationException("The task was cancelled."));
    }

    public boolean m() {
        return state == CANCELED;
    }

    int p() {
        return state;
    }

    /** A snapshot of the task now. */
    abstract TResult q();

    /** Moves the data, returning early once the task is no longer in progress. */
    abstract void transfer() throws IOException;

    final void queue() {
        final Runnable start = () -> IO.execute(this::run);
        Looper looper = Looper.myLooper();
        if (looper != null)
            new Handler(looper).post(start);
        else
            start.run();
    }

    /**
     * Tells the progress listeners while the task is in progress. It holds the lock, so a
     * progress reply is never posted after the reply of a state change that ends the task.
     */
    final void progressed() {
        synchronized (a) {
            progressListeners.a();
        }
    }

    private void run() {
        if (!change(IN_PROGRESS, null))
            return;
        try {
            transfer();
        } catch (IOException ex) {
            change(FAILURE, ex);
            return;
        }
        change(SUCCESS, null);
    }

    private boolean change(int next, Exception failure) {
        synchronized (a) {
            if ((state & (SUCCESS | FAILURE | CANCELED)) != 0)
                return false;
            state = next;
            error = failure;
        }
        if (next == IN_PROGRESS)
            return true;
        successListeners.a();
        failureListeners.a();
        if (failure == null)
            setResult(q());
        else
            setException(failure);
        return true;
    }

    private static Executor callerExecutor() {
        Looper looper = Looper.myLooper();
        if (looper == null)
            return CALLBACKS;
        final Handler handler = new Handler(looper);
        return handler::post;
    }

    private static ThreadPoolExecutor pool(String name) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new w(name));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}

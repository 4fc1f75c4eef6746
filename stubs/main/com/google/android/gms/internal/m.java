// Stand-in for Play services' listener handler: runs each callback on the executor that the
// listener was registered with.
package com.google.android.gms.internal;

import java.util.concurrent.Executor;

public final class m {
    private final Executor executor;

    public m(Executor executor) {
        this.executor = executor;
    }

    public void a(Runnable callback) {
        executor.execute(callback);
    }
}

// Stand-in for Firebase's sign-in service: users live in this process. Anonymous sign-in makes a
// user with a new id; a Facebook credential belongs to the user that linked it first (signing in
// with an unheld credential makes its user); state listeners hear each change. Every task does
// its work and completes on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.b.e;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    /** Hears the signed-in user change (and the current state right after it is added). */
    public interface a_2 {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<a_2> listeners = new CopyOnWriteArrayList<>();
    /** The user holding each Facebook access token. */
    private final Map<String, k> holders = new HashMap<>();
    private k user;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized k a() {
        return user;
    }

    public void a(a_2 listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void b(a_2 listener) {
        listeners.remove(listener);
    }

    /** Signs in anonymously as a new user. */
    public e<com.google.firebase.auth.a_2> c() {
        return onMain(new Callable<com.google.firebase.auth.a_2>() {
            @Override
            public com.google.firebase.auth.a_2 call() {
                return new com.google.firebase.auth.a_2(change(new k(INSTANCE, UUID.randomUUID().toString(), true)));
            }
        });
    }

    /** Signs out. */
    public void d() {
        change(null);
    }

    /** Signs in as the user holding the credential, or as a new user that now holds it. */
    public e<com.google.firebase.auth.a_2> a(final AuthCredential credential) {
        return onMain(new Callable<com.google.firebase.auth.a_2>() {
            @Override
            public com.google.firebase.auth.a_2 call() {
                k holder;
                synchronized (INSTANCE) {
                    holder = holders.get(credential.token);
                    if (holder == null) {
                        holder = new k(INSTANCE, UUID.randomUUID().toString(), false);
                        holders.put(credential.token, holder);
                    }
                }
                return new com.google.firebase.auth.a_2(change(holder));
            }
        });
    }

    e<com.google.firebase.auth.a_2> link(final k linking, final AuthCredential credential) {
        return onMain(new Callable<com.google.firebase.auth.a_2>() {
            @Override
            public com.google.firebase.auth.a_2 call() throws i {
                synchronized (INSTANCE) {
                    k holder = holders.get(credential.token);
                    if (holder != null && holder != linking)
                        throw new i("This credential is already associated with a different user account.");
                    holders.put(credential.token, linking);
                    linking.anonymous = false;
                }
                return new com.google.firebase.auth.a_2(linking);
            }
        });
    }

    e<Void> delete(final k deleting) {
        return onMain(new Callable<Void>() {
            @Override
            public Void call() {
                boolean current;
                synchronized (INSTANCE) {
                    for (Iterator<k> it = holders.values().iterator(); it.hasNext(); )
                        if (it.next() == deleting)
                            it.remove();
                    current = user == deleting;
                }
                if (current)
                    change(null);
                return null;
            }
        });
    }

    private k change(k next) {
        synchronized (this) {
            user = next;
        }
        for (a_2 listener : listeners)
            tell(listener);
        return next;
    }

    private void tell(final a_2 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener))
                    listener.onAuthStateChanged(INSTANCE);
            }
        });
    }

    private static <T> e<T> onMain(final Callable<T> work) {
        final e<T> task = new e<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.setResult(work.call());
                } catch (Exception ex) {
                    task.setException(ex);
                }
            }
        });
        return task;
    }
}

// Replacement for Firebase's database reference: a path in the in-memory tree of f, with writes
// (set, push, remove) and value listeners.
package com.google.firebase.database;

public class d {
    private final String path;

    d(String path) {
        this.path = path;
    }

    /** The reference at a path below this one ('/' separates keys). */
    public d a(String child) {
        return new d(String.join("/", f.split(path + "/" + child)));
    }

    /** A child under a new unique key. */
    public d a() {
        return a(f.a().pushKey());
    }

    /** Writes the value here. */
    public void a(Object value) {
        f.a().set(path, value);
    }

    /** Removes the value here. */
    public void b() {
        f.a().set(path, null);
    }

    /** Keeps the listener hearing this path's value until it is removed. */
    public n a(n listener) {
        f.a().listen(path, listener, true);
        return listener;
    }

    /** Lets the listener hear this path's value once. */
    public void b(n listener) {
        f.a().listen(path, listener, false);
    }

    public void c(n listener) {
        f.a().remove(listener);
    }
}

// Replacement for Firebase's database snapshot: a copy of the value at a path (a map of children,
// a string, a Long or Double, a boolean, or null when there is none).
package com.google.firebase.database;

public class a_2 {
    private final Object value;

    a_2(Object value) {
        this.value = value;
    }

    public Object a() {
        return value;
    }

    /** The value when it is of the given type, else null. */
    public <T> T a(Class<T> type) {
        return type.isInstance(value) ? type.cast(value) : null;
    }
}

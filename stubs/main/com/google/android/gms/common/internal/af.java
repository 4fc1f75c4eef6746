// Stand-in for Play services' argument checks as the storage listener registry calls them.
package com.google.android.gms.common.internal;

public final class af {
    private af() {}

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T a(T reference) {
        if (reference == null)
            throw new NullPointerException("null reference");
        return reference;
    }

    /** Throws IllegalStateException with the message when the state does not hold. */
    public static void b(boolean state, Object message) {
        if (!state)
            throw new IllegalStateException(String.valueOf(message));
    }
}

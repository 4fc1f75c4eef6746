// Stand-in for Firebase's database error: the in-memory replacement refuses no read, so it never
// makes one; the error gives its message as an exception.
package com.google.firebase.database;

public class b_2 {
    private final String message;

    public b_2(String message) {
        this.message = message;
    }

    public Exception b() {
        return new Exception(message);
    }
}

// Stand-in for Firebase's user collision exception: a credential linked to a user is already held
// by another user.
package com.google.firebase.auth;

public class i extends Exception {
    i(String message) {
        super(message);
    }
}

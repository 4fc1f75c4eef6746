// Stand-in for Firebase's sign-in credential: the Facebook access token it was made from.
package com.google.firebase.auth;

public class AuthCredential {
    final String token;

    AuthCredential(String token) {
        this.token = token;
    }
}

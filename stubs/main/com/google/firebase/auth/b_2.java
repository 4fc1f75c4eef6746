// Stand-in for Firebase's Facebook sign-in provider: makes the credential for an access token.
package com.google.firebase.auth;

public final class b_2 {
    private b_2() {}

    public static AuthCredential a(String accessToken) {
        return new AuthCredential(accessToken);
    }
}

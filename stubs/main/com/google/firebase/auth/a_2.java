// Stand-in for Firebase's sign-in result: the user a sign-in or link gave.
package com.google.firebase.auth;

public class a_2 {
    private final k user;

    a_2(k user) {
        this.user = user;
    }

    public k a() {
        return user;
    }
}

// Stand-in for Firebase's signed-in user: its id, whether it is anonymous, linking a credential
// to it and deleting it, through the sign-in stand-in FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.b.e;

public class k {
    private final FirebaseAuth auth;
    private final String id;
    boolean anonymous;

    k(FirebaseAuth auth, String id, boolean anonymous) {
        this.auth = auth;
        this.id = id;
        this.anonymous = anonymous;
    }

    public String d() {
        return id;
    }

    public boolean e() {
        return anonymous;
    }

    /** Links the credential to this user; fails with i when another user holds it. */
    public e<a_2> a(AuthCredential credential) {
        return auth.link(this, credential);
    }

    /** Deletes this user (signing it out when it is the current one). */
    public e<Void> k() {
        return auth.delete(this);
    }
}

// Replacement for Firebase's storage service: the bucket is a folder on this machine, named by the
// system property firebase.storage.dir (by default firebase-storage under java.io.tmpdir).
package com.google.firebase.a;

import java.io.File;

public class d {
    private static final d INSTANCE = new d();

    public static d a() {
        return INSTANCE;
    }

    /** The bucket's root. */
    public i d() {
        return new i("");
    }

    static File bucket() {
        return new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
    }
}

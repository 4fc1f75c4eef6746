// Replacement for Firebase's upload task: writes the bytes as an object of the bucket folder.
package com.google.firebase.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class k extends j<k.a_2> {
    /** The state of an upload. */
    public static class a_2 implements j.a_2 {}

    private final File object;
    private final byte[] bytes;

    k(File object, byte[] bytes) {
        this.object = object;
        this.bytes = bytes;
    }

    @Override
    a_2 q() {
        return new a_2();
    }

    @Override
    void transfer() throws IOException {
        object.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(object)) {
            out.write(bytes);
        }
    }
}

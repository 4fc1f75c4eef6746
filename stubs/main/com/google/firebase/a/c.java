// Replacement for Firebase's file download task: copies an object of the bucket folder into a
// local file in chunks, telling progress after each; a missing object fails the task.
package com.google.firebase.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class c extends j<c.a_2> {
    /** Bytes copied so far and the object's size. */
    public static class a_2 implements j.a_2 {
        private final long done;
        private final long total;

        a_2(long done, long total) {
            this.done = done;
            this.total = total;
        }

        public long a() {
            return done;
        }

        public long b() {
            return total;
        }
    }

    private static final int CHUNK = 64 * 1024;

    private final File object;
    private final File local;
    private volatile long done;
    private volatile long total;

    c(File object, File local) {
        this.object = object;
        this.local = local;
    }

    @Override
    a_2 q() {
        return new a_2(done, total);
    }

    @Override
    void transfer() throws IOException {
        try (InputStream in = new FileInputStream(object); OutputStream out = new FileOutputStream(local)) {
            total = object.length();
            byte[] buffer = new byte[CHUNK];
            for (int read; (read = in.read(buffer)) > 0; ) {
                if (p() != IN_PROGRESS)
                    return;
                out.write(buffer, 0, read);
                done += read;
                progressed();
            }
        }
    }
}

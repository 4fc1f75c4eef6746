// Replacement for Firebase's storage reference: a path in the bucket folder, with download to a
// local file and upload of bytes.
package com.google.firebase.a;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class i {
    private final String path;

    i(String path) {
        this.path = path;
    }

    /** The reference at a path below this one ('/' separates names). */
    public i a(String child) {
        List<String> names = new ArrayList<>();
        for (String name : (path + "/" + child).split("/"))
            if (!name.isEmpty())
                names.add(name);
        return new i(String.join("/", names));
    }

    /** Downloads the object into the local file. */
    public c a(File local) {
        c task = new c(new File(d.bucket(), path), local);
        task.queue();
        return task;
    }

    /** Uploads the bytes as the object. */
    public k a(byte[] bytes, h metadata) {
        k task = new k(new File(d.bucket(), path), bytes);
        task.queue();
        return task;
    }
}

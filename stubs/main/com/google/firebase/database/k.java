// Stand-in for Firebase's server values: the placeholder that the database replacement turns into
// the time of writing.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class k {
    public static final Map<String, String> a = Collections.singletonMap(".sv", "timestamp");
}

// Stand-in for Play services' task failure listener: told the exception a task failed with.
package com.google.android.gms.b;

public interface b_2 {
    void onFailure(Exception exception);
}

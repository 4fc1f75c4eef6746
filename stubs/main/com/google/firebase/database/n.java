// Stand-in for Firebase's database value listener.
package com.google.firebase.database;

public interface n {
    void onDataChange(a_2 snapshot);

    void onCancelled(b_2 error);
}

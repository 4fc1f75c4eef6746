// Stand-in for Fabric (Crashlytics' start-up): no crash reporting service here; it logs the kits
// it was started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        Log.i("Fabric", "Fabric started with kits " + Arrays.toString(kits));
    }
}

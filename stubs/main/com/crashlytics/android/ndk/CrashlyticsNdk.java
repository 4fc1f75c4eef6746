// Stand-in for the Crashlytics NDK kit: a plain kit that Fabric records; nothing is reported.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}

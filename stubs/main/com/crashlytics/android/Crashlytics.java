// Stand-in for the Crashlytics kit: a plain kit that Fabric records; nothing is reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}

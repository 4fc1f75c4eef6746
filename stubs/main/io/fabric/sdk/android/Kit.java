// Stand-in for Fabric's kit base class: Crashlytics is not here, a kit only has a name.
package io.fabric.sdk.android;

public abstract class Kit {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}

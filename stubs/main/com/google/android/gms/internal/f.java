// Stand-in for Play services' activity-scoped listener store: a listener registered with an
// activity has its removal run when that activity stops; removing it by hand forgets it.
package com.google.android.gms.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class f implements Application.ActivityLifecycleCallbacks {
    private static final f INSTANCE = new f();

    private final Map<Object, Activity> activities = new IdentityHashMap<>();
    private final Map<Object, Runnable> removals = new IdentityHashMap<>();
    private final Set<Application> watched = Collections.newSetFromMap(new WeakHashMap<Application, Boolean>());

    public static f a() {
        return INSTANCE;
    }

    public synchronized void a(Activity activity, Object listener, Runnable removal) {
        activities.put(listener, activity);
        removals.put(listener, removal);
        Application application = activity.getApplication();
        if (application != null && watched.add(application))
            application.registerActivityLifecycleCallbacks(this);
    }

    public synchronized void a(Object listener) {
        activities.remove(listener);
        removals.remove(listener);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        List<Runnable> due = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Map.Entry<Object, Activity>> it = activities.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Object, Activity> entry = it.next();
                if (entry.getValue() == activity) {
                    due.add(removals.remove(entry.getKey()));
                    it.remove();
                }
            }
        }
        for (Runnable removal : due)
            removal.run();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}

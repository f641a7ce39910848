/* Stand-in for android.arch.lifecycle (not served): only the members that the support library 28.0.0 calls. */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Drives the activity's LifecycleRegistry from the platform's activity callbacks. */
public class ReportFragment {
    /**
     * The library adds a headless fragment once and forwards its callbacks; this stub sends
     * ON_CREATE at once and registers new callbacks on every call.
     */
    public static void injectIfNeededIn(final Activity activity) {
        if (!(activity instanceof LifecycleOwner)) return;
        final Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
        if (!(lifecycle instanceof LifecycleRegistry)) return;
        final LifecycleRegistry registry = (LifecycleRegistry) lifecycle;
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { registry.handleLifecycleEvent(Lifecycle.Event.ON_START); }
            public void onActivityResumed(Activity a) { registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME); }
            public void onActivityPaused(Activity a) { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); }
            public void onActivityStopped(Activity a) { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY); }
        });
    }
}

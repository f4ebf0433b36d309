/*
 * Tracks whether the application has any started activity by counting start and stop callbacks,
 * and notifies every registered listener only when that count moves from 0 to 1 or from 1 back to
 * 0. init creates the single shared tracker and registers it with the Application; until then get
 * returns null. topActivity is updated on both start and resume, so it names the newest activity
 * shown. Listeners live in a copy-on-write list, so a listener can add or remove itself during a
 * notification without breaking the loop.
 */
package common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the application's activities: foreground while at least one is started.
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onForeground();

        void onBackground();
    }

    public static ForegroundTracker instance;

    /**
     * Iteration works on a snapshot, so a change made inside onForeground or onBackground takes
     * effect from the next notification.
     */
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();
    public boolean foreground;
    // Class name of the activity last started or resumed.
    public String topActivity = "";
    /**
     * Started minus stopped activities; the foreground flag is true exactly while this is above
     * zero.
     */
    private int startedCount;

    /**
     * Makes the one tracker and registers it on the first call; later calls return the same one.
     */
    public static synchronized ForegroundTracker init(Application application) {
        // The null check inside the synchronized method keeps a second init, even with another
        // Application, from registering the callbacks twice.
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static ForegroundTracker get() {
        return instance;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        topActivity = activity.getClass().getName();
        // The post-increment compares the old value, so only the first start fires. When one
        // activity opens another, the new one starts before the old one stops, so the count goes
        // 1, 2, 1 and no background or foreground event fires.
        if (startedCount++ == 0) {
            foreground = true;
            for (Listener listener : listeners) listener.onForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity.getClass().getName();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement fires only when the last started activity stops.
        if (--startedCount == 0) {
            foreground = false;
            for (Listener listener : listeners) listener.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * Holds static references that the rest of the SDK reads: the current activity, the application
 * context and a count of started activities. CGSdk sets the first two directly. startTracking
 * registers lifecycle callbacks that raise and lower the count on start and stop, replace the
 * current activity on each resume, and clear it when that activity is destroyed.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The SDK's current activity and context, and whether the app is in the foreground: at least one
 * of its activities is started.
 */
public class ContextUtils {
    private static volatile Activity currentActivity;
    private static volatile Context currentContext;
    /**
     * Counts activities that are started and not yet stopped. For example, two starts and one stop
     * leave 1, so the app still reads as foreground.
     */
    private static volatile int startedActivities;
    private static Application trackedApplication;

    private static final Application.ActivityLifecycleCallbacks CALLBACKS =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Raised before the activity resumes, so by onActivityResumed the app already
                    // counts as foreground.
                    startedActivities++;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    currentActivity = activity;
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    startedActivities--;
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Compared by identity, so destroying an older activity after a newer one has
                    // resumed keeps the newer one current.
                    if (currentActivity == activity) {
                        currentActivity = null;
                    }
                }
            };

    /**
     * Registers the lifecycle callbacks once for the application.
     */
    public static synchronized void startTracking(Application application) {
        // Calling again with the same application does nothing, so the callbacks are not
        // registered twice and the count is not doubled. A different application resets the count
        // to zero before its callbacks start counting.
        if (trackedApplication != application) {
            trackedApplication = application;
            startedActivities = 0;
            application.registerActivityLifecycleCallbacks(CALLBACKS);
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static boolean getIsAppInForeground() {
        return startedActivities > 0;
    }

    public static Context getCurrentContext() {
        return currentContext;
    }

    public static void setCurrentContext(Context context) {
        currentContext = context;
    }
}

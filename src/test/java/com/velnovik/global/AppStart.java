/*
 * Finds the launcher activity as a device would, by asking the package manager for a MAIN/LAUNCHER
 * intent limited to this package. launch() is shared by other tests so they all start the same
 * activity; start() only prints what came up.
 */
package com.velnovik.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the app: the MAIN/LAUNCHER entry is resolved from the manifest and
 * launched. The README's start command runs it and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first match. If no launcher activity is declared, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        // Gives the intent an explicit target, so the activity receives the same intent a real
        // launch would deliver.
        intent.setClassName(context, launcher.activityInfo.name);
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the activity comes back
        // already resumed.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    @Test
    public void start() throws Exception {
        // Sends Android log output to standard out, so the app's log shows during the run.
        ShadowLog.stream = System.out;
        Activity activity = launch().get();
        System.out.println(activity.getClass().getName() + " created, resumed: " + activity.isResumed());
    }
}

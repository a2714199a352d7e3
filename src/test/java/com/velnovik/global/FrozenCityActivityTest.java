/*
 * Checks that the launcher starts a FrozenCityActivity, which installs the SDK and keeps
 * ContextUtils' current activity and foreground flag up to date. It also checks that activity and
 * permission results received by the activity reach the SDK, which logs them under the CGSdk tag.
 */
package com.velnovik.global;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.utils.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FrozenCityActivityTest {

    @Test
    public void launcherStartsFrozenCityAndInstallsTheSdk() throws Exception {
        ActivityController<? extends Activity> controller = AppStart.launch();
        Activity activity = controller.get();

        assertTrue(activity instanceof FrozenCityActivity);
        assertTrue(activity.isResumed());
        assertTrue(CGSdk.isSdkInstalled());
        assertSame(activity, ContextUtils.getCurrentActivity());
        assertTrue(ContextUtils.getIsAppInForeground());

        // Pausing and then stopping the activity must clear the foreground flag.
        controller.pause().stop();
        assertFalse(ContextUtils.getIsAppInForeground());
    }

    @Test
    public void activityAndPermissionResultsReachTheSdk() throws Exception {
        FrozenCityActivity activity = (FrozenCityActivity) AppStart.launch().get();
        // Cleared first, so the later assertSame proves that a result callback sets the current
        // activity again.
        ContextUtils.setCurrentActivity(null);

        activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
        activity.onRequestPermissionsResult(9, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});

        assertSame(activity, ContextUtils.getCurrentActivity());
        String logs = ShadowLog.getLogsForTag("CGSdk").toString();
        // resultCode=-1 is Activity.RESULT_OK as it appears in the log.
        assertTrue(logs, logs.contains("onActivityResult requestCode=7, resultCode=-1"));
        assertTrue(logs, logs.contains("onRequestPermissionsResult requestCode=9, permissions=[android.permission.POST_NOTIFICATIONS], grantResults=[0]"));
    }
}

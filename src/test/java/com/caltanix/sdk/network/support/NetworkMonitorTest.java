package com.caltanix.sdk.network.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    @Test
    public void startMonitoringRegistersOneDefaultNetworkCallback() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkMonitor.getInstance().startMonitoring(null);
        assertEquals(0, shadowOf(manager).getNetworkCallbacks().size());
        NetworkMonitor.getInstance().startMonitoring(context);
        NetworkMonitor.getInstance().startMonitoring(context);
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
    }
}

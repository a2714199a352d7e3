/*
 * Checks NetworkMonitor's singleton callback registration and its state readout through
 * Robolectric's ConnectivityManager shadow. The active network gets Wi-Fi capabilities before
 * monitoring starts. The test then fires onLost on the registered callback and checks that the
 * state drops.
 */
package com.caltanix.sdk.network.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    @Test
    public void startMonitoringRegistersOneDefaultNetworkCallbackThatKeepsTheStateReadable() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        Network network = manager.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Capabilities are set before startMonitoring, so the first reading sees Wi-Fi with
        // internet access.
        shadowOf(manager).setNetworkCapabilities(network, wifi);

        // A null context must register nothing. Repeated calls with a context must still leave
        // just one callback.
        monitor.startMonitoring(null);
        assertEquals(0, shadowOf(manager).getNetworkCallbacks().size());
        monitor.startMonitoring(context);
        monitor.startMonitoring(context);
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        assertTrue(monitor.isConnected());
        assertEquals(NetworkMonitor.ConnectionType.wifi, monitor.getConnectionType());

        // The shadow's active network info is cleared as well, so any later lookup also finds no
        // network. onLost is then expected to set connected to false and the type to unknown.
        shadowOf(manager).setActiveNetworkInfo(null);
        shadowOf(manager).getNetworkCallbacks().iterator().next().onLost(network);
        assertFalse(monitor.isConnected());
        assertEquals(NetworkMonitor.ConnectionType.unknown, monitor.getConnectionType());
    }
}

/*
 * Tracks whether the device has an internet-capable default network and which transport it uses,
 * through a process-wide singleton. startMonitoring registers a default-network callback once.
 * Every callback, and the connectivity broadcast receiver, calls refresh, which re-queries the
 * active network's capabilities instead of using the callback arguments. The result is compared
 * with the last recorded state and copied to the readable fields only when it differs. Until
 * monitoring starts, isConnected reports true and the type is unknown.
 */
package com.caltanix.sdk.network.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network connectivity monitor.
 */
public final class NetworkMonitor {

    public enum ConnectionType {
        wifi,
        cellular,
        ethernet,
        unknown
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    public static NetworkMonitor getInstance() { return INSTANCE; }

    /**
     * Starts true, so callers see connected before startMonitoring succeeds or when no
     * ConnectivityManager is available.
     */
    public boolean isConnected() { return connected.get(); }

    public ConnectionType getConnectionType() { return connectionType; }

    /** Thread-safe connectivity state. */
    private final AtomicBoolean connected = new AtomicBoolean(true);

    /** Current connection type. */
    private volatile ConnectionType connectionType = ConnectionType.unknown;

    /**
     * Set inside the synchronized start only after the callback has been registered.
     */
    private volatile boolean started;
    private ConnectivityManager cm;
    private Context appContext;
    private ConnectivityManager.NetworkCallback networkCallback;

    /** Last state; used to skip duplicate callbacks that report no change. */
    private volatile boolean lastConnected = true;
    /**
     * These start equal to the initial public state, so a first reading of connected with unknown
     * type changes nothing.
     */
    private volatile ConnectionType lastType = ConnectionType.unknown;

    /** Refreshes the state on connectivity change broadcasts. */
    private final BroadcastReceiver receiver;

    private NetworkMonitor() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other broadcast actions are ignored.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    refresh();
                }
            }
        };
    }

    public void startMonitoring(Context context) {
        if (context == null) return;
        synchronized (this) {
            // Calls after a successful start do nothing, so only one callback is registered.
            if (started) return;
            // Holding the application context avoids keeping the caller's context alive.
            appContext = context.getApplicationContext();
            if (cm == null) {
                cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            // Returning here leaves started false, so a later startMonitoring call can try again.
            if (cm == null) return;

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    // All three events re-read the full state, so the network argument goes
                    // unused.
                    refresh();
                }
                @Override
                public void onLost(@NonNull Network network) {
                    refresh();
                }
                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities nc) {
                    refresh();
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
            started = true;
            // An immediate refresh records the current state without waiting for the first
            // callback.
            refresh();
        }
    }

    /**
     * Reads the current state and updates it if it changed.
     */
    private void refresh() {
        NetworkState state;
        try {
            state = getNetworkState();
        } catch (Exception ignored) {
            // A failed query is treated as disconnected.
            state = NetworkState.disconnected();
        }
        updateIfChanged(state);
    }

    private NetworkState getNetworkState() {
        if (cm == null) return NetworkState.disconnected();
        return getStateModern();
    }

    @RequiresApi(api = 23)
    private NetworkState getStateModern() {
        Network active = cm.getActiveNetwork();
        // A missing network, missing capabilities, or a network without the internet capability
        // each count as disconnected.
        if (active == null) return NetworkState.disconnected();
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        if (caps == null) return NetworkState.disconnected();
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return NetworkState.disconnected();
        ConnectionType type = resolveType(caps);
        return new NetworkState(true, type);
    }

    @RequiresApi(api = 21)
    private ConnectionType resolveType(NetworkCapabilities caps) {
        // Checks run in this order, so a network reporting both Wi-Fi and cellular transports
        // resolves to wifi; any other transport resolves to unknown.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return ConnectionType.wifi;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return ConnectionType.cellular;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return ConnectionType.ethernet;
        return ConnectionType.unknown;
    }

    /** Update AtomicBoolean and connectionType only when state changed. */
    private void updateIfChanged(NetworkState state) {
        // Unchanged readings leave both state fields untouched.
        if (state.connected == lastConnected && state.type == lastType) return;
        // The comparison fields are updated together with the public ones so the next reading is
        // compared against what callers now see.
        lastConnected = state.connected;
        lastType = state.type;
        connected.set(state.connected);
        connectionType = state.type;
    }

    /**
     * Immutable snapshot of one reading, used for the change comparison and copied into the
     * fields.
     */
    private static class NetworkState {
        final boolean connected;
        final ConnectionType type;

        NetworkState(boolean connected, ConnectionType type) {
            this.connected = connected;
            this.type = type;
        }

        static NetworkState disconnected() {
            return new NetworkState(false, ConnectionType.unknown);
        }
    }
}

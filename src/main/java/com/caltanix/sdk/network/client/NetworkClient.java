/*
 * Process-wide singleton that installs the network configuration and engine and starts
 * connectivity monitoring. It then launches a fetch of the server public key on a thread pool and
 * tells weakly held observers and a package-scoped broadcast that the network is ready. An atomic
 * state, plus a latch and error slot guarded by bootstrapLock, keeps repeated setup calls from
 * running two fetches at once and lets a failed fetch be retried. The background task reads the
 * engine and configuration under lock, so setup stores them before queuing it.
 */
package com.caltanix.sdk.network.client;

import android.content.Intent;

import com.caltanix.sdk.network.crypto.ServerPublicKeyFetcher;
import com.caltanix.sdk.network.engine.NetworkEngine;
import com.caltanix.sdk.network.support.NetworkEventObserver;
import com.caltanix.sdk.network.support.NetworkLogger;
import com.caltanix.sdk.network.support.NetworkMonitor;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Entry point. Call {@link #setup(NetworkConfiguration)} (or the two-arg variant with an explicit engine);
 * singleton access is only via {@link #getInstance()}.
 * After {@link #setup}, registered observers receive {@link NetworkEventObserver#onNetworkReady}.
 */
public final class NetworkClient {

    private static final NetworkClient INSTANCE = new NetworkClient();
    private static final Gson GSON = new Gson();

    private final AtomicReference<BootstrapState> bootstrapState = new AtomicReference<>(BootstrapState.NOT_STARTED);

    private volatile NetworkConfiguration configuration;
    private volatile NetworkEngine engine;
    private final Object lock = new Object();

    // Weak references so this singleton does not keep observers alive; cleanObserversLocked() strips
    // the dead entries before each notify.
    private final List<WeakReference<NetworkEventObserver>> observers = new ArrayList<>();
    private final Object observerLock = new Object();

    /**
     * Four core threads, up to eight in total, idle extras ending after 60 seconds, and up to 1000
     * queued tasks. Once the queue and threads are full, CallerRunsPolicy runs the task on the
     * submitting thread, so setup itself would perform the key fetch.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(4, 8, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1000), new ThreadPoolExecutor.CallerRunsPolicy());
    /** Guards publicKeyLatch (replaced on re-bootstrap) and publicKeyBootstrapError. */
    private final Object bootstrapLock = new Object();
    /**
     * Released once per bootstrap attempt, on success or failure; a released latch is swapped for
     * a new one when the next attempt starts.
     */
    private CountDownLatch publicKeyLatch = new CountDownLatch(1);
    private NetworkError publicKeyBootstrapError;
    private final AtomicBoolean publicKeyBootstrapCompletedSuccessfully = new AtomicBoolean(false);

    private NetworkClient() {
    }

    public static NetworkClient getInstance() {
        return INSTANCE;
    }

    /** Sets up the client using the engine from the configuration. */
    public void setup(NetworkConfiguration newConfiguration) {
        // The engine comes from the configuration and may be null; the bootstrap task then fails
        // with a configuration lost error instead of fetching.
        setup(newConfiguration, newConfiguration.networkEngine);
    }

    public void setup(NetworkConfiguration newConfiguration, NetworkEngine newEngine) {
        final NetworkLogger L = NetworkLogger.getInstance();
        L.logSetupSuccess("setup", "start initialized");
        // Both fields are set under the same lock the bootstrap task takes to read them, so it
        // never sees a new configuration paired with an old engine.
        synchronized (lock) {
            this.configuration = newConfiguration;
            this.engine = newEngine;
        }
        L.level = newConfiguration.logLevel;

        // A failure to start monitoring is logged and rethrown, so the key fetch, observer
        // callbacks and broadcast are all skipped.
        try { NetworkMonitor.getInstance().startMonitoring(newConfiguration.applicationContext); }
        catch (Throwable e) { L.logSetupFailure("network_monitor", e.toString()); throw e; }

        startPublicKeyBootstrap(newConfiguration);
        // Observers are called right after the fetch is queued or skipped, not when it finishes,
        // so the key may not yet be stored when onNetworkReady runs.
        notifyNetworkReady();
        Intent intent = new Intent("com.cgshttpclient.ready");
        // Limiting the broadcast to the app's own package keeps other apps from receiving it.
        intent.setPackage(newConfiguration.applicationContext.getPackageName());
        newConfiguration.applicationContext.sendBroadcast(intent);
    }

    /** Held weakly: an observer that nothing else keeps is dropped. */
    public void addObserver(NetworkEventObserver observer) {
        synchronized (observerLock) {
            observers.add(new WeakReference<>(observer));
        }
    }

    /**
     * Callbacks run on the setup thread inside observerLock. The lock is reentrant and the loop
     * walks a copied list, so an observer may call addObserver from onNetworkReady.
     */
    private void notifyNetworkReady() {
        synchronized (observerLock) {
            cleanObserversLocked();
            for (NetworkEventObserver obs : snapshotObserversLocked()) {
                obs.onNetworkReady();
            }
        }
    }

    private List<NetworkEventObserver> snapshotObserversLocked() {
        List<NetworkEventObserver> live = new ArrayList<>();
        for (WeakReference<NetworkEventObserver> wr : observers) {
            NetworkEventObserver o = wr.get();
            if (o != null) live.add(o);
        }
        return live;
    }

    private void cleanObserversLocked() {
        Iterator<WeakReference<NetworkEventObserver>> it = observers.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) it.remove();
        }
    }

    private void startPublicKeyBootstrap(NetworkConfiguration cfg) {
        final NetworkLogger L = NetworkLogger.getInstance();
        if (bootstrapState.get() == BootstrapState.SUCCESS) {
            L.logSetupSuccess("public_key", "already initialized, skip");
            return;
        }
        // Only one caller can win the move to RUNNING. For example, a second setup while a fetch
        // is running fails both compare-and-sets and returns here.
        if (!bootstrapState.compareAndSet(BootstrapState.NOT_STARTED, BootstrapState.RUNNING)
                && !bootstrapState.compareAndSet(BootstrapState.FAILED, BootstrapState.RUNNING)) {
            L.logSetupSuccess("public_key", "bootstrap already running, skip");
            return;
        }

        synchronized (bootstrapLock) {
            // A count of zero means a previous attempt already released its waiters, so this
            // attempt needs a fresh latch.
            if (publicKeyLatch.getCount() == 0) {
                publicKeyLatch = new CountDownLatch(1);
            }
        }

        // Without a fetch URL the attempt fails at once on the calling thread. The error is
        // stored, the state becomes FAILED so a later setup can retry, and the latch is released.
        if (cfg == null || cfg.publicKeyFetchUrl == null) {
            NetworkError err;
            synchronized (bootstrapLock) {
                publicKeyBootstrapError = NetworkError.publicKeyNotReady(
                        "No usable RSA public key: provide embedded PEM, existing cache, or publicKeyFetchUrl", null);
                bootstrapState.set(BootstrapState.FAILED);
                err = publicKeyBootstrapError;
                publicKeyLatch.countDown();
            }
            L.logSetupFailure("public_key", err.toString());
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                NetworkError bootstrapErr = null;
                try {
                    final NetworkEngine eng;
                    final NetworkConfiguration cfgSnapshot;
                    // Reads the current fields rather than the cfg argument, so a setup that ran
                    // after this task was queued supplies its newer values.
                    synchronized (lock) {
                        eng = engine;
                        cfgSnapshot = configuration;
                    }
                    if (eng == null || cfgSnapshot == null) {
                        bootstrapErr = NetworkError.publicKeyNotReady("NetworkClient configuration lost", null);
                        L.logSetupFailure("public_key_fetch", bootstrapErr.toString());
                        // The finally block still runs after this return, so the error is
                        // published, the latch is released and the state set to FAILED.
                        return;
                    }
                    ServerPublicKeyFetcher.fetchAndPersist(cfgSnapshot, eng);
                    L.logSetupSuccess("public_key_fetch", "persisted");
                    // Success is recorded before the finally block releases the latch, so any
                    // thread it releases already sees SUCCESS.
                    publicKeyBootstrapCompletedSuccessfully.set(true);
                    bootstrapState.set(BootstrapState.SUCCESS);
                } catch (NetworkError e) {
                    bootstrapErr = e;
                    L.logSetupFailure("public_key_fetch", e.toString());
                } catch (Throwable t) {
                    bootstrapErr = NetworkError.unknown(t);
                    L.logSetupFailure("public_key_fetch", bootstrapErr.toString());
                } finally {
                    // This runs on every path. It publishes the error (null on success) and
                    // releases waiters under bootstrapLock. Only then does a failure become
                    // FAILED, so a retry never takes over this attempt's latch before it is
                    // released.
                    synchronized (bootstrapLock) {
                        publicKeyBootstrapError = bootstrapErr;
                        publicKeyLatch.countDown();
                        if (bootstrapErr != null) bootstrapState.set(BootstrapState.FAILED);
                    }
                }
            }
        });
    }

    private enum BootstrapState { NOT_STARTED, RUNNING, SUCCESS, FAILED }
}

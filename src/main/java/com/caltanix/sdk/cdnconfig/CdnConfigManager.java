/*
 * Lazily creates one shared manager and keeps a JSON config in a volatile memory cache that
 * setMemoryCache replaces. The nested Callback interface carries either a typed result or an
 * error.
 */
package com.caltanix.sdk.cdnconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CdnConfigManager {
    /**
     * The volatile field makes other threads see a fully built instance after the unlocked first
     * null check.
     */
    private static volatile CdnConfigManager instance;
    private final AtomicBoolean hasRequested = new AtomicBoolean(false);

    private boolean inFlight = false;
    private final List<Callback<JSONObject>> waiters = new ArrayList<>();
    private final Object lock = new Object();
    private volatile JSONObject memoryCache;

    public static CdnConfigManager getInstance() {
        if (instance == null) {
            synchronized (CdnConfigManager.class) {
                if (instance == null) {
                    instance = new CdnConfigManager();
                }
            }
        }
        return instance;
    }

    public void setMemoryCache(JSONObject config) {
        this.memoryCache = config;
    }

    public interface Callback<T> {
        void onSuccess(T result);
        void onError(Throwable e);
    }

}

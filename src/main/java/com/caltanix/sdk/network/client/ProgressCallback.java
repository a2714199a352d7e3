package com.caltanix.sdk.network.client;

/** Progress of an upload or download, from 0.0 to 1.0. */
public interface ProgressCallback {
    void onProgress(double fraction);
}

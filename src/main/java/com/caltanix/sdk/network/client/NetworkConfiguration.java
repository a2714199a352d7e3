/*
 * Holds the settings NetworkClient.setup reads: application context, gateway URLs, interceptor
 * lists, timeout, log level, public key fetch options and the HTTP engine. Constructing one also
 * initializes and configures the RSAKeyManager singleton, so building a configuration changes
 * global key state before setup is called. Optional fields are public and mutable, and the setters
 * return this for chaining.
 */
package com.caltanix.sdk.network.client;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltanix.sdk.network.crypto.RSAKeyManager;
import com.caltanix.sdk.network.engine.NetworkEngine;
import com.caltanix.sdk.network.support.NetworkLogger;
import com.caltanix.sdk.network.support.RequestInterceptor;
import com.caltanix.sdk.network.support.ResponseInterceptor;

import java.util.ArrayList;
import java.util.List;

/** Bootstrap settings: gateway URLs, interceptors, timeouts, public key fetch options and the HTTP engine. */
public final class NetworkConfiguration {

    public final Context applicationContext;
    public final NetworkUrl baseURL;
    /**
     * Final references to mutable lists that all start empty; callers add fallback gateways and
     * interceptors to them rather than replacing them.
     */
    public final List<NetworkUrl> fallbackGatewayBaseUrls = new ArrayList<>();

    @NonNull
    public final DeviceInfoProvider deviceInfoProvider;

    public final List<RequestInterceptor> requestInterceptors = new ArrayList<>();
    public final List<ResponseInterceptor> responseInterceptors = new ArrayList<>();

    @Nullable
    public NetworkUrl publicKeyFetchUrl;
    @Nullable
    public byte[] publicKeyFetchPostBody;

    @NonNull
    public final String protocolVersion;
    public double timeoutIntervalSeconds = 20.0;
    public NetworkLogger.Level logLevel = NetworkLogger.Level.info;

    @NonNull
    public String publicKeyFetchContentType = "application/json; charset=utf-8";

    @Nullable
    public String publicKeySignatureRootPem;

    @Nullable
    public String publicKeySignatureRootVersion;

    /** HTTP engine used by {@link NetworkClient#setup(NetworkConfiguration)}. */
    @Nullable
    public NetworkEngine networkEngine;

    public NetworkConfiguration(@NonNull Context context, @NonNull NetworkUrl baseURL,
                                @NonNull String protocolVersion, @Nullable String appCode,
                                @NonNull DeviceInfoProvider deviceInfoProvider) {
        if (context == null) throw new IllegalArgumentException("context required");
        // Keeps the application context rather than the one passed in, so holding the
        // configuration never retains a shorter-lived context such as an activity.
        this.applicationContext = context.getApplicationContext();
        this.baseURL = baseURL;
        this.protocolVersion = protocolVersion;
        this.deviceInfoProvider = deviceInfoProvider;
        // The key manager is initialized with the application context, then configured with the
        // app code. A null appCode becomes an empty string, matching the convenience constructor's
        // default.
        RSAKeyManager.getInstance().init(applicationContext);
        String ac = appCode != null ? appCode : "";
        RSAKeyManager.getInstance().configure(ac);
    }

    /** Convenience constructor using protocolVersion="1.0", appCode="". */
    public NetworkConfiguration(@NonNull Context context, @NonNull NetworkUrl baseURL,
                                @NonNull DeviceInfoProvider deviceInfoProvider) {
        this(context, baseURL, "1.0", "", deviceInfoProvider);
    }

    /**
     * Setters return this so calls chain, e.g. new
     * NetworkConfiguration(...).setPublicKeyFetchUrl(url).setNetworkEngine(engine).
     */
    public NetworkConfiguration setPublicKeyFetchUrl(@Nullable NetworkUrl publicKeyFetchUrl) {
        this.publicKeyFetchUrl = publicKeyFetchUrl;
        return this;
    }

    public NetworkConfiguration setPublicKeySignatureRootPem(@Nullable String publicKeySignatureRootPem) {
        this.publicKeySignatureRootPem = publicKeySignatureRootPem;
        return this;
    }

    public NetworkConfiguration setPublicKeySignatureRootVersion(@Nullable String publicKeySignatureRootVersion) {
        this.publicKeySignatureRootVersion = publicKeySignatureRootVersion;
        return this;
    }

    public NetworkConfiguration setNetworkEngine(@Nullable NetworkEngine networkEngine) {
        this.networkEngine = networkEngine;
        return this;
    }
}

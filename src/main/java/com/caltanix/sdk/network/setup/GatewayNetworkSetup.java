/*
 * Configures the shared NetworkClient for a gateway in two stages. setUpNetwork reads the "host"
 * array from a JSON string and registers those hosts with CGDomainConnectivityChecker under the
 * name "gateway", then returns. The configuring happens later, in the registered callback. It
 * picks the reported host, or the first listed host after an error, and calls applyGatewayForHost.
 * That method derives entry and public-key URLs from the host and installs a new
 * NetworkConfiguration with a fresh OkHttpEngine into NetworkClient.getInstance(). Failures in
 * either stage are logged through NetworkLogger rather than thrown to the caller.
 */
package com.caltanix.sdk.network.setup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.network.client.NetworkClient;
import com.caltanix.sdk.network.client.NetworkConfiguration;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.engine.OkHttpEngine;
import com.caltanix.sdk.network.support.NetworkLogger;
import com.caltanix.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据 base domain JSON（{@code host} 数组）配置 Gateway 网络，
 * 选中可用 host 后设置 {@link com.caltanix.sdk.network.client.NetworkClient#getInstance()}。
 */
public final class GatewayNetworkSetup {

    /**
     * @param domainJson    含 {@code host} 数组的 JSON 字符串
     * @param context       上下文
     * @param appConfigData 提供 {@code public_key} 与 {@code version}
     * @param debugLog      是否输出调试日志
     */
    public static void setUpNetwork(Context context, String domainJson, JSONObject appConfigData,  boolean debugLog) {
        // A null context returns before any logging, so nothing records that setup was skipped.
        if (context == null) {
            return;
        }
        if (appConfigData == null) {
            // An empty object lets the later optString calls for "public_key" and "version" return
            // empty strings instead of failing.
            appConfigData = new JSONObject();
        }
        try {

            Log.i("GatewayNetworkSetup", "setUpNetwork");

            // The log line above is written even when setup stops here for lack of domain JSON.
            if (TextUtils.isEmpty(domainJson)) {
                return;
            }
            // Malformed JSON throws here, and the outer catch logs it as a setUpNetwork failure.
            JSONObject baseConfigJson = new JSONObject(domainJson);
            JSONArray hostJsonArray = baseConfigJson.optJSONArray("host");
            // A missing or non-array "host" field ends setup silently.
            if (hostJsonArray == null) {
                return;
            }

            List<String> list = new ArrayList<String>();
            int length = hostJsonArray.length();
            // Hosts keep their JSON order, so index 0 is the fallback host when the connectivity
            // check reports an error.
            for (int index = 0; index < length; index++) {
                list.add(hostJsonArray.optString(index, ""));
            }

            Context appCtx = context.getApplicationContext();
            // The anonymous callback can capture only effectively final locals, and appConfigData
            // is reassigned above, hence this copy.
            JSONObject finalAppConfigData = appConfigData;
            CGDomainConnectivityInfo info = new CGDomainConnectivityInfo(
                    list,
                    "gateway",
                    new CGDomainConnectivityCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError error, String host, String carrier) {
                            if (error != null) {
                                // 检测失败时退回第一个 host (none when the list is empty)
                                host = list.isEmpty() ? null : list.get(0);
                            }
                            // An empty or null host, including the empty-list case, leaves
                            // NetworkClient unconfigured.
                            if (TextUtils.isEmpty(host)) {
                                return;
                            }
                            try {
                                applyGatewayForHost(
                                        appCtx,
                                        host,
                                        finalAppConfigData.optString("public_key"),
                                        finalAppConfigData.optString("version"),
                                        debugLog);
                            } catch (Exception e) {
                                // Exceptions from applyGatewayForHost are logged here and do not
                                // reach the connectivity checker.
                                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                                NetworkLogger.getInstance().logSetupFailure("gateway_network_setup", "applyGatewayForHost: " + msg);
                            }
                        }
                    }
            );
            CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(info);

        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            NetworkLogger.getInstance().logSetupFailure("gateway_network_setup", "setUpNetwork: " + msg);
        }
    }

    /**
     * 用单个已选中的 host 配置 Gateway 与 {@link com.caltanix.sdk.network.client.NetworkClient}。
     *
     * @param context    不可为 {@code null}；内部用 {@link Context#getApplicationContext()}
     * @param host       根 URL
     * @param rootPem    Gateway 验签根 PEM
     */
    public static void applyGatewayForHost(
            Context context,
            String host,
            String rootPem,
            String appConfigVersion,
            boolean debugLog) throws Exception {
        // Unlike setUpNetwork, this method throws on a null context instead of returning.
        if (context == null) {
            throw new IllegalArgumentException("context required");
        }

        // Success is logged before the configuration is built, so the entry appears even if a
        // later step throws.
        NetworkLogger.getInstance().logSetupSuccess("gateway_network_setup", "applyGatewayForHost: " + host);

        String preprocessedHost = StringUtils.removeAndAddTrailingSlashes(host);
        // Both endpoints are appended directly to the processed host, so they share the same root.
        String entryUrlStr = preprocessedHost + "api/entry";
        String publicKeyUrlStr = preprocessedHost + "api/business_public_key";
        NetworkUrl baseUrl = NetworkUrl.parse(entryUrlStr);
        NetworkConfiguration config = new NetworkConfiguration(
                context.getApplicationContext(),
                baseUrl,
                null
        );
        // Debug logging is either full debug or none, with no level in between.
        config.logLevel = debugLog ? NetworkLogger.Level.debug : NetworkLogger.Level.none;
        // Each call creates a new engine and configuration, and setup on the singleton installs
        // them.
        OkHttpEngine engine = new OkHttpEngine();
        config.setNetworkEngine(engine);

        config.setPublicKeyFetchUrl(NetworkUrl.parse(publicKeyUrlStr));
        config.setPublicKeySignatureRootPem(rootPem);
        config.setPublicKeySignatureRootVersion(appConfigVersion);
        NetworkClient.getInstance().setup(config);
    }
}

/*
 * Gathers app, SDK, analytics, language and account-service settings into one flat object and
 * returns it as a Gson JsonObject for the web view bridge. Every call reads fresh values from the
 * static helpers and keeps no state between calls. It writes a debug log entry, then converts the
 * filled AppInfo.
 */
package com.caltanix.sdk.account.cgid.protocol;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeApplicationProtocol;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.caltanix.sdk.webviewutil.CGSWebviewUtils;
import com.google.gson.JsonObject;

public class CGSWebViewBridgeApplicationProtocolImpl implements CGSWebViewBridgeApplicationProtocol {

    @Override
    public JsonObject getAppInfoWithResponseCallback() {

        AppInfo info = new AppInfo();

        // The current activity is read twice, once for the game's version name and once for the
        // distinct id, so both depend on an activity being current at call time.
        info.app_version = DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity());
        info.sdk_version = ContextConstantUtils.getSdkVersion();
        info.bridge_version = CGSWebviewUtils.getVersion();
        info.environment = RuntimeConstantsUtils.getEnvironment();
        info.game_id = ContextConstantUtils.getGameId();
        info.game_key = ContextConstantUtils.getGameKey();
        info.fpid = ContextConstantUtils.getUserId();
        info.sdk_distinct_id = DeviceUtils.getDistinctId(ContextConstantUtils.getCurrentActivity());

        // bi_app_id takes CGBi's app tag, while bi_app_key takes its key.
        info.bi_app_id = CGBi.getAppTag();
        info.bi_app_key = CGBi.getAppKey();
        info.bi_data_version = CGBi.getDataVersion();
        info.bi_serverurl = CGBi.getBiServerUrl();

        info.language = LanguageResourceUtils.getGameLanguageCode();
        // The platform is a fixed literal rather than a value read from the device.
        info.os = "android";

        info.cgid_url = CGIdHelper.getInstance().getCgidSeverUrl();
        info.cgid_cdn_url = CGIdHelper.getInstance().getCgidResourceUrl();

        // The log entry is a side effect only and does not change the returned data.
        LogUtil.terminal(new CGNormalReportLog.Builder("CGSWebViewBridgeApplicationProtocolImpl", CGBaseLogBean.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("registerMethod")
                .logs("registerMethod: start registerMethod ")
                .build());

        return CGSWebJsonUtils.objectToJsonObject(info);
    }

    /**
     * Inner (non-static) class, so each instance belongs to an enclosing instance; that is why it
     * is created inside the instance method above. It carries only string fields.
     */
    public class AppInfo {
        /**
         * Holds the game's version name; sdk_version below holds the SDK's own version.
         */
        public String app_version; // game_version
        public String sdk_version;
        public String bridge_version;
        public String environment;
        public String game_key;
        public String game_id;
        public String fpid;
        public String sdk_distinct_id;
        public String bi_app_id;
        public String bi_app_key;
        public String bi_serverurl;
        public String bi_data_version;
        public String language;
        public String os;

        public String cgid_url;
        public String cgid_cdn_url;
    }
}

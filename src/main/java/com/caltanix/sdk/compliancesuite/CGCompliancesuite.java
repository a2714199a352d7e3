/*
 * Singleton module that reads an "adapters" array from its config. For each adapter name it loads
 * a helper by reflection, initializes it with the config object stored under that same name, and
 * keeps it in a map keyed by that name. Login and resume events are then forwarded to every stored
 * helper. A failure on one adapter, such as a missing sub-config, a bad cast or a throwing
 * initialize, is logged, and the loop moves on to the next.
 */
package com.caltanix.sdk.compliancesuite;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 合规套件模块，按配置中的 adapters 通过反射加载对应的 helper
 * minor_privacy: 未成年人隐私保护
 */
public class CGCompliancesuite extends BaseModule {
    private static final String LOG_TAG = CGCompliancesuite.class.getSimpleName();
    private static final String MINOR_PRIVACY_KEY = "minor_privacy";
    /**
     * Filled only by initialize. A config with adapters clears it first, but a config without an
     * adapters array keeps the helpers already stored.
     */
    private Map<String, BaseComplianceSuiteHelper > suiteHelperMap = new HashMap<String, BaseComplianceSuiteHelper>();

    private CGCompliancesuite() {
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * guarantees that exactly one instance is built.
     */
    private static class SingletonHolder {
        private static final CGCompliancesuite INSTANCE = new CGCompliancesuite();
    }

    public static CGCompliancesuite getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        JSONArray adapters = config.optJSONArray("adapters");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "compliancesuite")
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG + ".initialize start adapters:"+adapters)
                .build());
        if(adapters!=null) {
            suiteHelperMap.clear();
            for (int i = 0; i < adapters.length(); i++) {
                try {
                    String name = adapters.getString(i);
                    // getJSONObject throws when the named section is missing, so that adapter is
                    // skipped through the catch below.
                    JSONObject moduleConfig = config.getJSONObject(name);
                    BaseComplianceSuiteHelper helper = getHelper(name);
                    // A null helper leaves the adapter out of the map without any log entry.
                    if (helper != null) {
                        helper.initialize(moduleConfig);
                        // The helper is stored only after its initialize returns normally, so a
                        // helper that throws never receives login or resume events.
                        suiteHelperMap.put(name, helper);
                    }
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "compliancesuite")
                            .logLevel(CGLog.LogLevel.e)
                            .logs(LOG_TAG + ".initialize initialize helper error:"+e.getMessage())
                            .build());
                }
            }
        }
    }

    private BaseComplianceSuiteHelper getHelper(String moduleName) {
        // Example: "minor_privacy" becomes "minorprivacy", giving
        // com.caltanix.sdk.compliancesuite.minorprivacy.CGMinorprivacyHelper. An empty name
        // throws at charAt(0), which is caught in initialize.
        String name = moduleName.replace("_", "").toLowerCase(Locale.getDefault());
        String helperName = String.format("com.caltanix.sdk.compliancesuite.%s.CG%c%sHelper",
                name,
                Character.toUpperCase(name.charAt(0)),
                name.substring(1));
        // A class that is not a BaseComplianceSuiteHelper throws ClassCastException here, which
        // initialize catches and logs.
        return (BaseComplianceSuiteHelper) ReflectionUtils.invokeStaticMethod(helperName, "getInstance", null);
    }

    /**
     * 当用户登录成功回调
     */
    @Override
    public void onUserLogin(String uid){
        if(suiteHelperMap==null){
            return;
        }
        // HashMap iteration order is unspecified, so helpers receive events in no fixed order.
        for (String key : suiteHelperMap.keySet()) {
            BaseComplianceSuiteHelper module = suiteHelperMap.get(key);
            if (module != null) {
                module.onUserLogin(uid);
            }
        }
    }

    @Override
    public void onResume() {
        if(suiteHelperMap==null){
            return;
        }
        for (String key : suiteHelperMap.keySet()) {
            BaseComplianceSuiteHelper module = suiteHelperMap.get(key);
            if (module != null) {
                module.onResume();
            }
        }
    }
}

/*
 * Loads the support helpers named in the config's "adapters" list by reflection and forwards
 * lifecycle, user, network and language events to each helper that initialized. Each name is
 * lowercased and its own config object is read under that name, then "rate" and "bot" are mapped
 * to "rating" and "robot". getHelper builds a class name from the mapped name and calls that
 * class's static getInstance. Only helpers whose initialize returned normally are stored in
 * supportHelpers, which every forwarding method and isHelperEnabled read. openSupportMethod
 * bypasses that map and invokes a no-argument method on a helper looked up fresh.
 */
package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSupport extends BaseModule {

    private static final String LOG_TAG = CGSupport.class.getSimpleName();
    /**
     * Formats to "8.2.0.1.0" and is only written to the startup log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.2.0.1", 0);

    private static final CGSupport instance = new CGSupport();
    /**
     * Keyed by the mapped name such as "rating"; values are never null, because a null helper
     * throws on its initialize call and is then skipped.
     */
    private Map<String, BaseSupportHelper> supportHelpers = new HashMap<>();

    private CGSupport() {
    }

    private static CGLogUtil mLogUtil = new CGLogUtil("support", CGSupport.class.getSimpleName());

    public static CGSupport getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // Throws when "adapters" is missing, before any helper loads and before moduleInitialized
        // is set.
        JSONArray enabledHelpers = config.getJSONArray("adapters");
        for (int i = 0; i < enabledHelpers.length(); i++) {
            String helperName = enabledHelpers.getString(i).toLowerCase(Locale.ROOT);
            // Looked up before the alias mapping, so the config object sits under "rate" or "bot".
            // This call is outside the try, so a missing object throws out of initialize, leaving
            // earlier helpers registered and moduleInitialized false.
            JSONObject helperConfig = config.getJSONObject(helperName);

            // 将简称映射为 helper 包名
            if ("rate".equals(helperName)) {
                helperName = "rating";
            }

            if ("bot".equals(helperName)) {
                helperName = "robot";
            }

            // A failed class lookup or helper initialize is logged and skipped, and the loop goes
            // on with the next name.
            try {
                BaseSupportHelper support = getHelper(helperName);
                support.initialize(helperConfig);
                // Stored only after initialize succeeds, so the lifecycle loops below reach
                // initialized helpers only.
                supportHelpers.put(helperName, support);
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Support Module initialize failed")
                        .build());
            }
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + supportHelpers.keySet())
                .build());
        // Reached only when the loop finishes, even if no helper loaded; isHelperEnabled returns
        // false for every name until then.
        this.moduleInitialized = true;
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public void netWorkConnection(boolean bConnected) {
        for (String key : supportHelpers.keySet()){
            BaseSupportHelper support = supportHelpers.get(key);
            if (support != null) {
                support.netWorkConnection( bConnected);
            }
        }
    }

    /**
     * Example: "rating" resolves to com.caltanix.sdk.support.rating.CGRatingHelper. That class
     * needs a static getInstance(). An empty name throws from charAt(0).
     */
    private static BaseSupportHelper getHelper(String helperName) {
        helperName = helperName.toLowerCase(Locale.ROOT);
        helperName = String.format("com.caltanix.sdk.support.%s.CG%c%sHelper",
                helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        return (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(helperName, "getInstance", null);
    }

    @Override
    public void onStart() {
        // No null check is needed here, because values in supportHelpers are never null.
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onStart();
        }
    }

    @Override
    public void onStop() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onStop();
        }
    }

    @Override
    public void onPause() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onDestroy();
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onUserLogin(uid);
        }
    }


    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onUserLogout();
        }
    }

    @Override
    public void onNewUser(String uid) {
        for(String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onNewUser(uid);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String helperName : supportHelpers.keySet()) {
            supportHelpers.get(helperName).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        // Needs the mapped lowercase name: after loading, "rating" returns true and "rate" returns
        // false.
        if (isModuleInitialized()) {
            if (supportHelpers.containsKey(helperName)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage cgLanguage) {
        for (String key : supportHelpers.keySet()){
            BaseSupportHelper support = supportHelpers.get(key);
            if (support != null ) {
                support.onGameLanguageChange(cgLanguage);
            }
        }
    }

    /**
     * Works whether or not initialize ran, because getHelper resolves the class and calls its
     * getInstance again instead of reading supportHelpers. name goes through getHelper unchanged,
     * so "rating" works and the short form "rate" does not.
     */
    public static void openSupportMethod(String name, String methodName) {
        try{
            BaseSupportHelper helper = getHelper(name);
            // getMethod matches only public methods with no parameters, inherited ones included.
            Method method = helper.getClass().getMethod(methodName);
            method.invoke(helper);
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}

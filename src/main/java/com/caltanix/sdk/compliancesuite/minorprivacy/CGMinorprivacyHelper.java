/*
 * Minor-privacy compliance helper, loaded by reflection. It reads an enable flag and a list of
 * restricted data keys, and when enabled installs itself as the privacy data provider. Each device
 * or identifier getter returns the real value only when isAllowed passes for its key, and ""
 * otherwise. isAllowed reads the age state held by CGAgeInfoManager: the adult flag first, then
 * the age tag, then parental authorization, and finally whether the key is on the restricted list.
 * The age-setting, email and rule-URL calls delegate to CGAgeInfoManager unchanged.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.compliancesuite.BaseComplianceSuiteHelper;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGAgeInfoManager;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeRuleInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.RequestAgeRuleDataUrlListener;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetAgeInfoDelegate;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetCustomRuleAgeInfoListener;
import com.caltanix.sdk.service.ServiceManager;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.suiteproxy.MinorPrivacy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGMinorprivacyHelper extends BaseComplianceSuiteHelper implements MinorPrivacy {
    private static final String TAG = "CGMinorPrivacyHelper";

    private static final String ENABLE_KEY = "enable";
    private static final String PRIVACY_DATA_LIST_KEY = "privacy_data_list";
    private static final String ADID = "adid";
    private static final String ANDROID_ID = "android_id";
    private static final String OS_VERSION = "os_version";
    private static final String DEVICE = "device";
    private static final String CARRIER = "carrier";
    private static final String USER_AGENT = "user_agent";
    private static final String PUSH_TOKEN = "push_token";
    private static final String GAID = "gaid";
    private static final String FAID = "faid";

    /**
     * Cached after the first non-empty lookup; an empty or null value triggers a new lookup on the
     * next call.
     */
    private String googlePlayAdId;
    private String adjustId;

    /**
     * While false, isAllowed returns true for every key, so all getters return real values.
     */
    private boolean enable = false;
    /**
     * Null means no key is restricted, and baseAllowCheck then allows everything.
     */
    private List<String> privacyDataList = null;

    private static class SingletonHolder {
        private static final CGMinorprivacyHelper INSTANCE = new CGMinorprivacyHelper();
    }

    private CGMinorprivacyHelper() {
    }

    public static CGMinorprivacyHelper getInstance() {
        return CGMinorprivacyHelper.SingletonHolder.INSTANCE;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        if (config != null) {
            // optBoolean yields false when "enable" is absent, which leaves the helper disabled.
            enable = config.optBoolean(ENABLE_KEY);
            if (enable) {
                JSONArray datas = config.optJSONArray(PRIVACY_DATA_LIST_KEY);
                if (datas != null) {
                    // The list is replaced only when the array is present; enabling without
                    // privacy_data_list leaves it as it was, null on first initialize.
                    privacyDataList = new ArrayList<>();
                    for (int i = 0; i < datas.length(); i++) {
                        privacyDataList.add(datas.getString(i));
                    }
                }
                // Persisted age state is restored before any getter consults it through isAllowed.
                CGAgeInfoManager.getInstance().restoreFromLocal();
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(TAG + ".initialize enable=true, privacyDataList=" + privacyDataList)
                        .build());

                CGSPrivacyDataManager.getInstance().setMinorPrivacy(this);
            }
        }

        // Registration happens even when disabled or when config is null, so the age-info service
        // is reachable either way.
        ServiceManager.register(CGMinorPrivacyService.class, CGAgeInfoManager.getInstance());
        // A disabled config marks the module as not initialized, although the service above is
        // still registered.
        moduleInitialized = enable;
    }

    /**
     * 设置用户年龄
     */
    public void setAgeInfo(CGUserAgeInfo info, SetAgeInfoDelegate delegate) {
        CGAgeInfoManager.getInstance().setAgeInfo(info, delegate);
    }

    /**
     * 按自定义规则设置用户的年龄信息
     */
    public void setCustomRuleAgeInfo(CGUserAgeInfo info, SetCustomRuleAgeInfoListener listener) {
        CGAgeInfoManager.getInstance().setCustomRuleAgeInfo(info, listener);
    }

    /**
     * 发送家长授权邮件
     */
    public void sendAccreditEmail(String email, CallbackWithError callback) {
        CGAgeInfoManager.getInstance().sendAccreditEmail(email, callback);
    }

    /**
     * 请求年龄规则数据地址
     */
    public void requestAgeRuleDataUrl(CGUserAgeRuleInfo info, RequestAgeRuleDataUrlListener listener) {
        CGAgeInfoManager.getInstance().requestAgeRuleDataUrl(info, listener);
    }

    /**
     * 获取AndroidID
     */
    @Override
    public String getAndroidID() {
        // Each getter follows this pattern: a blocked key yields an empty string rather than null.
        return isAllowed(ANDROID_ID) ? DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()) : "";
    }

    /**
     * 获取OS VERSION
     */
    @Override
    public String getOsVersion() {
        return isAllowed(OS_VERSION) ? DeviceUtils.getOsVersion() : "";
    }

    /**
     * 获取device name
     */
    @Override
    public String getDeviceName() {
        return isAllowed(DEVICE) ? DeviceUtils.getDeviceName() : "";
    }

    /**
     * 获取carrier
     */
    @Override
    public String getCarrier() {
        return isAllowed(CARRIER) ? SystemUtil.getCarryName() : "";
    }

    /**
     * 获取userAgent
     */
    @Override
    public String getUserAgent() {
        return isAllowed(USER_AGENT) ? SystemUtil.getWebAgent() : "";
    }

    /**
     * 获取adjustId
     */
    @Override
    public String getAdjustId() {
        if (isAllowed(ADID)) {
            if (TextUtils.isEmpty(adjustId)) {
                // Falls back to local storage when no id is cached; the stored value may still be
                // null, which is returned as is.
                adjustId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "FP_MARKETING_ADJUST_ID", null);
            }
            return adjustId;
        } else {
            return "";
        }
    }

    /**
     * 获取googleAdId
     */
    @Override
    public String getGoogleAdId() {
        if (isAllowed(GAID)) {
            if (TextUtils.isEmpty(googlePlayAdId)) {
                // CGBi is called by class name through reflection, and its result is cached in
                // googlePlayAdId.
                googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "getGooglePlayAdId", null, new Object[0]);
            }
            return googlePlayAdId;
        } else {
            return "";
        }
    }

    /**
     * 获取faid
     */
    @Override
    public String getFAID() {
        if (isAllowed(FAID)) {
            // Unlike the ad ids, this value is read fresh from the key-value store on every call.
            return (String) ContextConstantUtils.getNormalKV("cg_faid");
        } else {
            return "";
        }
    }

    /**
     * 获取pushToken
     */
    @Override
    public String getPushToken() {
        if (isAllowed(PUSH_TOKEN)) {
            return (String) ContextConstantUtils.getNormalKV("CGSDK_push_token");
        } else {
            return "";
        }
    }

    @Override
    public void setAgeTag(int ageTag) {
        CGAgeInfoManager.getInstance().setAgeTag(ageTag);
    }
    @Override
    public void setParentsAuthorized(int parentsAuthorized){
        CGAgeInfoManager.getInstance().setParentsAuthorized(parentsAuthorized);
    }
    @Override
    public int getAgeTag() {
        return CGAgeInfoManager.getInstance().getAgeTag();
    }
    @Override
    public int getParentsAuthorized() {
        return CGAgeInfoManager.getInstance().getParentsAuthorized();
    }
    @Override
    public int getAdult() {
        return CGAgeInfoManager.getInstance().getAdult();
    }
    @Override
    public void setAdult(int adult) {
        CGAgeInfoManager.getInstance().setAdult(adult);
    }

    @Override
    public List<String> getPrivacyDataList() {
        // Returns the internal list itself, or null when no list was configured.
        return privacyDataList;
    }

    /**
     * Example: with enable true, adult 0, parentsAuthorized 0 and list ["gaid"], "gaid" is blocked
     * and "device" is allowed. With adult 2, ageTag 1 and parentsAuthorized 1, every key is
     * allowed.
     */
    private boolean isAllowed(String dataKey) {
        if (!enable) {
            return true;
        }
        CGAgeInfoManager instance = CGAgeInfoManager.getInstance();
        int adult = instance.getAdult();
        // 1: 成年，0: 未成年，其他值按年龄标签判断
        if (adult==1) {
            return true;
        }else if(adult==0){
            return baseAllowCheck(dataKey,instance.getParentsAuthorized());
        }
        // Reached only when adult is neither 1 nor 0; the decision then depends on the age tag.
        int ageTag = instance.getAgeTag();
        int parentsAuthorized = instance.getParentsAuthorized();
        return isAllowedAgeTag(dataKey,ageTag,parentsAuthorized);
    }

    private boolean isAllowedAgeTag(String dataKey,int ageTag,int parentsAuthorized) {
        // 仅年龄标签为 1 时需要检查隐私数据限制
        if (ageTag != 1) {
            return true;
        }
        return baseAllowCheck(dataKey,parentsAuthorized);
    }

    private boolean baseAllowCheck(String dataKey, int parentsAuthorized) {
        // A parental authorization of 1 lifts every restriction, whatever the list holds.
        if (parentsAuthorized==1) {
            return true;
        }
        if (privacyDataList==null) {
            return true;
        }
        // Only keys on the configured list are blocked; keys not on it pass, as do getters whose
        // keys were never listed.
        if (privacyDataList.contains(dataKey)) {
            return false;
        }
        return true;
    }
}

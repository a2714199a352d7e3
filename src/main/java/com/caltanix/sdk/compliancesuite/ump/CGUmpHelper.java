/*
 * Runs the consent step of the compliance suite on top of the User Messaging Platform library, and
 * passes what the user chose to analytics and attribution modules. The order of calls is
 * initialize with the remote config, then init to fetch consent info, then either form method; the
 * form methods report umpNotInitialized until init has stored a ConsentInformation. When a form
 * closes without error, the display status and time go to local storage. reportCommitData then
 * reads the TCF purpose string from default SharedPreferences, turns it into four consent flags
 * plus per-purpose flags, and sends them by reflection to a BI class, a Google Analytics helper
 * and, if enabled, an Adjust helper.
 */
package com.caltanix.sdk.compliancesuite.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.compliancesuite.BaseComplianceSuiteHelper;
import com.caltanix.sdk.compliancesuite.CGComplianceSuiteError;
import com.caltanix.sdk.compliancesuite.ump.model.CGUMPDisplayStatus;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * One shared instance holds the ConsentInformation that init sets and that every later query and
 * form method reads.
 */
public class CGUmpHelper extends BaseComplianceSuiteHelper {

    private static final String LOG_TAG = "CGUmpHelper";
    /**
     * Key read from the remote config in initialize; it decides whether reportCommitData also
     * calls the Adjust helper.
     */
    private static final String ENABLE_ADJUST_REPORT_GOOGLE_DMA_KEY = "enable_adjust_report_google_dma";
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;
    /**
     * The product is 86,400,000 ms × 390 = 33,696,000,000 ms, which only fits because ONE_DAY is a
     * long.
     */
    private static final long UMP_EXPIRE_INTERVAL = ONE_DAY * 30 * 13;
    /**
     * Null until gatherConsent gets past its listener, module and activity checks, so
     * canRequestAds and isPrivacyOptionsRequired need a prior init.
     */
    private ConsentInformation consentInformation;

    /**
     * Gets null when the consent info update succeeds, or a CGError for the early exits and the
     * update failure.
     */
    public interface OnUMPInitializeListener {
        void onUMPInitializeListener(CGError error);
    }

    /**
     * Gets null when the form is dismissed without a FormError, otherwise a CGError.
     */
    public interface OnUMPFormDisplayCompletedResult {
        void onUMPFormDisplayCompletedResult(CGError error);
    }

    /**
     * Static rather than per instance, but only initialize writes it, and only reportCommitData
     * reads it.
     */
    private static boolean enableAdjustReportGoogleDma = false;

    private CGUmpHelper() {

    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is built lazily
     * under the JVM's class-initialization locking.
     */
    private static class SingletonHolder {
        private static final CGUmpHelper instance = new CGUmpHelper();
    }

    public static CGUmpHelper getInstance() {
        return CGUmpHelper.SingletonHolder.instance;
    }


    /**
     * Must run before init, because gatherConsent rejects calls with SdkNotInstall while
     * moduleInitialized is false. extraRemoteConfig must not be null, since optBoolean is called
     * on it directly.
     */
    @Override
    public void initialize(JSONObject extraRemoteConfig) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG + ".initialize " + extraRemoteConfig)
                .build());
        // optBoolean yields false when the key is missing or not a boolean, so Adjust reporting
        // stays off by default.
        enableAdjustReportGoogleDma = extraRemoteConfig.optBoolean(ENABLE_ADJUST_REPORT_GOOGLE_DMA_KEY);
        moduleInitialized = true;
    }

    /**
     * Uses whatever activity ContextConstantUtils reports as current at call time, so calling
     * before any activity exists ends in CGActivityIsNull.
     */
    public void init(OnUMPInitializeListener listener) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG + ".init start")
                .build());
        gatherConsent(ContextConstantUtils.getCurrentActivity(), listener);
    }

    /**
     * Throws a NullPointerException if called before init has assigned consentInformation.
     */
    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /**
     * True only for REQUIRED, so both NOT_REQUIRED and UNKNOWN (the state before an update
     * finishes) give false.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * A null listener makes this return before anything is requested, so consentInformation stays
     * as it was. The checks run in this order, so an uninitialized module reports SdkNotInstall
     * even when the activity is also null.
     */
    private void gatherConsent(Activity activity, OnUMPInitializeListener listener) {
        if (listener == null) {
            return;
        }

        if (!moduleInitialized) {
            listener.onUMPInitializeListener(CGError.SdkNotInstall);
            return;
        }

        if (activity == null) {
            listener.onUMPInitializeListener(CGError.CGActivityIsNull);
            return;
        }

        // Assigned before the update request, so the form methods see a non-null value even if the
        // update later fails.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // The debug settings are built with no options added, so requests go out with the
        // builder's defaults.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity).build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setConsentDebugSettings(debugSettings).build();
        consentInformation.requestConsentInfoUpdate(activity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs(LOG_TAG + ".gatherConsent onConsentInfoUpdateSuccess:")
                                .build());

                        // Null signals success to the caller; this path does not open any form.
                        listener.onUMPInitializeListener(null);
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull FormError formError) {
                        // The FormError's code and message travel as a JSON string in the error's
                        // extra, for example {"ErrorCode":2,"Message":"..."}.
                        CGError error = CGComplianceSuiteError.umpInstallFailed();
                        JsonObject extra = new JsonObject();
                        extra.addProperty("ErrorCode",formError.getErrorCode());
                        extra.addProperty("Message",formError.getMessage());
                        error.setExtra(extra.toString());
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs(LOG_TAG + ".gatherConsent onConsentInfoUpdateFailure:" + error.toJsonString())
                                .build());

                        listener.onUMPInitializeListener(error);
                    }
                });
    }

    // True once more than 390 days (about 13 months) have passed since the form was last displayed
    private boolean isExpireInterval(Context context) {
        // When nothing has been saved yet, the default 0 leaves diffTime at 0, so a form that was
        // never shown counts as not expired.
        long cmpDisplayTime = LocalStorageUtils.retrieveLong(context, "CGSDK_ump_display_time", 0L);
        long diffTime = 0;
        if (cmpDisplayTime > 0) {
            diffTime = System.currentTimeMillis() - cmpDisplayTime;
        }
        return diffTime > UMP_EXPIRE_INTERVAL;
    }

    /**
     * A null callback returns at once without showing anything. The readiness check runs on the
     * caller's thread, but the activity lookup and the form run later on the UI thread.
     */
    public void showPrivacyOptionsForm(OnUMPFormDisplayCompletedResult displayCompletedResult) {
        if (displayCompletedResult == null) {
            return;
        }

        // moduleInitialized alone is not enough here: after initialize but before init,
        // consentInformation is still null, and this branch reports umpNotInitialized.
        if (consentInformation == null || !moduleInitialized) {
            CGError error = CGComplianceSuiteError.umpNotInitialized();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(LOG_TAG + ".showPrivacyOptionsForm error:" + error.toJsonString())
                    .build());

            displayCompletedResult.onUMPFormDisplayCompletedResult(error);
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG + ".showPrivacyOptionsForm start")
                .build());
        // The activity is looked up inside the posted Runnable, so it is the one current when the
        // UI thread runs it, not when the method was called.
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = ContextConstantUtils.getCurrentActivity();
                // If no activity is current, the form is not shown and displayCompletedResult gets
                // CGActivityIsNull.
                if (activity == null) {
                    displayCompletedResult.onUMPFormDisplayCompletedResult(CGError.CGActivityIsNull);
                    return;
                }
                UserMessagingPlatform.showPrivacyOptionsForm(activity,
                        new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(@Nullable FormError formError) {
                                CGError error = null;
                                // A non-null FormError means the form failed, and on that path
                                // nothing is saved or reported.
                                if (formError != null) {
                                    error = CGComplianceSuiteError.umpDisplayFailed();
                                    JsonObject extra = new JsonObject();
                                    extra.addProperty("ErrorCode", formError.getErrorCode());
                                    extra.addProperty("Message", formError.getMessage());
                                    error.setExtra(extra.toString());
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                            .logLevel(CGLog.LogLevel.d)
                                            .logs(LOG_TAG + ".showPrivacyOptionsForm onConsentFormDismissed error:" + error.toJsonString())
                                            .build());
                                } else {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                            .logLevel(CGLog.LogLevel.d)
                                            .logs(LOG_TAG + ".showPrivacyOptionsForm onConsentFormDismissed success")
                                            .build());
                                    // The status and the timestamp under CGSDK_ump_display_time
                                    // are the values isExpireInterval later compares against the
                                    // 390-day limit.
                                    LocalStorageUtils.save(activity, "CGSDK_ump_display_status", CGUMPDisplayStatus.AlreadyDisplayed.getStatus());
                                    long currentTimeStamp = System.currentTimeMillis();
                                    LocalStorageUtils.save(activity, "CGSDK_ump_display_time", currentTimeStamp);
                                    // Runs after the save and before the callback, so the consent
                                    // flags have been passed on by the time the caller hears of
                                    // success.
                                    reportCommitData();
                                }
                                displayCompletedResult.onUMPFormDisplayCompletedResult(error);
                            }
                        });
            }
        });
    }

    public interface LoadAndPresentUMPFormIfRequiredDelegate {
        void onLoadAndPresentUMPFormIfRequiredDelegate(CGError error);
    }

    /**
     * Same guard, thread hop, storage and reporting flow as showPrivacyOptionsForm, but here the
     * library decides whether a consent form must be loaded and shown.
     */
    public void loadAndPresentUMPFormIfRequired(LoadAndPresentUMPFormIfRequiredDelegate delegate) {
        if (delegate == null) {
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG + ".loadAndPresentUMPFormIfRequired start")
                .build());

        // Reports umpNotInitialized when init has not yet set consentInformation or initialize has
        // not run.
        if (consentInformation == null || !moduleInitialized) {
            CGError error = CGComplianceSuiteError.umpNotInitialized();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(LOG_TAG + ".showPrivacyOptionsForm error:" + error.toJsonString())
                    .build());

            delegate.onLoadAndPresentUMPFormIfRequiredDelegate(error);
            return;
        }

        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = ContextConstantUtils.getCurrentActivity();
                if (activity == null) {
                    delegate.onLoadAndPresentUMPFormIfRequiredDelegate(CGError.CGActivityIsNull);
                    return;
                }
                // Only the dismissal callback tells the caller the outcome; a null FormError leads
                // to the same save-and-report path as the privacy options form.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                        new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(@Nullable FormError formError) {
                                CGError error = null;
                                if (formError != null) {
                                    error = CGComplianceSuiteError.umpDisplayFailed();
                                    JsonObject extra = new JsonObject();
                                    extra.addProperty("ErrorCode", formError.getErrorCode());
                                    extra.addProperty("Message", formError.getMessage());
                                    error.setExtra(extra.toString());
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                            .logLevel(CGLog.LogLevel.d)
                                            .logs(LOG_TAG + ".loadAndPresentUMPFormIfRequired onConsentFormDismissed error:" + error.toJsonString())
                                            .build());
                                } else {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
                                            .logLevel(CGLog.LogLevel.d)
                                            .logs(LOG_TAG + ".loadAndPresentUMPFormIfRequired onConsentFormDismissed success")
                                            .build());
                                    // Uses the same storage keys as showPrivacyOptionsForm, so
                                    // whichever form closed last sets the saved display time.
                                    LocalStorageUtils.save(activity, "CGSDK_ump_display_status", CGUMPDisplayStatus.AlreadyDisplayed.getStatus());
                                    long currentTimeStamp = System.currentTimeMillis();
                                    LocalStorageUtils.save(activity, "CGSDK_ump_display_time", currentTimeStamp);
                                    reportCommitData();
                                }
                                delegate.onLoadAndPresentUMPFormIfRequiredDelegate(error);
                            }
                        });
            }
        });

    }

    /**
     * True only when the stored gdprApplies value is exactly 1, so a missing key gives false.
     */
    private boolean isShouldShowConsentRevocation() {
        int gdprApplies = getGdprApplies();
        return gdprApplies == 1;
    }

    private int getGdprApplies() {
        Context context = ContextConstantUtils.getActiveContext();
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the TCF gdprApplies value from the default SharedPreferences, with 0 when the key
        // is absent.
        return mySharedPreferences.getInt("IABTCF_gdprApplies", 0);
    }

    /**
     * The purpose string defaults to empty when absent; createReportData then sets all four flags
     * to false.
     */
    private void reportCommitData() {
        Context context = ContextConstantUtils.getActiveContext();
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String purposeConsents = mySharedPreferences.getString("IABTCF_PurposeConsents", "");

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(LOG_TAG + " reportCommitData purposeConsents : %s", purposeConsents))
                .build());

        // One JsonObject feeds all three receivers, so the BI report, Analytics consent and Adjust
        // call always carry the same flags.
        JsonObject commonProperties = createReportData(purposeConsents, context);

        sendBIData(commonProperties);

        // Runs whether or not the BI send did anything, and the Adjust call below depends only on
        // the remote-config flag.
        setConsentByInvoke(commonProperties);

        if (enableAdjustReportGoogleDma)
            umpStatusReportAdjust(commonProperties);

    }

    /**
     * Flags are stored as the strings "true"/"false" rather than JSON booleans, and
     * setConsentByInvoke and umpStatusReportAdjust parse them back with Boolean.parseBoolean.
     */
    private JsonObject createReportData(String purposeConsents, Context context) {
        JsonObject commonProperties = new JsonObject();

        boolean adPersonalizationSigned = false;
        boolean adUserDataSigned = false;
        boolean analyticsSigned = false;
        boolean adsSigned = false;

        // Strings shorter than 9 characters, including the empty default, leave all four flags
        // false and add no purpose_ keys.
        if (purposeConsents.length() >= 9) {
            // For example, with "1111110110", indices 1, 2, 3 and 8 are all '1', so adsSigned is
            // true; index 6 is '0', so analyticsSigned is false.
            adsSigned = purposeConsents.charAt(1) == '1' && purposeConsents.charAt(2) == '1' &&
                    purposeConsents.charAt(3) == '1' && purposeConsents.charAt(8) == '1';
            // Ad user data and ad personalization are not read separately; both copy adsSigned.
            adUserDataSigned = adsSigned;
            adPersonalizationSigned = adsSigned;
            analyticsSigned = purposeConsents.charAt(0) == '1' && purposeConsents.charAt(6) == '1';
            // Character i becomes key purpose_(i+1); for "1111110110" this gives purpose_1 to
            // purpose_10, with purpose_7 and purpose_10 set to "false".
            for (int i = 0; i < purposeConsents.length(); ++i) {
                commonProperties.addProperty("purpose_" + (i + 1), String.valueOf(purposeConsents.charAt(i) == '1'));
            }
        }

        commonProperties.addProperty("ad_personalization", String.valueOf(adPersonalizationSigned));
        commonProperties.addProperty("ad_user_data", String.valueOf(adUserDataSigned));
        commonProperties.addProperty("analytics_storage", String.valueOf(analyticsSigned));
        commonProperties.addProperty("ad_storage", String.valueOf(adsSigned));

        // Added even when the purpose string was too short, so every report carries the device's
        // distinct id.
        commonProperties.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(context));

        return commonProperties;
    }

    private void sendBIData(JsonObject commonProperties) {
        // The BI class and method are named by string and called through ReflectionUtils, so this
        // module has no compile-time reference to the BI module.
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "sendUMPData",
                new Class<?>[]{String.class},
                new Object[]{commonProperties.toString()});
    }

    private void setConsentByInvoke(JsonObject commonProperties) {
        // get(...).getAsString() relies on createReportData always adding these four keys, which
        // it does on both the short and long string paths.
        boolean adStorage = Boolean.parseBoolean(commonProperties.get("ad_storage").getAsString());
        boolean adUserData = Boolean.parseBoolean(commonProperties.get("ad_user_data").getAsString());
        boolean adPersonalization = Boolean.parseBoolean(commonProperties.get("ad_personalization").getAsString());
        boolean analyticsStorage = Boolean.parseBoolean(commonProperties.get("analytics_storage").getAsString());

        // The four booleans are passed in the order ad storage, ad user data, ad personalization,
        // analytics storage, to match the parameter type array.
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper",
                "setConsentByInvoke"
                , new Class<?>[]{boolean.class, boolean.class, boolean.class, boolean.class}
                , new Object[]{adStorage, adUserData, adPersonalization, analyticsStorage});

    }

    /**
     * Only called when enableAdjustReportGoogleDma is true. It passes whether GDPR applies, read
     * fresh from SharedPreferences, together with the personalization and user-data flags.
     */
    private void umpStatusReportAdjust(JsonObject commonProperties) {
        boolean adPersonalization = Boolean.parseBoolean(commonProperties.get("ad_personalization").getAsString());
        boolean adUserData = Boolean.parseBoolean(commonProperties.get("ad_user_data").getAsString());
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "cmpStatusReportAdjust",
                new Class<?>[]{boolean.class, boolean.class, boolean.class},
                new Object[]{isShouldShowConsentRevocation(), adPersonalization, adUserData});
    }

}

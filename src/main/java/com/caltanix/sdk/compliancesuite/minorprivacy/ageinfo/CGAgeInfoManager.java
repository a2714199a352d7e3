/*
 * Keeps a player's minor-privacy state (adult status, age tag and parental consent) in three
 * volatile fields that mirror local storage under "CGSDK_" keys, and reports age data to the
 * server. setAgeInfo and setCustomRuleAgeInfo validate their input, require a non-empty user id
 * and refuse when storage already holds an age tag above 0. Both then go through
 * requestReportingAge, which sends a "reporting_age" request and saves the server's answer through
 * setMinorPrivacyInfo before calling back. restoreFromLocal reloads the fields from storage, and
 * clearMinorPrivacyInfo wipes storage and fields together. requestAgeRuleDataUrl builds a
 * rule-file URL from a cached config, and sendAccreditEmail sends a guardian email request only
 * when the stored adult, age-tag and consent values pass its check.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.compliancesuite.minorprivacy.CGMinorprivacyRequestHelper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton service. setMinorPrivacyInfo and clearMinorPrivacyInfo each change storage and the
 * in-memory fields in the same call, so the two stay in step when callers go through them.
 */
public class CGAgeInfoManager implements CGMinorPrivacyService {
  private static final String TAG = "CGAgeInfoManager";

  /**
   * Parameter names for the "reporting_age" request built in requestReportingAge.
   */
  private static final String KEY_AGE = "age";
  private static final String KEY_COUNTRY_CODE = "country_code";
  private static final String KEY_AGE_VERSION = "age_version";
  /**
   * Parameter names for the "send_accredit_email" request built in sendAccreditEmail.
   */
  private static final String KEY_GUARDIAN_EMAIL = "guardian_email";
  private static final String KEY_LANGUAGE_CODE = "language_code";

  /**
   * Fallback values used when storage or a server response has no value. An age tag of 0 counts as
   * "not set": the setters of age info only refuse when the stored tag is above 0.
   */
  public static final int DEFAULT_ADULT = -1;
  public static final int DEFAULT_AGE_TAG = 0;
  public static final int DEFAULT_PARENTS_AUTHORIZED = 1;

  /**
   * These fields are volatile so that a write from a request callback thread is visible to getters
   * on other threads. Getters read only these fields, so after a process start they show defaults
   * until restoreFromLocal runs.
   */
  private volatile int adult= DEFAULT_ADULT;
  private volatile int ageTag = DEFAULT_AGE_TAG;
  private volatile int parentsAuthorized = DEFAULT_PARENTS_AUTHORIZED;

  /**
   * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
   * initialisation makes that creation happen once even under concurrent calls.
   */
  private static class SingletonHolder {
    private static final CGAgeInfoManager INSTANCE = new CGAgeInfoManager();
  }

  private CGAgeInfoManager() {
  }

  public static CGAgeInfoManager getInstance() {
    return CGAgeInfoManager.SingletonHolder.INSTANCE;
  }

  public void restoreFromLocal() {
    Context context = ContextConstantUtils.getActiveContext();
    // Each key falls back to its default when absent, so a fresh install restores adult -1, age
    // tag 0 and consent 1.
    this.ageTag = LocalStorageUtils.retrieveInt(context, "CGSDK_age_tag", DEFAULT_AGE_TAG);
    this.parentsAuthorized = LocalStorageUtils.retrieveInt(context,"CGSDK_parents_authorized", DEFAULT_PARENTS_AUTHORIZED);
    this.adult = LocalStorageUtils.retrieveInt(context,"CGSDK_adult_tag", DEFAULT_ADULT);

    String logs = String.format("%s.restoreFromLocal ageTag:%s,parentsAuthorized:%s,adult:%s", TAG,
        this.ageTag, this.parentsAuthorized, this.adult);
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
        .logLevel(CGLog.LogLevel.d)
        .logs(logs)
        .build());
  }

  /**
   * set user age info
   */
  public void setAgeInfo(final CGUserAgeInfo info, final SetAgeInfoDelegate delegate) {
    LogUtil.terminal(LogUtil.LogType.d, null, TAG,
        String.format("%s.setAgeInfo start %s", TAG, info));
    // Any age tag below 1, including 0 and negatives, is rejected before anything else is checked.
    if (info == null || info.ageTag < 1) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("setAgeInfo")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("setAgeInfo error:" + CGError.InvalidAgeTag.toJsonString())
          .build());


      if(null != delegate) {
        delegate.onSetAgeInfoDelegate(CGError.InvalidAgeTag);
      }
      return;
    }

    // A user counts as logged in when the user id is non-empty; see isUserLoggedIn.
    if(!isUserLoggedIn()) {
      if(null != delegate) {
        delegate.onSetAgeInfoDelegate(CGError.UserNotLoggedIn);
      }
      return;
    }

    Context context = ContextConstantUtils.getActiveContext();
    // Reads storage rather than the ageTag field, so a value saved by any setter blocks a second
    // report even if restoreFromLocal never ran.
    int age_tag = LocalStorageUtils.retrieveInt(context,"CGSDK_age_tag", DEFAULT_AGE_TAG);

    // An age tag can be reported only while the stored tag is 0 or below. After
    // clearMinorPrivacyInfo removes the key, this read returns 0 again and reporting is allowed.
    if(age_tag > 0) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("setAgeInfo")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("setAgeInfo error:" + CGError.SetAgeTagAlreadySet.toJsonString())
          .build());

      if(null != delegate) {
        delegate.onSetAgeInfoDelegate(CGError.SetAgeTagAlreadySet);
      }
      return;
    }

    // On success the delegate gets null. By then requestReportingAge has already stored the
    // server's values, so getters already return them.
    requestReportingAge(info, new ReportingAgeCallback() {
      @Override
      public void onSuccess(int adult, int age, int parentsAuth) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
            String.format("%s.setAgeInfo onSuccess %s", TAG, info.ageTag));
        if(null != delegate) {
          delegate.onSetAgeInfoDelegate(null);
        }
      }

      @Override
      public void onError(CGError err) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
            String.format("%s.setAgeInfo onError:%s", TAG, err.toJsonString()));
        if(null != delegate) {
          delegate.onSetAgeInfoDelegate(err);
        }
      }
    });
  }

  /**
   * set user age info by age_rule
   */
  public void setCustomRuleAgeInfo(final CGUserAgeInfo info, final SetCustomRuleAgeInfoListener listener) {
    LogUtil.terminal(LogUtil.LogType.d, null, TAG,
        TAG + ".setCustomRuleAgeInfo start " + info);

    if (info == null || info.ageTag < 1) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("setCustomRuleAgeInfo")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("setCustomRuleAgeInfo error:" + CGError.InvalidAgeTag.toJsonString())
          .build());

      if(null != listener) {
        listener.onSetCustomRuleAgeInfoFailed(CGError.InvalidAgeTag);
      }
      return;
    }

    // Rule info is optional, but when present it must carry a non-empty country code and a version
    // containing a dot. For example, "1.0" passes, while "1" or a null version gives
    // InvalidAgeRuleVersion.
    if(info.ageRuleInfo != null) {
      if (TextUtils.isEmpty(info.ageRuleInfo.countryCode)) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
            .methodName("setCustomRuleAgeInfo")
            .logLevel(CGLog.LogLevel.e)
            .logType(CGLog.LogType.rum)
            .logs("setCustomRuleAgeInfo error:" + CGError.InvalidCountryCode.toJsonString())
            .build());

        if(null != listener) {
          listener.onSetCustomRuleAgeInfoFailed(CGError.InvalidCountryCode);
        }
        return;
      }

      if(!containsDot(info.ageRuleInfo.version)) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
            .methodName("setCustomRuleAgeInfo")
            .logLevel(CGLog.LogLevel.e)
            .logType(CGLog.LogType.rum)
            .logs("setCustomRuleAgeInfo error:" + CGError.InvalidAgeRuleVersion.toJsonString())
            .build());

        if(null != listener) {
          listener.onSetCustomRuleAgeInfoFailed(CGError.InvalidAgeRuleVersion);
        }
        return;
      }
    }

    // Unlike setAgeInfo, all input checks run before the login check, so bad input is reported
    // even for a logged-out user.
    if(!isUserLoggedIn()) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("setCustomRuleAgeInfo")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("setCustomRuleAgeInfo error:" + CGError.UserNotLoggedIn.toJsonString())
          .build());

      if(null != listener) {
        listener.onSetCustomRuleAgeInfoFailed(CGError.UserNotLoggedIn);
      }
      return;
    }

    Context context = ContextConstantUtils.getActiveContext();
    int age_tag = LocalStorageUtils.retrieveInt(context,"CGSDK_age_tag", DEFAULT_AGE_TAG);

    if(age_tag > 0) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("setCustomRuleAgeInfo")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("setCustomRuleAgeInfo error:" + CGError.SetAgeTagAlreadySet.toJsonString())
          .build());

      if(null != listener) {
        listener.onSetCustomRuleAgeInfoFailed(CGError.SetAgeTagAlreadySet);
      }
      return;
    }

    // The listener gets only a minor flag from the three parsed values; the full values are in
    // storage and the fields by this point.
    requestReportingAge(info, new ReportingAgeCallback() {
      @Override
      public void onSuccess(int adult, int age, int parentsAuth) {
        if(null != listener) {
          // This is true only when the server's adult_status is 0 (a minor). The values 1, -1 or a
          // missing field all give false.
          boolean isMinor = adult == 0;
          listener.onSetCustomRuleAgeInfoSuccess(isMinor);
        }
      }

      @Override
      public void onError(CGError err) {
        if(null != listener) {
          listener.onSetCustomRuleAgeInfoFailed(err);
        }
      }
    });
  }

  public void requestAgeRuleDataUrl(final CGUserAgeRuleInfo ageRuleInfo, final RequestAgeRuleDataUrlListener listener) {
    // Every result goes through the listener, so without one the method returns at once and logs
    // nothing.
    if (null == listener) {
      return;
    }

    if (ageRuleInfo == null || TextUtils.isEmpty(ageRuleInfo.countryCode)) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("requestAgeRuleDataUrl")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("requestAgeRuleDataUrl error:" + CGError.InvalidCountryCode.toJsonString())
          .build());

      listener.onRequestAgeRuleDataUrlFailed(CGError.InvalidCountryCode);
      return;
    }

    // Same dot rule as setCustomRuleAgeInfo; a null or dot-free version fails here.
    if(!containsDot(ageRuleInfo.version)) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("requestAgeRuleDataUrl")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("requestAgeRuleDataUrl error:" + CGError.InvalidAgeRuleVersion.toJsonString())
          .build());

      listener.onRequestAgeRuleDataUrlFailed(CGError.InvalidAgeRuleVersion);
      return;
    }

    // The config comes from an in-memory key-value store. A missing entry or a non-JSONObject
    // value both leave jsonObject null and yield InvalidAgeRuleInitialization.
    Object config_info = ContextConstantUtils.getNormalKV("core_fpcs_cdn_config");
    JSONObject jsonObject = null;
    if(config_info instanceof JSONObject) {
      jsonObject = (JSONObject)config_info;
    }
    if(null == jsonObject) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("requestAgeRuleDataUrl")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("requestAgeRuleDataUrl error, config is null :" + CGError.InvalidAgeRuleInitialization.toJsonString())
          .build());

      listener.onRequestAgeRuleDataUrlFailed(CGError.InvalidAgeRuleInitialization);
      return;
    }
    // optString returns an empty string when the key is absent, so a missing and an empty
    // "age_compliance" entry fail the same way.
    String model_domain = jsonObject.optString("age_compliance");
    if(TextUtils.isEmpty(model_domain)) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("requestAgeRuleDataUrl")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("requestAgeRuleDataUrl jsonObject is null:" + CGError.InvalidAgeRuleInitialization.toJsonString())
          .build());

      listener.onRequestAgeRuleDataUrlFailed(CGError.InvalidAgeRuleInitialization);
      return;
    }

    // /age_compliance/{environment}/{game_id}/{version}/{country_code}.json
    String url = String.format("%s/age_compliance/%s/%s/%s/%s.json",
        model_domain,
        RuntimeConstantsUtils.getEnvironment(),
        ContextConstantUtils.getGameId(),
        ageRuleInfo.version,
        ageRuleInfo.countryCode.toUpperCase(Locale.ROOT)
    );

    // With domain D, environment E, game id G, version "1.2" and country "us", the URL built above
    // is D/age_compliance/E/G/1.2/US.json. Locale.ROOT keeps the upper-casing independent of the
    // device locale.
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
        .methodName("requestAgeRuleDataUrl")
        .logLevel(CGLog.LogLevel.d)
        .logType(CGLog.LogType.rum)
        .logs("requestAgeRuleDataUrl url:" + url)
        .build());

    // The URL is delivered synchronously on the calling thread; nothing is fetched here.
    listener.onRequestAgeRuleDataUrlSuccess(url);
  }

  /**
   * set user minor privacy info
   */
  @Override
  public void setMinorPrivacyInfo(int adult, int age, int parentsAuth) {
    // Values are stored as given, with no range checks. Storage is written before the fields, and
    // these same keys are what setAgeInfo and sendAccreditEmail read.
    Context context = ContextConstantUtils.getActiveContext();
    LocalStorageUtils.save(context, "CGSDK_adult_tag", adult);
    LocalStorageUtils.save(context, "CGSDK_age_tag", age);
    LocalStorageUtils.save(context, "CGSDK_parents_authorized", parentsAuth);

    this.adult = adult;
    this.ageTag = age;
    this.parentsAuthorized = parentsAuth;
  }

  @Override
  public void clearMinorPrivacyInfo(){
    // Wiping the keys makes later reads fall back to defaults, which reopens age reporting in
    // setAgeInfo and setCustomRuleAgeInfo.
    Context context = ContextConstantUtils.getActiveContext();
    LocalStorageUtils.wipe(context, "CGSDK_age_tag");
    LocalStorageUtils.wipe(context, "CGSDK_parents_authorized");
    LocalStorageUtils.wipe(context, "CGSDK_adult_tag");
    this.adult = DEFAULT_ADULT;
    this.ageTag = DEFAULT_AGE_TAG;
    this.parentsAuthorized = DEFAULT_PARENTS_AUTHORIZED;
  }

  /**
   * set/get user adult status
   */
  public int getAdult() {
    // Returns the in-memory copy; it only reflects storage after restoreFromLocal or a setter has
    // run.
    return adult;
  }

  public void setAdult(int adult) {
    Context context = ContextConstantUtils.getActiveContext();
    // Saving to storage as well as the field matters because sendAccreditEmail reads the stored
    // value, not this field.
    LocalStorageUtils.save(context, "CGSDK_adult_tag", adult);

    String logs = String.format("%s.setAdult sdk_adult_status:%s", TAG, adult);
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
        .logLevel(CGLog.LogLevel.d)
        .logs(logs)
        .build());

    this.adult = adult;
  }

  /**
   * set/get user age tag
   */
  public int getAgeTag() {
    return ageTag;
  }

  public void setAgeTag(int ageTag) {
    String logs = String.format("%s.setAgeTag ageTag:%s", TAG, ageTag);
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
        .logLevel(CGLog.LogLevel.d)
        .logs(logs)
        .build());
    Context context = ContextConstantUtils.getActiveContext();
    // Saving a value above 0 here makes later setAgeInfo and setCustomRuleAgeInfo calls fail with
    // SetAgeTagAlreadySet.
    LocalStorageUtils.save(context, "CGSDK_age_tag", ageTag);

    this.ageTag = ageTag;
  }

  /**
   * set/get user parent authorized
   */
  public int getParentsAuthorized() {
    return parentsAuthorized;
  }

  public void setParentsAuthorized(int parentsAuthorized) {
    String logs = String.format("%s.setParentsAuthorized parentsAuthorized:%s", TAG, parentsAuthorized);
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
        .logLevel(CGLog.LogLevel.d)
        .logs(logs)
        .build());
    Context context = ContextConstantUtils.getActiveContext();
    // sendAccreditEmail reads this stored value, and a stored 1 makes it refuse to send.
    LocalStorageUtils.save(context, "CGSDK_parents_authorized", parentsAuthorized);

    this.parentsAuthorized = parentsAuthorized;
  }

  /**
   * @param info age info
   * @param callback  call back
   * send request to set user age info
   */
  private void requestReportingAge(final CGUserAgeInfo info, final ReportingAgeCallback callback) {
    // The "fpid" parameter carries the current user id, which the callers have already checked is
    // non-empty.
    Map<String, String> params = new HashMap<String, String>();
    params.put("method", "reporting_age");
    params.put("game_id", ContextConstantUtils.getGameId());
    params.put("fpid", ContextConstantUtils.getUserId());
    params.put(KEY_AGE, String.valueOf(info.ageTag));
    // setAgeInfo does not validate rule info, so an empty country code or a dot-free version from
    // that path is left out of the request rather than rejected.
    if(info.ageRuleInfo != null){
      if(!TextUtils.isEmpty(info.ageRuleInfo.countryCode)) {
        params.put(KEY_COUNTRY_CODE, info.ageRuleInfo.countryCode);
      }
      if(containsDot(info.ageRuleInfo.version)) {
        params.put(KEY_AGE_VERSION, info.ageRuleInfo.version);
      }
    }

    CGMinorprivacyRequestHelper.request(params, new CGMinorprivacyRequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject response) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("%s.requestReportingAge onSuccess %s", TAG, info.ageTag));
        // Defaults cover a null response and each missing field separately. For example,
        // {"adult_status":0,"age_phase":2} gives adult 0, age 2 and consent 1.
        int adult = DEFAULT_ADULT;
        int age = DEFAULT_AGE_TAG;
        int parents_authorized = DEFAULT_PARENTS_AUTHORIZED;
        if(null != response) {
          adult = response.optInt("adult_status", DEFAULT_ADULT);
          age = response.optInt("age_phase", DEFAULT_AGE_TAG);
          parents_authorized = response.optInt("consent_status", DEFAULT_PARENTS_AUTHORIZED);
        }
        // Stored before the callback runs, so code inside the callback already sees the new values
        // through the getters and storage.
        setMinorPrivacyInfo(adult, age, parents_authorized);

        if(null != callback) {
          callback.onSuccess(adult, age, parents_authorized);
        }
      }

      @Override
      public void onError(CGError err) {
        // An error code of 0 is replaced with SetAgeTagFailed, so callers always get an error with
        // a non-zero code from this path.
        if(err.getErrCode() == 0) {
          err = CGError.SetAgeTagFailed;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
            String.format("%s.requestReportingAge onError:%s", TAG, err.toJsonString()));
        if(null != callback) {
          callback.onError(err);
        }
      }
    });
  }

  /**
   * send an email to the guardian to get permission
   */
  public void sendAccreditEmail(String email, final CallbackWithError callback) {
    LogUtil.terminal(LogUtil.LogType.d, null, TAG,
        String.format("%s.sendAccreditEmail start %s", TAG, email));

    if(!isUserLoggedIn()) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("sendAccreditEmail")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("sendAccreditEmail error:" + CGError.UserNotLoggedIn.toJsonString())
          .build());

      if(null != callback) {
        callback.callbackWithError(CGError.UserNotLoggedIn);
      }
      return;
    }

    // Null is checked first because building a matcher on null would throw. Validation uses
    // Android's EMAIL_ADDRESS pattern.
    if(email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.COMPLIANCESUITE_MODULE)
          .methodName("sendAccreditEmail")
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("sendAccreditEmail error:" + CGError.WrongEmail.toJsonString())
          .build());

      if(null != callback) {
        callback.callbackWithError(CGError.WrongEmail);
      }
      return;
    }

    Context context = ContextConstantUtils.getActiveContext();
    // Reads storage rather than the fields, so the check works even if restoreFromLocal has not
    // run.
    int adult = LocalStorageUtils.retrieveInt(context, "CGSDK_adult_tag", DEFAULT_ADULT);
    int ageTag = LocalStorageUtils.retrieveInt(context, "CGSDK_age_tag", DEFAULT_AGE_TAG);
    int pa = LocalStorageUtils.retrieveInt(context, "CGSDK_parents_authorized", DEFAULT_PARENTS_AUTHORIZED);

    // Sending is allowed only when the user is a stored minor (adult 0), or has unknown adult
    // status (-1) with age tag 1, and consent is not 1. For example, adult -1, tag 1, consent 0 is
    // allowed; adult -1, tag 2 is refused; adult 0 with consent 1 is refused. With no stored
    // consent the default 1 refuses.
    if(!((adult == 0) || (adult == DEFAULT_ADULT && (ageTag == 1))) || pa == 1) {
      if(null != callback) {
        callback.callbackWithError(CGError.SendParentsAuthEmailNotAllowed);
      }
      return;
    }

    Map<String, String> params = new HashMap<String, String>();
    params.put("method", "send_accredit_email");
    params.put("game_id", ContextConstantUtils.getGameId());
    params.put("fpid", ContextConstantUtils.getUserId());
    // The game's language code is sent with the guardian address.
    params.put(KEY_LANGUAGE_CODE, LanguageResourceUtils.getGameLanguageCode());
    params.put(KEY_GUARDIAN_EMAIL, email);
    CGMinorprivacyRequestHelper.request(params, new CGMinorprivacyRequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject response) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
            String.format("%s.sendAccreditEmail onSuccess %s", TAG, email));
        if(null != callback) {
          callback.callbackWithError(null);
        }
      }

      @Override
      public void onError(CGError err) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
            String.format("%s.sendAccreditEmail onError:%s", TAG, err.toJsonString()));
        // The log line above records the original error; only the value passed to the callback is
        // replaced when its code is 0.
        if(err.getErrCode() == 0) {
          err = CGError.SendParentsAuthEmailFailed;
        }

        if(null != callback) {
          callback.callbackWithError(err);
        }
      }
    });
  }

  /**
   * Null-safe; a dot anywhere counts, so "." or "a." pass as well as "1.0".
   */
  private static boolean containsDot(String str) {
    return null != str && str.contains(".");
  }

  /**
   * Login is judged only by a non-empty user id; an empty string or a null id both count as logged
   * out.
   */
  private static boolean isUserLoggedIn() {
    return !TextUtils.isEmpty(ContextConstantUtils.getUserId());
  }

  /**
   * Internal bridge that hands the three parsed server values from requestReportingAge back to
   * setAgeInfo and setCustomRuleAgeInfo.
   */
  private interface ReportingAgeCallback {
    void onSuccess(int adult, int age, int parentsAuth);
    void onError(CGError error);
  }
}

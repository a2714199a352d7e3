/*
 * A singleton that picks, builds and drives one customer-service presenter, then forwards SDK
 * events to it. In China mode, initialize builds the presenter at once from the config's downgrade
 * flag. Elsewhere it first fetches a CDN host list and then a base config from those hosts,
 * through two chained UrlArrayRequests. It then chooses a presenter from cs_type, the user id and
 * the rollout flags. The presenter, moduleInitialized, isFetching, mConfig, csType and the rollout
 * flags are shared by all paths. Show requests report their outcome through
 * onShowHelpViewCallback, which fires a one-shot callback and then the delegate.
 */
package com.caltanix.sdk.support.smarthelp;

import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.internal.UrlArrayRequest;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.smarthelp.presenter.SmarthelpPresenter;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSmarthelpHelper extends BaseSupportHelper {

    private static final String LOG_TAG = "CGSmarthelpHelper";

    public static final String HELPSHIFT_KEY = "helpshift";
    public static final String SMARTHELP_KEY = "smarthelp";


    private CGSmarthelpHelper() {
    }

    /**
     * Holder idiom: the JVM creates the instance lazily, and only once, when getInstance first
     * touches this class.
     */
    private static class Single {
        private static final CGSmarthelpHelper instance = new CGSmarthelpHelper();
    }

    public static CGSmarthelpHelper getInstance() {
        return Single.instance;
    }

    private CGShowHelpViewInterface.ShowSmartHelpCallback delegate;

    /**
     * The delegate is kept so that initPresenter and initChina can hand it to a presenter built
     * later; setting it before initialization still reaches that presenter.
     */
    public void setDelegate(CGShowHelpViewInterface.ShowSmartHelpCallback delegate) {
        this.delegate = delegate;
        setPresenterCallback(delegate);
    }

    public void setPresenterCallback(CGShowHelpViewInterface.ShowSmartHelpCallback delegate) {
        if (presenter != null) {
            presenter.setDelegate(delegate);
        }
    }

    /**
     * Set together with presenter as "presenter != null" in initPresenter and initChina, and
     * cleared on fetch failures; volatile so that writes from request callbacks are seen by other
     * threads.
     */
    private volatile boolean moduleInitialized;
    private CGShowHelpViewInterface presenter;

    public boolean downgrade = false;
    /**
     * Persisted under CGSDK_ROLLOUT_TAG and restored in initialize; isSetRolloutTag limits setting
     * it to once per login session.
     */
    public boolean rolloutTag = false;
    public boolean isSetRolloutTag = false;
    /**
     * Taken from the base config: true only when "gradual_rollout" is exactly 1.
     */
    public boolean gradualRolloutTag = false;
    public JSONObject mConfig = null;
    public String mUid = null;
    /**
     * Stays empty until the base config arrives, so the helpshift checks fail before then.
     */
    public String csType = "";
    public boolean use = false;


    /**
     * compareAndSet lets only one fetch run at a time; each failure or final success of either
     * request clears it so a later call can retry.
     */
    private AtomicBoolean isFetching = new AtomicBoolean(false);

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG)
                .logs(String.format("Config:%s,Version:%s", config, ContextConstantUtils.unitySdkVersion)).build());

        if (ContextConstantUtils.IS_CHINA) {
            initChina(config);
        } else {
            // optBoolean yields false for a missing key, so the module stays off unless the config
            // enables it.
            use = config.optBoolean("smarthelp_in_use");
            if (!use) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG)
                        .logs(String.format("%s.smarthelp not use", LOG_TAG)).build());
                return;
            }
            rolloutTag = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(), "CGSDK_ROLLOUT_TAG", false);
            mUid = ContextConstantUtils.getUserId();
            // When no user is logged in yet, the id most recently stored locally is used, so a
            // returning user keeps the rollout choice.
            if (TextUtils.isEmpty(mUid)) {
                mUid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            }
            initGlobal(new CGCallback() {
                @Override
                public void onSuccess(JSONObject result) {

                    // Rollout rule: cs_type is helpshift, a user id is known, the config enables
                    // gradual rollout and the user is tagged, so smarthelp is used instead. For
                    // example, "helpshift", uid "u1", gradual_rollout 1 and a true tag give
                    // smarthelp; if any one of them fails, helpshift is used.
                    if (HELPSHIFT_KEY.equals(csType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
                        initPresenter(SMARTHELP_KEY, mConfig);
                    } else {
                        initPresenter(csType, mConfig);
                    }
                }

                @Override
                public void onError(CGError error) {
                    moduleInitialized = false;
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "install error:" + error);
                }
            });
        }
    }

    /**
     * Accepts a tag only in global mode when the module is in use, cs_type is helpshift, gradual
     * rollout is on, a user id is known and no tag was set since the last logout. It returns
     * whether a presenter exists after the rebuild, and false when a guard rejects the call.
     */
    public boolean setGradualRolloutTag(boolean rolloutTag) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "setGradualRolloutTag strTag:" + rolloutTag);

        if (ContextConstantUtils.IS_CHINA) {
            return false;
        }

        if (!use) {
            return false;
        }

        if (!HELPSHIFT_KEY.equals(csType)) {
            return false;
        }

        if (!gradualRolloutTag) {
            return false;
        }

        if (TextUtils.isEmpty(mUid)) {
            return false;
        }

        if (isSetRolloutTag) {
            return false;
        }

        isSetRolloutTag = true;
        this.rolloutTag = rolloutTag;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).methodName("setGradualRolloutTag")
                .logs(LOG_TAG + ".setGradualRolloutTag : " + rolloutTag).build());

        // Saved so that the next initialize restores the same choice for this user.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_ROLLOUT_TAG", rolloutTag);

        // The guards above already hold the first three conditions, so this reduces to the tag:
        // true rebuilds with smarthelp, false with helpshift.
        if (HELPSHIFT_KEY.equals(csType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
            return initPresenter(SMARTHELP_KEY, mConfig);
        } else {
            return initPresenter(csType, mConfig);
        }
    }

    @Override
    public void netWorkConnection(boolean isConnected) {
        if (presenter != null) {
            presenter.netWorkConnection(isConnected);
        }
    }

    private CGCallback mCGCallback;

    /**
     * Only one pending callback is kept; a second call before a result arrives replaces the first,
     * which is then never invoked.
     */
    public void showConversation(CGCallback callback) {
        mCGCallback = callback;
        showHelpView(CGShowHelpViewInterface.CGSmartHelpViewType.Conversation);
    }

    public void showHelpView(CGShowHelpViewInterface.CGSmartHelpViewType type) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-showHelpView :" + type);
        if (ContextConstantUtils.IS_CHINA) {
            showHelpViewChina(type);
        } else {
            showHelpViewGlobal(type);
        }
    }


    public void showHelpViewChina(CGShowHelpViewInterface.CGSmartHelpViewType viewType) {
        if (presenter != null) {
            presenter.showHelpView(viewType);
        }
    }


    /**
     * The one-shot callback is cleared after firing so that it runs once, while the delegate
     * receives every result.
     */
    public void onShowHelpViewCallback(CGError error) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-onShowHelpViewCallback :" + (error != null ? error.toJsonString() : ""));
        if (mCGCallback != null) {
            if (error != null) {
                mCGCallback.onError(error);
            } else {
                mCGCallback.onSuccess(null);
            }
            mCGCallback = null;
        }

        if (delegate != null) {
            delegate.onShowHelpViewCallback(error);
        }
    }

    /**
     * Global show: if the module is unused, it reports an error. If there is no ready presenter,
     * it runs initGlobal, rebuilds the presenter and then shows it. If a fetch is already running,
     * initGlobal's CGSmarthelpModuleInitializing error is reported and moduleInitialized is
     * cleared.
     */
    public void showHelpViewGlobal(CGShowHelpViewInterface.CGSmartHelpViewType viewType) {
        if (!use) {
            onShowHelpViewCallback(CGError.CGSmarthelpModuleNotSupportedForUse);
            return;
        }
        if (presenter == null || !moduleInitialized) {
            initGlobal(new CGCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    // Uses the same rollout rule as initialize. The presenter is destroyed and
                    // rebuilt on each successful pass.
                    if (HELPSHIFT_KEY.equals(csType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
                        initPresenter(SMARTHELP_KEY, mConfig);
                    } else {
                        initPresenter(csType, mConfig);
                    }
                    if (presenter != null) {
                        presenter.showHelpView(viewType);
                    } else {
                        // No presenter for this cs_type: reported as for a missing module.
                        onShowHelpViewCallback(CGError.CGModuleNotInstall);
                    }
                }

                @Override
                public void onError(CGError error) {
                    moduleInitialized = false;
                    onShowHelpViewCallback(error);
                }
            });
        } else {
            presenter.showHelpView(viewType);
        }
    }

    /**
     * Tags are dropped, not queued, when no presenter exists yet.
     */
    public void setCustomTags(JsonObject customMessage) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-setCustomTags :" + customMessage);
        if (presenter != null) {
            presenter.setCustomTags(customMessage);
        }
    }

    /**
     * When no count can be obtained, the delegate gets 0 with an error explaining why, either
     * module unused or no presenter; the China path skips the use check.
     */
    public void requestUnreadMessageCount() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-requestUnreadMessageCount");
        if (!ContextConstantUtils.IS_CHINA && !use) {
            if (delegate != null)
                delegate.onReceiveCSMessage(0, CGError.CGSmarthelpModuleNotSupportedForUse);
            return;
        }
        if (presenter != null) {
            presenter.requestUnreadMessageCount();
        } else {
            if (delegate != null)
                delegate.onReceiveCSMessage(0, CGError.CGModuleNotInstall);
        }
    }


    @Override
    public void onUserLogin(String userId) {
        // Only the id is stored; the rollout choice is not re-evaluated on login.
        this.mUid = userId;

        if (presenter != null) {
            presenter.onUserLogin(userId);
        }
    }

    @Override
    public void onUserLogout() {
        // A user moved to smarthelp by rollout is switched back to the cs_type presenter before
        // the id and tag are cleared, because the check needs them.
        if (HELPSHIFT_KEY.equals(csType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
            initPresenter(csType, mConfig);
        }

        mUid = "";
        // Resetting this lets the next user call setGradualRolloutTag again.
        isSetRolloutTag = false;
        rolloutTag = false;
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CGSDK_ROLLOUT_TAG");

        if (presenter != null) {
            presenter.onUserLogout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (presenter != null) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The previous presenter is destroyed first. Helpshift is obtained through a reflective static
     * getInstance call by class name, not a direct reference. Smarthelp also needs a non-null
     * config, and any other type builds nothing new. The result is moduleInitialized, which
     * follows whether a presenter is set.
     */
    private boolean initPresenter(String type, JSONObject config) {
        if (presenter != null) {
            presenter.destroy();
        }
        if (HELPSHIFT_KEY.equals(type)) {
            presenter = (CGShowHelpViewInterface) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftProxy", "getInstance", null);

        } else if (config != null && SMARTHELP_KEY.equals(type)) {
            presenter = SmarthelpPresenter.getInstance();
            presenter.initialize(config);
        }
        moduleInitialized = presenter != null;

        // The current delegate is re-attached to whichever presenter now exists.
        setPresenterCallback(delegate);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG)
                .logs(String.format("initPresenter,moduleInitialized is %s, type is %s，config is %s", moduleInitialized, type, config)).build());
        return moduleInitialized;
    }

    private void initChina(JSONObject config) throws Exception {
        // No network fetch in China mode: downgrade true selects the helpshift proxy, and false or
        // missing selects smarthelp with this config.
        downgrade = config.optBoolean("downgrade");
        if (downgrade) {
            presenter = (CGShowHelpViewInterface) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftProxy", "getInstance", null);
        } else {
            presenter = SmarthelpPresenter.getInstance();
            presenter.initialize(config);
        }
        setPresenterCallback(delegate);
        moduleInitialized = presenter != null;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG)
                .logs(String.format("initPresenter,moduleInitialized is %s, config is %s", moduleInitialized, config)).build());
    }

    /**
     * When already initialized, the callback gets onSuccess(null) at once, so callers read mConfig
     * and csType from fields rather than from the result. Otherwise it chains the host-list
     * request into requestCSCDN.
     */
    private void initGlobal(final CGCallback callback) {
        if (moduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG)
                    .logs(String.format("%s.initGlobal already initialized", LOG_TAG)).build());
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG)
                .logs(String.format("%s.initGlobal start：" + isFetching.get(), LOG_TAG)).build());

        // A concurrent caller is not queued; it gets CGSmarthelpModuleInitializing and must call
        // again later.
        if (!isFetching.compareAndSet(false, true)) {
            if (callback != null) {
                callback.onError(CGError.CGSmarthelpModuleInitializing);
            }
            return;
        }
        // Primary domain first and backup second, tried by the request as the host list for the
        // first fetch; its path argument is null.
        final JSONArray additionalUrlHost = new JSONArray();
        additionalUrlHost.put(CGUrlConfigHolder.getFpcsDomainUrl());
        additionalUrlHost.put(CGUrlConfigHolder.getFpcsBackupDomainUrl());

        Map<String, String> requestNickName = new HashMap<>();
        requestNickName.put("service_name", "cdn_request");

        // first fetch the CDN host list, then the smarthelp base config from those hosts
        UrlArrayRequest urlArrayRequest = new UrlArrayRequest(0, 5, null, additionalUrlHost, new HashMap<String, String>(), new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // The "cs_cdn_host" array from the first response becomes the host list for the
                // config request.
                JSONArray cdnArray = jsonResponse.optJSONArray("cs_cdn_host");
                requestCSCDN(cdnArray, callback);
            }

            @Override
            public void onFail(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.e).className(LOG_TAG).logType(CGLog.LogType.rum)
                        .logs(String.format("%s.initGlobal,onFail is %s", LOG_TAG, error.toJsonString())).build());
                // Any error from the first step is reported to the caller as CGModuleNotInstall.
                isFetching.set(false);
                moduleInitialized = false;
                if (callback != null) {
                    callback.onError(CGError.CGModuleNotInstall);
                }
            }
        });
        urlArrayRequest.startRequests();
    }

    public void requestCSCDN(JSONArray cdnArray, final CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG)
                .logs(String.format("%s-initGlobal-requestCSCDN start", LOG_TAG)).build());

        // The path is built from the runtime environment and game id; for example, "prod" and
        // "123" give "/smarthelp/base_config/prod/123.json".
        String url = String.format("/smarthelp/base_config/%s/%s.json", RuntimeConstantsUtils.getEnvironment(), ContextConstantUtils.getGameId());
        UrlArrayRequest urlArrayRequest = new UrlArrayRequest(0, 5, url, cdnArray, new HashMap<String, String>(), new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // Success does not set moduleInitialized; that happens only when the callback runs
                // initPresenter.
                isFetching.set(false);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.d).className(LOG_TAG)
                        .logs(String.format("%s-initGlobal-requestCSCDN onSuccess：%s", LOG_TAG, jsonResponse)).build());

                mConfig = jsonResponse;
                // optString yields "" for a missing cs_type, which matches neither key, so
                // initPresenter then builds nothing new.
                csType = jsonResponse.optString("cs_type");
                gradualRolloutTag = (jsonResponse.optInt("gradual_rollout") == 1);
                if (callback != null) {
                    callback.onSuccess(jsonResponse);
                }
            }

            @Override
            public void onFail(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SMARTHELP_MODULE).logLevel(CGLog.LogLevel.e).eTag("requestCSCDN").logType(CGLog.LogType.rum)
                        .logs(String.format("%s-initGlobal-requestCSCDN onFail：%s", LOG_TAG, error)).build());
                isFetching.set(false);
                // Both fetch steps map their error to CGModuleNotInstall for the caller.
                moduleInitialized = false;
                if (callback != null) {
                    callback.onError(CGError.CGModuleNotInstall);
                }
            }
        });
        urlArrayRequest.startRequests();
    }

    /**
     * Normalizes locale codes, and language must be non-null. For example, "zh_CN" or "zh-Hans-CN"
     * gives "zh-Hans", "zh-TW" gives "zh-Hant", "in" gives "id", and "en" is returned unchanged.
     */
    public static String getGameLang(String language) {
        String lang;
        if (language.equals("zh_CN") || language.equals("zh-CN") || language.contains("zh-Hans")) {
            lang = "zh-Hans";
        } else if (language.equals("zh_TW") || language.equals("zh-TW") || language.contains("zh-Hant")) {
            lang = "zh-Hant";
        }  else if (language.equals("in")) {
            lang = "id";
        } else {
            lang = language;
        }
        return lang;
    }

    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
        if (presenter != null) {
            presenter.onGameLanguageChange(language);
        }
    }
}

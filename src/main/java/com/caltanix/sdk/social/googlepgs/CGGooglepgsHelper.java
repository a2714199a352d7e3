/*
 * Signs a player into Google Play Games Services and turns the result into SocialUser JSON that
 * carries a server auth code. initialize checks for Play services, starts the Play Games SDK,
 * stores client_id, and then asynchronously checks whether the player is already authenticated,
 * recording the answer in mSocialSigned. login and userUpdate both lead into handleSignInResult,
 * which first requests server-side access with clientId and then fetches the current player. Every
 * outcome is delivered through a CGCallback from inside Play Games task listeners, never as a
 * return value.
 */
package com.caltanix.sdk.social.googlepgs;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONObject;

public class CGGooglepgsHelper extends BaseSocialHelper {

    private static final String LOG_TAG = CGGooglepgsHelper.class.getSimpleName();
    /**
     * Formats to "8.2.0.0.0" and is only written to the startup log in initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.2.0.0", 0);

    /**
     * Created eagerly, so clientId, mSocialSigned and loginCallback are shared by everything that
     * calls getInstance.
     */
    private static final CGGooglepgsHelper instance = new CGGooglepgsHelper();
    /**
     * Holds the last callback passed to login; only the not-initialized error goes through this
     * field, while the asynchronous paths use the callback parameter they captured.
     */
    private CGCallback loginCallback;
    /**
     * Server client ID read from the config's client_id key and passed to requestServerSideAccess;
     * it stays null until initialize reaches that step.
     */
    private String clientId;
    /**
     * Becomes true when the authentication check in initialize or a signIn in login succeeds;
     * isUserLoggedIn and canGoogleSilentLogin both return it.
     */
    private boolean mSocialSigned = false;

    public static CGGooglepgsHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Logged before the already-initialized check, so repeated initialize calls still report
        // the module version.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        if (isHelperInitialized()) {
            return;
        }

        // Stored before the availability check, so helperConfig is set even when initialization
        // stops for missing Play services.
        helperConfig = config;

        // Any result other than SUCCESS, such as services missing or out of date, ends
        // initialization with helperInitialized false.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ContextConstantUtils.getCurrentActivity())
                != ConnectionResult.SUCCESS) {
            CGError error = CGError.DeviceUnSupportGoogleService;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GOOGLE_PGS_MODULE)
                    .logLevel(CGLog.LogLevel.e).methodName("initialize").eTag("social-init")
                    .errorCode(error.getErrCode()).logs("initialize:" + error.toJsonString()).build());
            helperInitialized = false;
            return;
        }

        // Must run before any PlayGames client is requested, both in the authentication check
        // below and in login.
        PlayGamesSdk.initialize(ContextConstantUtils.getActiveContext());

        // getString throws JSONException when client_id is absent; that exception leaves
        // initialize after the SDK was started but before helperInitialized is set.
        clientId = config.getString("client_id");

        // A client ID with the wrong suffix is only logged; initialization continues.
        validateServerClientID(clientId);


        // Set before the asynchronous check finishes, so a login made in that window still sees
        // mSocialSigned as false and goes through interactive signIn.
        helperInitialized = true;



        //查看是否已经登录GooglePlayGame,通过OnCompleteListener返回结果
        PlayGames.getGamesSignInClient(ContextConstantUtils.getCurrentActivity()).isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthenticationResult> task) {
                        // The short-circuit matters: getResult is only read from a successful
                        // task, because reading the result of a failed task throws.
                        boolean isAuthenticated =
                                (task.isSuccessful() &&
                                        task.getResult().isAuthenticated());

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                .logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GOOGLE_PGS_MODULE)
                                .logLevel(CGLog.LogLevel.d).methodName("initialize").eTag("social-Play-Game-status")
                                .logs("isAuthenticated:" + isAuthenticated).build());

                        if (isAuthenticated) {
                            // Continue with Play Games Services
                            mSocialSigned = true;
                        } else {
                            // Disable Play Games Services
                            mSocialSigned = false;
                        }
                    }
                });

    }

    @Override
    public String getPlatformName() {
        return "google-pgs";
    }

    @Override
    public void login(CGCallback callback) {
        // The field is overwritten on every call, so it always refers to the most recent login
        // request.
        loginCallback = callback;
        if (!isHelperInitialized()) {
            loginCallback.onError(CGError.GoogleSignInModeUnInit);
            return;
        }

        // When initialize already found the player authenticated, no sign-in is made and the flow
        // goes straight to requesting server access.
        if (this.isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs("Googlepgs already SignIn ").build());
            handleSignInResult(callback);
        } else {

            //通过signIn获取登录状态
            PlayGames.getGamesSignInClient(ContextConstantUtils.getCurrentActivity()).signIn()
                    .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthenticationResult> task) {
                            boolean isAuthenticated =
                                    (task.isSuccessful() &&
                                            task.getResult().isAuthenticated());

                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                    .logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GOOGLE_PGS_MODULE)
                                    .logLevel(CGLog.LogLevel.d).methodName("initialize").eTag("social-Play-Game-signIn")
                                    .logs("signIn isAuthenticated:" + isAuthenticated).build());

                            if (isAuthenticated) {
                                // Continue with Play Games Services
                                mSocialSigned = true;
                                handleSignInResult(callback);
                            } else {
                                // A failed or unauthenticated signIn leaves mSocialSigned
                                // unchanged and reports GoogleConnectionFailed.
                                callback.onError(CGError.GoogleConnectionFailed);
                            }
                        }
                    });
        }
    }

    @Override
    public void userUpdate(CGCallback callback) {
        // Refreshes the user without signing in again; it relies on mSocialSigned, which only
        // becomes true after a successful initialize or login.
        if (isUserLoggedIn()) {
            handleSignInResult(callback);
        }
        else {
            callback.onError(CGError.UserNotLoggedIn);
        }
    }

    @Override
    public void logout() {
        // Writes a debug log only and leaves mSocialSigned as it was, so isUserLoggedIn keeps
        // returning the last value it had.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d).logs("Google SignIn logout fail").build());
    }

    @Override
    public boolean isUserLoggedIn() {
        return mSocialSigned;
    }

    /**
     * Requests a server auth code and then the current player, and calls back onSuccess with
     * SocialUser JSON whenever the auth code is obtained, even if the player lookup fails; only a
     * failed auth code request calls onError.
     */
    private void handleSignInResult(CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d).logs("handleSignInResult start").build());

        // Read once so that both the sign-in client and the players client below use the same
        // activity.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess(clientId, /* forceRefreshToken= */ true)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {

                        boolean isSuccessful = task.isSuccessful();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d).logs("handleSignInResult onComplete" + isSuccessful).build());

                        if (isSuccessful) {

                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                    .logLevel(CGLog.LogLevel.d).logs("handleSignInResult onComplete isSuccessful in").build());

                            // The server auth code is sent as "auth_code".
                            String serverAuthCode = task.getResult();
                            // Continue with Play Games Services
                            PlayGames.getPlayersClient(activity).getCurrentPlayer()
                                    .addOnCompleteListener(new OnCompleteListener<Player>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Player> task) {

                                            if (task.isSuccessful()) {
                                                Player player = task.getResult();
                                                String avatarURL = null;
                                                // avatarURL stays null when the player has no icon
                                                // image.
                                                if(player.hasIconImage()){
                                                    avatarURL = player.getIconImageUrl();
                                                }

                                                String displayName = player.getDisplayName();
                                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                                        .logLevel(CGLog.LogLevel.d).logs("display name:" + displayName).build());

                                                // The player ID, avatar and display name fill the
                                                // first three fields, and the remaining three are
                                                // empty strings.
                                                SocialUser socialUser = new SocialUser(player.getPlayerId(),avatarURL,displayName,"","","");
                                                HashMap<String, Object> extraParams = new HashMap<>();
                                                extraParams.put("auth_code", serverAuthCode);
                                                socialUser.setExtraParams(extraParams);
                                                callback.onSuccess(socialUser.toJson());

                                            } else {

                                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .logs("handleSignInResult getCurrentPlayer isSuccessful false").build());

                                                // The fallback still reports success, with empty
                                                // user fields, so the caller receives the auth code
                                                // even when the profile could not be read.
                                                SocialUser socialUser = new SocialUser("","","","","","");
                                                HashMap<String, Object> extraParams = new HashMap<>();
                                                extraParams.put("auth_code", serverAuthCode);
                                                socialUser.setExtraParams(extraParams);
                                                callback.onSuccess(socialUser.toJson());

                                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .logs("handleSignInResult getCurrentPlayer callback.onSuccess end").build());
                                            }
                                        }
                                    });

                        } else {
                            // Fail to get server auth code
                            CGError error = CGError.GoogleGetAccessTokenFailed;
                            // Extra text is attached to the error before it is passed to
                            // callback.onError.
                            error.setExtra("requestServerSideAccess token fail");
                            callback.onError(error);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                                    .logType(CGLog.LogType.rum).subModule(CGBaseLogBean.GOOGLE_PGS_MODULE)
                                    .errorCode(error.getErrCode()).logLevel(CGLog.LogLevel.e)
                                    .logs("handleSignInResult getCurrentPlayer onComplete detail:" + error.toJsonString())
                                    .build());
                        }
                    }
                });
    }

    private void validateServerClientID(String clientId) {
        String suffix = ".apps.googleusercontent.com";
        // The ID is trimmed first, so surrounding whitespace does not affect the suffix check;
        // clientId comes from getString and is not null here.
        if (!clientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs(message).build());
        }
    }


    /**
     * Returns the same flag as isUserLoggedIn, so right after initialize it can still be false
     * until the asynchronous authentication check has completed.
     */
    public boolean canGoogleSilentLogin(){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.SOCIAL_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .logs("canGoogleSilentLogin:" + mSocialSigned).build());
        return mSocialSigned;
    }

}

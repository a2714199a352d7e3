/*
 * Wraps the Play Games achievements client behind a lazily created singleton. It offers reveal,
 * unlock, increment and set-steps in two forms: a fire-and-forget call, and an Immediate variant
 * that routes the task result to a caller callback. It also loads achievement lists and launches
 * the achievements screen. Each public method gets a client from
 * ContextConstantUtils.getCurrentActivity() at call time, so no client or activity is kept between
 * calls. Callback methods drop the request when the callback is null, and turn a null activity or
 * a task failure into a CGError whose extra carries a message.
 */
package com.caltanix.sdk.social.googlepgs;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.googlepgs.model.CGAchievement;
import com.caltanix.sdk.social.googlepgs.model.CGPlayer;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Google PGS Achievements manager: singleton access, reveal and unlock achievements,
 * progress tracking, loading achievement data, and achievements UI display.
 * <p>
 * Google PGS 成就管理器：单例访问，显示与解锁成就、进度追踪、加载成就数据、成就 UI 展示。
 */
@SuppressWarnings("unused")
public class CGGoogleAchievementsManager {

    /**
     * Volatile so that a thread that reads a non-null reference in the unlocked first check of
     * getInstance also sees the fully constructed object behind it.
     */
    private static volatile CGGoogleAchievementsManager instance;

    /**
     * Private, so getInstance is the only way to obtain the manager; the object itself holds no
     * fields, all state being fetched per call.
     */
    private CGGoogleAchievementsManager() {
    }

    public static CGGoogleAchievementsManager getInstance() {
        // The outer check skips locking on every call after creation; the inner check under the
        // lock stops two threads that both saw null from each creating their own instance.
        if (instance == null) {
            synchronized (CGGoogleAchievementsManager.class) {
                if (instance == null) {
                    instance = new CGGoogleAchievementsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Set the achievement state from HIDDEN to REVEALED.
     * Fire-and-forget, no callback.
     * <p>
     * 将成就状态从隐藏设为显示。无回调，纯函数调用。
     *
     * @param achievementId The achievement ID.(成就id)
     */
    public void revealAchievements(@NonNull String achievementId) {
        // The request is logged at debug level before it is issued; since reveal reports no
        // outcome, this log is the only record this method makes of the call.
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("revealAchievements： " + achievementId)
                .build());

        // The activity is looked up for this call and passed straight to the client without the
        // null check that the Immediate variant performs.
        AchievementsClient client = PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity());
        // reveal returns nothing, so the caller cannot learn whether the state changed;
        // revealAchievementsImmediate is the form that reports success or failure.
        client.reveal(achievementId);
    }

    /**
     * Set the achievement state from HIDDEN to REVEALED immediately.
     * Callback based.
     * <p>
     * 将成就状态从隐藏立即设为显示。回调制。
     *
     * @param achievementId The achievement ID.(成就id)
     * @param callback      Result callback, cannot be null.(结果回调，不能为空)
     */
    public void revealAchievementsImmediate(@NonNull String achievementId, CGAchievementsCallback callback) {
        // A null callback ends the call before any client work, because every result path below
        // reports through it; the request is then only logged, never sent.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("revealAchievementsImmediate callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("revealAchievementsImmediate： " + achievementId)
                .build());

        // As in showAchievements, a null activity is reported through onError with a fixed message.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            // The extra gets a fixed message here, while a task failure below puts the exception
            // message there instead, so the caller can tell the two cases apart.
            CGError cgError = CGError.RevealHiddenAchievementFailed;
            cgError.setExtra("Current activity is null");
            callback.onError(cgError);
            return;
        }
        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        // revealImmediate yields a Task; its success or failure listener below runs when it
        // completes, and because no executor is given they run on the main thread.
        client.revealImmediate(achievementId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override public void onSuccess(Void unused) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("revealAchievementsImmediate onSuccess")
                                .build());
                        // The task's Void result carries no data, so the callback's onSuccess
                        // takes no arguments.
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(@NonNull Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("revealAchievementsImmediate onFailure: " + e.getMessage())
                                .build());
                        // Any failure becomes RevealHiddenAchievementFailed with the exception
                        // message as its extra; the exception's type is not passed on to the
                        // caller.
                        CGError cgError = CGError.RevealHiddenAchievementFailed;
                        cgError.setExtra(e.getMessage());
                        callback.onError(cgError);
                    }
                });
    }

    /**
     * Set the achievement state from HIDDEN or REVEALED to UNLOCKED.
     * Fire-and-forget, no callback.
     * <p>
     * 将成就状态从隐藏或显示设为已解锁。无回调，纯函数调用。
     *
     * @param achievementId The achievement ID.(成就id)
     */
    public void unlockAchievements(@NonNull String achievementId) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("unlockAchievements： " + achievementId)
                .build());

        // Same per-call activity lookup as revealAchievements, again with no null check before
        // creating the client.
        AchievementsClient client = PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity());
        // unlock gives no result back; unlockAchievementsImmediate is the form to use when the
        // caller must know whether the unlock reached the server.
        client.unlock(achievementId);
    }

    /**
     * Set the achievement state from HIDDEN or REVEALED to UNLOCKED immediately.
     * Callback based.
     * <p>
     * 将成就状态从隐藏或显示立即设为已解锁。回调制。
     *
     * @param achievementId The achievement ID.(成就id)
     * @param callback      Result callback, cannot be null.(结果回调，不能为空)
     */
    public void unlockAchievementsImmediate(@NonNull String achievementId, CGAchievementsCallback callback) {
        // As in the other callback methods, a missing callback means the unlock is never sent, not
        // sent silently.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("unlockAchievementsImmediate callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("unlockAchievementsImmediate： " + achievementId)
                .build());

        // As in showAchievements, a null activity is reported through onError with a fixed message.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            // A null activity is reported before any client is created, with
            // UnlockAchievementFailed and a fixed extra.
            CGError cgError = CGError.UnlockAchievementFailed;
            cgError.setExtra("Current activity is null");
            callback.onError(cgError);
            return;
        }
        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        // unlockImmediate yields a Task of Void, so this method shares the argument-free
        // CGAchievementsCallback with revealAchievementsImmediate.
        client.unlockImmediate(achievementId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override public void onSuccess(Void unused) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("unlockAchievementsImmediate onSuccess")
                                .build());
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(@NonNull Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("unlockAchievementsImmediate onFailure: " + e.getMessage())
                                .build());
                        // The failure keeps only the exception message in the extra.
                        CGError cgError = CGError.UnlockAchievementFailed;
                        cgError.setExtra(e.getMessage());
                        callback.onError(cgError);
                    }
                });
    }

    /**
     * Increment the number of steps for the achievement.
     * Fire-and-forget, no callback.
     * <p>
     * 增加成就的步数。无回调，纯函数调用。
     *
     * @param achievementId The achievement ID.(成就id)
     * @param numSteps      The number of steps to increment.(步数)
     */
    public void incrementAchievements(@NonNull String achievementId, @IntRange(from = 0) int numSteps) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("incrementAchievements： " + achievementId)
                .build());

        // Per-call activity lookup with no null check, as in the other fire-and-forget methods.
        AchievementsClient client = PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity());
        // numSteps reaches the client unchecked; @IntRange is only a lint hint and does not stop a
        // negative value at runtime.
        client.increment(achievementId, numSteps);
    }

    /**
     * Increment the number of steps for the achievement immediately.
     * Callback based.
     * <p>
     * 立即增加成就的步数。回调制。
     *
     * @param achievementId The achievement ID.(成就id)
     * @param numSteps      The number of steps to increment.(步数)
     * @param callback      Result callback, cannot be null.(结果回调，不能为空)
     */
    public void incrementAchievementsImmediate(@NonNull String achievementId,
                                               @IntRange(from = 0) int numSteps,
                                               CGAchievementsResultCallback callback) {
        // Without a callback the increment is not performed at all, so a caller that passes null
        // loses the steps.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("incrementAchievementsImmediate callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("incrementAchievementsImmediate： " + achievementId)
                .build());

        // As in showAchievements, a null activity is reported through onError with a fixed message.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            CGError cgError = CGError.IncrementAchievementFailed;
            cgError.setExtra("Current activity is null");
            callback.onError(cgError);
            return;
        }
        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        // incrementImmediate yields a Task of Boolean, unlike reveal and unlock, which is why this
        // method takes a CGAchievementsResultCallback whose onSuccess receives a value.
        client.incrementImmediate(achievementId, numSteps)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override public void onSuccess(Boolean success) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("incrementAchievementsImmediate onSuccess: " + success)
                                .build());
                        // The Boolean is forwarded exactly as received; this class does not
                        // interpret it.
                        callback.onSuccess(success);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(@NonNull Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("incrementAchievementsImmediate onFailure: " + e.getMessage())
                                .build());
                        // Failures become IncrementAchievementFailed with the exception message as
                        // extra.
                        CGError cgError = CGError.IncrementAchievementFailed;
                        cgError.setExtra(e.getMessage());
                        callback.onError(cgError);
                    }
                });
    }

    /**
     * Set the number of steps for the achievement.
     * Fire-and-forget, no callback.
     * <p>
     * 设置成就的步数。无回调，纯函数调用。
     *
     * @param achievementId The achievement ID.(成就id)
     * @param steps         The number of steps.(步数)
     */
    public void setStepsAchievements(@NonNull String achievementId, @IntRange(from = 0) int steps) {
        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setStepsAchievements： " + achievementId)
                .build());

        AchievementsClient client = PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity());
        // setSteps passes steps as a count to set, where increment passes a count to add; like
        // increment it gives no result back.
        client.setSteps(achievementId, steps);
    }

    /**
     * Set the number of steps for the achievement immediately.
     * Callback based.
     * <p>
     * 立即设置成就的步数。回调制。
     *
     * @param achievementId The achievement ID.(成就id)
     * @param steps         The number of steps.(步数)
     * @param callback      Result callback, cannot be null.(结果回调，不能为空)
     */
    public void setStepsAchievementsImmediate(@NonNull String achievementId,
                                              @IntRange(from = 0) int steps,
                                              CGAchievementsResultCallback callback) {
        // A null callback drops the request after a debug log, matching the other Immediate
        // methods.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("setStepsAchievementsImmediate callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setStepsAchievementsImmediate： " + achievementId)
                .build());

        // As in showAchievements, a null activity is reported through onError with a fixed message.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            CGError cgError = CGError.SetAchievementStepsFailed;
            cgError.setExtra("Current activity is null");
            callback.onError(cgError);
            return;
        }
        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        // setStepsImmediate also yields a Task of Boolean, forwarded unchanged through the same
        // CGAchievementsResultCallback shape as incrementAchievementsImmediate.
        client.setStepsImmediate(achievementId, steps)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override public void onSuccess(Boolean success) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("setStepsAchievementsImmediate onSuccess: " + success)
                                .build());
                        callback.onSuccess(success);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(@NonNull Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("setStepsAchievementsImmediate onFailure: " + e.getMessage())
                                .build());
                        // Failures become SetAchievementStepsFailed with the exception message as
                        // extra.
                        CGError cgError = CGError.SetAchievementStepsFailed;
                        cgError.setExtra(e.getMessage());
                        callback.onError(cgError);
                    }
                });
    }

    /**
     * Load achievement data.
     * 加载成就数据。
     *
     * @param forceReload {@code true} to force reload from server, {@code false} to use cache.
     *                    (强制从服务器重新加载则传 true，使用缓存则传 false)
     * @param callback    Result callback, cannot be null.(结果回调，不能为空)
     */
    public void loadAchievements(boolean forceReload, CGLoadAchievementsCallback callback) {
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("loadAchievements callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("loadAchievements： " + forceReload)
                .build());

        // As in showAchievements, a null activity is reported through onError with a fixed message.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            CGError cgError = CGError.LoadAchievementDataFailed;
            cgError.setExtra("Current activity is null");
            callback.onError(cgError);
            return;
        }
        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        // forceReload is handed to the client as is; the staleness flag of the returned data is
        // read below and copied onto every converted entry.
        client.load(forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override public void onSuccess(AnnotatedData<AchievementBuffer> result) {
                        // The list is filled completely before delivery, so the callback never
                        // receives a partly converted list.
                        List<CGAchievement> achievements = new ArrayList<>();
                        // Declared outside the try so the finally block can release whatever
                        // buffer result.get() returned, including when conversion throws.
                        AchievementBuffer buffer = null;
                        // Stays false while reading and converting, so an exception thrown at any
                        // point in that work leads to onError.
                        boolean delivered = false;
                        try {
                            buffer = result.get();
                            boolean isStale = result.isStale();

                            // A null buffer counts as no achievements: the caller still gets
                            // onSuccess, with an empty list.
                            if (buffer != null) {
                                for (int i = 0; i < buffer.getCount(); i++) {
                                    Achievement ach = buffer.get(i);
                                    // Every entry is copied into a new CGAchievement holding plain
                                    // values and strings, so the list stays usable after the
                                    // buffer is released in finally.
                                    achievements.add(fromGoogleAchievement(ach, isStale));
                                }
                            }

                            // onSuccess runs inside the try. If it throws, the catch below runs
                            // but does not call onError, since the caller already has its result.
                            delivered = true;
                            callback.onSuccess(achievements);
                            // This log comes after delivery, so if the caller's onSuccess throws,
                            // the line is skipped and the catch absorbs the exception without
                            // logging it.
                            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("loadAchievements success, count=" + achievements.size() + ", stale=" + isStale)
                                    .build());
                        } catch (Exception e) {
                            if (!delivered) {
                                CGError cgError = CGError.LoadAchievementDataFailed;
                                cgError.setExtra("loadAchievements parse error: " + e.getMessage());
                                callback.onError(cgError);
                            }
                        } finally {
                            // Release runs on success and on every exception path, and only after
                            // the callback has returned.
                            if (buffer != null) {
                                buffer.release();
                            }
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    // A failed task produced no buffer, so unlike the success path there is
                    // nothing to release here.
                    LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("loadAchievements onFailure: " + e.getMessage())
                            .build());
                    CGError cgError = CGError.LoadAchievementDataFailed;
                    cgError.setExtra(e.getMessage());
                    callback.onError(cgError);
                });
    }

    /**
     * Convert Google Achievement to CGAchievement wrapper.
     * 将 Google Achievement 转换为 CGAchievement 包装类。
     */
    private CGAchievement fromGoogleAchievement(Achievement ach, boolean isStale) {
        // Called once per buffer entry from loadAchievements; it builds the wrapper field by
        // field.
        CGAchievement cgAch = new CGAchievement();
        cgAch.achievementId = ach.getAchievementId();
        cgAch.name = ach.getName();
        cgAch.description = ach.getDescription();
        cgAch.type = ach.getType();
        cgAch.state = ach.getState();

        // Only incremental achievements carry step counts; all others get zero steps and a
        // progress taken from their state.
        if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
            cgAch.currentSteps = ach.getCurrentSteps();
            cgAch.totalSteps = ach.getTotalSteps();
            // The float cast on currentSteps makes this a floating-point division: 3 of 10 steps
            // gives 0.3f, 10 of 10 gives 1.0f, and a totalSteps of 0 gives 0f instead of NaN or
            // infinity.
            cgAch.progress = cgAch.totalSteps > 0 ? (float) cgAch.currentSteps / cgAch.totalSteps : 0f;
        } else {
            cgAch.currentSteps = 0;
            cgAch.totalSteps = 0;
            // Non-incremental achievements are all-or-nothing: an unlocked one reads 1f, a hidden
            // or revealed one 0f.
            cgAch.progress = cgAch.state == Achievement.STATE_UNLOCKED ? 1f : 0f;
        }

        cgAch.xpValue = ach.getXpValue();
        cgAch.lastUpdatedTimestamp = ach.getLastUpdatedTimestamp();
        // Image URIs may be null; they are stored as strings, or null, so CGAchievement holds no
        // Android Uri object.
        cgAch.revealedImageUrl = ach.getRevealedImageUri() != null ? ach.getRevealedImageUri().toString() : null;
        cgAch.unlockedImageUrl = ach.getUnlockedImageUri() != null ? ach.getUnlockedImageUri().toString() : null;
        cgAch.isStale = isStale;
        // Any exception thrown while converting the player propagates to the catch in
        // loadAchievements and is reported there as LoadAchievementDataFailed.
        cgAch.player = fromGooglePlayer(ach.getPlayer());

        return cgAch;
    }

    /**
     * Convert Google Player to CGPlayer wrapper.
     * 将 Google Player 转换为 CGPlayer 包装类。
     */
    private CGPlayer fromGooglePlayer(Player player) {
        // Copies the player's id, name, both image URIs as strings (null stays null) and the
        // retrieval timestamp into a new CGPlayer.
        CGPlayer cgPlayer = new CGPlayer();
        cgPlayer.playerId = player.getPlayerId();
        cgPlayer.displayName = player.getDisplayName();
        cgPlayer.iconImageUrl = player.getIconImageUri() != null ? player.getIconImageUri().toString() : null;
        cgPlayer.hiResImageUrl = player.getHiResImageUri() != null ? player.getHiResImageUri().toString() : null;
        cgPlayer.retrievedTimestamp = player.getRetrievedTimestamp();
        return cgPlayer;
    }

    /**
     * Show the achievements UI.
     * <p>
     * 显示成就 UI。
     *
     * @param callback Result callback, cannot be null.(结果回调，不能为空)
     */
    public void showAchievements(CGAchievementsCallback callback) {
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("showAchievements callback is null")
                    .build());
            return;
        }

        // Here the activity is needed for more than creating the client, since it also launches
        // the returned intent, so it is checked before the start log is written.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("showAchievements failed: current activity is null")
                    .build());
            CGError cgError = CGError.OpenAchievementUIFailed;
            cgError.setExtra("Current activity is null");
            callback.onError(cgError);
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("showAchievements start ")
                .build());

        AchievementsClient client = PlayGames.getAchievementsClient(activity);
        // getAchievementsIntent only produces the intent for the library's achievements screen;
        // nothing is shown until the success listener starts it.
        client.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override public void onSuccess(Intent intent) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("showAchievements onSuccess: " + intent.toString())
                                .build());
                        // The activity captured at call time starts the intent, even if a
                        // different activity is current when the task completes; request code 9003
                        // is passed, and this class sets up no handling of the result.
                        activity.startActivityForResult(intent, 9003);
                        // onSuccess reports only that the screen was launched, not anything the
                        // user did in it, as it is called right after startActivityForResult
                        // returns.
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(@NonNull Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder("CGGoogleAchievements", CGBaseLogBean.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("showAchievements onFailure: " + e.getMessage())
                                .build());
                        // A null activity and a task failure both map to OpenAchievementUIFailed;
                        // only the extra tells them apart.
                        CGError cgError = CGError.OpenAchievementUIFailed;
                        cgError.setExtra(e.getMessage());
                        callback.onError(cgError);
                    }
                });
    }
}

/*
 * Connects Unity to Play Games saved games: each of the picker UI, save and load first passes
 * through withAuthenticated, which checks sign-in, tries signIn if needed and checks again before
 * running the operation. Outcomes arrive asynchronously and are reported as JSON strings sent to a
 * Unity object and method through UnitySendMessage, carrying operation and success plus either
 * name and optional Base64 data or an error text. The picker's choice comes back through the host
 * activity's onActivityResult, which must forward it here. The Unity target is static state shared
 * by all operations.
 */
package com.velnovik.savedgame;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SavedGameBridge {
    private static final String TAG = "SavedGameBridge";

    /**
     * Marks the picker's activity result; onActivityResult drops any other code, so the host
     * activity must not use this value for its own requests.
     */
    public static final int REQUEST_CODE = 19041;

    /**
     * Read at send time, so a change through setCallbackTarget also redirects replies to
     * operations still in flight.
     */
    private static String callbackObject = "CloudSaveService";
    private static String callbackMethod = "OnNativeMessage";

    private SavedGameBridge() {
    }

    public static void setCallbackTarget(String objectName, String methodName) {
        callbackObject = objectName;
        callbackMethod = methodName;
    }

    /**
     * Only failures to build or start the picker are reported here; the user's choice is reported
     * later by onActivityResult.
     */
    public static void showSelectSnapshotUI(Activity activity, String title, boolean allowCreate, boolean allowDelete, int maxSnapshots) {
        withAuthenticated(activity, "ui", () -> {
            Log.d(TAG, "Requesting Saved Games UI, title=" + title
                    + ", allowCreate=" + allowCreate
                    + ", allowDelete=" + allowDelete
                    + ", maxSnapshots=" + maxSnapshots);

            PlayGames.getSnapshotsClient(activity)
                    .getSelectSnapshotIntent(title, allowCreate, allowDelete, maxSnapshots)
                    .addOnSuccessListener(intent -> {
                        Log.d(TAG, "Saved Games UI intent created: " + intent);

                        try {
                            // A RuntimeException such as a missing activity is caught and reported
                            // as a ui error instead of propagating out of the listener.
                            activity.startActivityForResult(intent, REQUEST_CODE);
                            Log.d(TAG, "Saved Games UI activity started, requestCode=" + REQUEST_CODE);
                        } catch (RuntimeException error) {
                            Log.e(TAG, "Failed to start Saved Games UI activity", error);
                            sendError("ui", error);
                        }
                    })
                    .addOnFailureListener(error -> {
                        Log.e(TAG, "Failed to create Saved Games UI intent", error);
                        sendError("ui", error);
                    });
        });
    }

    /**
     * An empty or null name is rejected immediately, without any sign-in attempt, and the error is
     * sent synchronously.
     */
    public static void save(Activity activity, String name, byte[] data, String description) {
        if (name == null || name.length() == 0) {
            sendError("save", "Snapshot name is empty");
            return;
        }

        withAuthenticated(activity, "save", () -> {
            // Passing true creates the snapshot when the name does not exist yet; with the
            // most-recently-modified policy, conflicts are normally resolved by the client, so the
            // isConflict branch is only a fallback.
            PlayGames.getSnapshotsClient(activity)
                    .open(name, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                    .addOnSuccessListener(openResult -> {
                        if (openResult.isConflict()) {
                            sendError("save", "Snapshot conflict was not resolved");
                            return;
                        }

                        Snapshot snapshot = openResult.getData();
                        // Null data is written as zero bytes, so saving null over an existing
                        // snapshot empties it rather than failing.
                        snapshot.getSnapshotContents().writeBytes(data == null ? new byte[0] : data);

                        SnapshotMetadataChange change = new SnapshotMetadataChange.Builder()
                                .setDescription(description == null ? "" : description)
                                .build();

                        // On success only the snapshot's unique name is reported, without data.
                        PlayGames.getSnapshotsClient(activity)
                                .commitAndClose(snapshot, change)
                                .addOnSuccessListener(metadata -> sendSuccess("save", metadata.getUniqueName()))
                                .addOnFailureListener(error -> sendError("save", error));
                    })
                    .addOnFailureListener(error -> sendError("save", error));
        });
    }

    public static void load(Activity activity, String name) {
        if (name == null || name.length() == 0) {
            sendError("load", "Snapshot name is empty");
            return;
        }

        withAuthenticated(activity, "load", () -> {
            // Passing false means an unknown name is not created; the open fails and the failure
            // listener reports it.
            PlayGames.getSnapshotsClient(activity)
                    .open(name, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                    .addOnSuccessListener(openResult -> {
                        if (openResult.isConflict()) {
                            sendError("load", "Snapshot conflict was not resolved");
                            return;
                        }

                        try {
                            // The bytes are later Base64 encoded by sendSuccess, so a 3-byte save
                            // arrives in Unity as 4 characters.
                            byte[] bytes = openResult.getData().getSnapshotContents().readFully();
                            sendSuccess("load", name, bytes);
                        } catch (IOException error) {
                            sendError("load", error);
                        } finally {
                            // Nothing was changed, so the snapshot is closed unwritten, free for
                            // the next open.
                            PlayGames.getSnapshotsClient(activity).discardAndClose(openResult.getData());
                        }
                    })
                    .addOnFailureListener(error -> sendError("load", error));
        });
    }

    /**
     * Runs action only after a fresh isAuthenticated check reports true; the signIn task's own
     * result is only logged. Each failure at any of the three stages sends an error tagged with
     * the operation, and an unsuccessful sign-in sends SIGN_IN_REQUIRED.
     */
    private static void withAuthenticated(Activity activity, String operation, AuthenticatedOperation action) {
        Log.d(TAG, "Checking PGS authentication, operation=" + operation);

        PlayGames.getGamesSignInClient(activity)
                .isAuthenticated()
                .addOnSuccessListener(result -> {
                    // A null result counts as not authenticated and leads to the signIn path.
                    boolean authenticatedBefore = result != null && result.isAuthenticated();
                    Log.d(TAG, "PGS isAuthenticated before operation=" + operation + ": " + authenticatedBefore + ", result=" + result);

                    if (authenticatedBefore) {
                        Log.d(TAG, "PGS authenticated, continue operation=" + operation);
                        action.run();
                        return;
                    }

                    Log.d(TAG, "PGS not authenticated, starting signIn, operation=" + operation);

                    PlayGames.getGamesSignInClient(activity)
                            .signIn()
                            .addOnSuccessListener(signInResult -> {
                                Log.d(TAG, "PGS signIn task succeeded, checking final authentication, operation=" + operation
                                        + ", result.isAuthenticated=" + (signInResult != null && signInResult.isAuthenticated())
                                        + ", result=" + signInResult);

                                PlayGames.getGamesSignInClient(activity)
                                        .isAuthenticated()
                                        .addOnSuccessListener(finalResult -> {
                                            boolean authenticatedAfter = finalResult != null && finalResult.isAuthenticated();
                                            Log.d(TAG, "PGS isAuthenticated after signIn, operation=" + operation
                                                    + ": " + authenticatedAfter
                                                    + ", result=" + finalResult);

                                            if (authenticatedAfter) {
                                                action.run();
                                            } else {
                                                Log.e(TAG, "PGS authentication still false after signIn, operation=" + operation);
                                                sendError(operation, "SIGN_IN_REQUIRED");
                                            }
                                        })
                                        .addOnFailureListener(error -> {
                                            Log.e(TAG, "PGS authentication check after signIn failed, operation=" + operation, error);
                                            sendError(operation, error);
                                        });
                            })
                            .addOnFailureListener(error -> {
                                Log.e(TAG, "PGS signIn failed, operation=" + operation, error);
                                sendError(operation, error);
                            });
                })
                .addOnFailureListener(error -> {
                    Log.e(TAG, "PGS authentication check failed, operation=" + operation, error);
                    sendError(operation, error);
                });
    }

    /**
     * resultCode is only logged; the outcome depends on the extras alone. Checks run in order:
     * foreign code is ignored silently, missing intent or extras is an error, chosen metadata
     * yields its unique name, a new-snapshot request yields a generated name, and anything else
     * counts as cancelled.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        Log.d(TAG, "Saved Games UI returned, resultCode=" + resultCode + ", intent=" + data);

        if (data == null) {
            sendError("ui", "Saved Games UI returned no data");
            return;
        }

        if (data.getExtras() == null) {
            sendError("ui", "Saved Games UI returned no extras");
            return;
        }

        if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
            SnapshotMetadata metadata = data.getParcelableExtra(
                    "com.google.android.gms.games.SNAPSHOT_METADATA"
            );

            if (metadata != null) {
                sendSuccess("ui", metadata.getUniqueName());
                return;
            }
        }

        if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
            // The generated name does not exist yet; passing it to save creates it, because save
            // opens with creation allowed.
            sendSuccess("ui", "snapshot-" + UUID.randomUUID());
            return;
        }

        sendError("ui", "Saved Games UI was cancelled");
    }

    /**
     * With null bytes the message has no data key at all.
     */
    private static void sendSuccess(String operation, String name) {
        sendSuccess(operation, name, null);
    }

    private static void sendSuccess(String operation, String name, byte[] bytes) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", operation);
            json.put("success", true);
            // A null name is sent as an empty string so the key is always present.
            json.put("name", name == null ? "" : name);

            if (bytes != null) {
                // NO_WRAP leaves out line breaks, so data is one continuous Base64 string.
                json.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            }

            send(json.toString());
        } catch (JSONException error) {
            // A JSON failure while building a success message is turned into an error message for
            // the same operation.
            sendError(operation, error);
        }
    }

    private static void sendError(String operation, Throwable error) {
        // toString gives the exception class name followed by its message, if any.
        sendError(operation, error == null ? "Unknown error" : error.toString());
    }

    private static void sendError(String operation, String error) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", operation);
            json.put("success", false);
            json.put("error", error == null ? "Unknown error" : error);
            send(json.toString());
        } catch (JSONException jsonError) {
            // Built by hand so that Unity still receives a failure message when JSONObject itself
            // fails.
            send("{\"operation\":\"" + operation + "\",\"success\":false,\"error\":\"json_error\"}");
        }
    }

    /**
     * Every reply, success or error, goes through this single call to the current static target.
     */
    private static void send(String json) {
        UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, json);
    }

    /**
     * Lets a lambda be handed to withAuthenticated and run only once authentication is confirmed.
     */
    private interface AuthenticatedOperation {
        void run();
    }
}

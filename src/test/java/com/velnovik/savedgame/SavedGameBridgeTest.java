package com.velnovik.savedgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.velnovik.global.AppStart;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SavedGameBridgeTest {
    /**
     * The default target object and method, joined by a dot and followed by a colon and a space.
     */
    private static final String TARGET = "CloudSaveService.OnNativeMessage: ";

    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = AppStart.launch().get();
    }

    @After
    public void reset() {
        GamesSignInClient.refuseSignIn = false;
        SavedGameBridge.setCallbackTarget("CloudSaveService", "OnNativeMessage");
    }

    /**
     * Returns null when nothing has been logged yet, and otherwise only the newest message, so
     * each assertion must directly follow the call it checks.
     */
    private static String lastMessage() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    /**
     * NO_WRAP gives the single-line Base64 expected in load answers.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void saveThenLoadSignsInAndRoundTripsTheBytes() {
        // No one is signed in yet, so the bridge is expected to sign in by itself and log that
        // before saving.
        SavedGameBridge.save(activity, "slot1", "level 3".getBytes(StandardCharsets.UTF_8), "note");
        assertEquals(TARGET + "{\"operation\":\"save\",\"success\":true,\"name\":\"slot1\"}", lastMessage());
        assertTrue(ShadowLog.getLogsForTag("SavedGameBridge").stream()
                .anyMatch(item -> item.msg.equals("PGS not authenticated, starting signIn, operation=save")));

        SavedGameBridge.load(activity, "slot1");
        assertEquals(TARGET + "{\"operation\":\"load\",\"success\":true,\"name\":\"slot1\",\"data\":\""
                + base64("level 3") + "\"}", lastMessage());

        // Saving the same slot again must replace its bytes, as the following load shows.
        SavedGameBridge.save(activity, "slot1", "level 4".getBytes(StandardCharsets.UTF_8), null);
        SavedGameBridge.load(activity, "slot1");
        assertTrue(lastMessage(), lastMessage().contains("\"data\":\"" + base64("level 4") + "\""));
    }

    @Test
    public void failuresAnswerWithTheirOperationAndText() {
        // With sign-in refused, empty and null names still fail with the name error, so the name
        // check must come before sign-in.
        GamesSignInClient.refuseSignIn = true;
        SavedGameBridge.save(activity, "", new byte[1], "note");
        assertEquals(TARGET + "{\"operation\":\"save\",\"success\":false,\"error\":\"Snapshot name is empty\"}", lastMessage());
        SavedGameBridge.load(activity, null);
        assertEquals(TARGET + "{\"operation\":\"load\",\"success\":false,\"error\":\"Snapshot name is empty\"}", lastMessage());

        // A valid name gets past the name check, and the refused sign-in is then reported as
        // SIGN_IN_REQUIRED.
        SavedGameBridge.save(activity, "slot1", new byte[1], "note");
        assertEquals(TARGET + "{\"operation\":\"save\",\"success\":false,\"error\":\"SIGN_IN_REQUIRED\"}", lastMessage());

        GamesSignInClient.refuseSignIn = false;
        // A slot that was never saved must fail to load. The test only requires that the error
        // text mentions the name.
        SavedGameBridge.load(activity, "never-saved");
        assertTrue(lastMessage(), lastMessage().startsWith(TARGET + "{\"operation\":\"load\",\"success\":false,\"error\":\""));
        assertTrue(lastMessage(), lastMessage().contains("never-saved"));
    }

    @Test
    public void pickerResultReachesTheGameThroughTheActivity() {
        // The picker intent only carries its arguments, and no picker screen runs, so the test
        // hands a result back itself under the request code the bridge used.
        SavedGameBridge.showSelectSnapshotUI(activity, "Saves", true, false, 5);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SavedGameBridge.REQUEST_CODE, picker.requestCode);
        assertEquals("Saves", picker.intent.getStringExtra("title"));

        // The metadata under the Play Games extra key supplies the name slot7 for the ui answer.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", new SnapshotMetadata("slot7")));
        assertEquals(TARGET + "{\"operation\":\"ui\",\"success\":true,\"name\":\"slot7\"}", lastMessage());
    }

    @Test
    public void pickerResultsWithoutAPickAnswerTheirErrors() {
        // Started directly with the bridge's request code, so the results below go to the same
        // handler a real picker's would.
        Intent picker = new Intent("pick");
        activity.startActivityForResult(picker, SavedGameBridge.REQUEST_CODE);

        // A request for a new snapshot is expected to succeed with a generated name: "snapshot-"
        // followed by a 36-character UUID.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
        assertTrue(lastMessage(), lastMessage().matches(
                ".*\\{\"operation\":\"ui\",\"success\":true,\"name\":\"snapshot-[0-9a-f-]{36}\"}"));
        // Three empty results must give three different errors: no intent, an intent with no
        // extras, and extras without a pick.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(lastMessage(), lastMessage().endsWith("\"error\":\"Saved Games UI returned no data\"}"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        assertTrue(lastMessage(), lastMessage().endsWith("\"error\":\"Saved Games UI returned no extras\"}"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent().putExtra("other", 1));
        assertTrue(lastMessage(), lastMessage().endsWith("\"error\":\"Saved Games UI was cancelled\"}"));

        String before = lastMessage();
        Intent other = new Intent("other");
        // A result under any other request code must be ignored, leaving the last message
        // unchanged.
        activity.startActivityForResult(other, 7);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, new Intent().putExtra("other", 1));
        assertEquals(before, lastMessage());
    }

    @Test
    public void callbackTargetChangesWhereLaterAnswersGo() {
        // Every later answer goes to the new target until reset puts the default back.
        SavedGameBridge.setCallbackTarget("SaveMenu", "OnSave");
        SavedGameBridge.load(activity, "");
        assertEquals("SaveMenu.OnSave: {\"operation\":\"load\",\"success\":false,\"error\":\"Snapshot name is empty\"}",
                lastMessage());
    }
}

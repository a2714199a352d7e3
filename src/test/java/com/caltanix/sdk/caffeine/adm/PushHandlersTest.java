/*
 * Drives the push paths end to end under Robolectric: FCM and ADM taps handed to their receivers,
 * ADM messages handed to the job handler and the service, and ADM registration. Each test starts a
 * MockWebServer on the port of the manifest's BI URL and launches the app. It then checks what the
 * push listener received, which activity was started, which notifications were posted, what landed
 * in local storage and which BI events reached the server. Events and stored values can come from
 * other threads, so the helpers wait with timeouts instead of checking at once.
 */
package com.caltanix.sdk.caffeine.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.caffeine.fcm.DispatchNotificationReceiver;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.velnovik.global.AppStart;
import com.velnovik.global.FrozenCityActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push taps and ADM messages as the host hands them in; BI events reach a local server at the
 * manifest's BI setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHandlersTest {
    /**
     * A fresh server for each test instance; start binds it before anything is posted.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Each entry holds the platform, the foreground flag and the payload, in call order.
     */
    private final List<Object[]> received = new ArrayList<>();
    private Application app;
    private ActivityController<? extends Activity> controller;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same meta-data key that CGBi reads, so the server listens where the SDK posts.
        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.caltanix.sdk.bi.SERVER_URL");
        // Every request gets an empty 200 response, whatever its path.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        // Only the port is taken from the URL; MockWebServer binds that port on localhost.
        server.start(Uri.parse(url).getPort());
        // The returned controller is kept so that a test can later pause and stop that activity.
        controller = AppStart.launch();
    }

    @After
    public void stop() throws Exception {
        // The listener is static in CGSdk, so it is cleared here; otherwise the next test would
        // still add to this test's list.
        CGSdk.setNotificationListener(null);
        server.shutdown();
    }

    private void listen() {
        CGSdk.setNotificationListener((platform, foreground, payload) ->
                received.add(new Object[]{platform, foreground, payload}));
    }

    private void storeUserId() {
        // The key CGBi sends as user_id; the first test checks this value in the open event.
        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_USERID", "user-7");
    }

    private JSONObject nextEvent() throws Exception {
        // Waits up to five seconds because CGBi posts from its own worker thread. Every event is
        // expected at the path /bi/event.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/bi/event", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    private void assertNoEvent() throws Exception {
        // A null result after 300 ms counts as no event having been sent.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    private void assertLauncherStarted() {
        // Reads the next activity start that Robolectric recorded; each check consumes one start.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FrozenCityActivity.class.getName(), started.getComponent().getClassName());
        // The flags are compared exactly, so the intent must carry NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    private void awaitStored(String key, String expected) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds in all, so that a value written from
        // another thread still counts. The final assert then reports the last value read.
        for (int i = 0; i < 50 && !expected.equals(LocalStorageUtils.retrieve(app, key, null)); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, LocalStorageUtils.retrieve(app, key, null));
    }

    private static Intent admMessage(String message, String title, String campaignId) {
        // The extras as an ADM message carries them; any of the three may be null.
        return new Intent().putExtra("message", message).putExtra("title", title).putExtra("campaign_id", campaignId);
    }

    private Notification[] notifications() {
        // All notifications that Robolectric saw posted, as an array so that tests can index them.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().toArray(new Notification[0]);
    }

    @Test
    public void fcmTapReachesListenerStartsLauncherAndReportsOpen() throws Exception {
        listen();
        storeUserId();
        String notification = "{\"package_name\":\"" + app.getPackageName()
                + "\",\"payload\":\"gift-9\",\"campaign_id\":\"c1\",\"push_id\":\"p1\"}";

        new DispatchNotificationReceiver().onReceive(app, new Intent().putExtra("notification", notification));

        assertEquals(Arrays.asList("google", true, "gift-9"), Arrays.asList(received.get(0)));
        assertLauncherStarted();
        JSONObject event = nextEvent();
        assertEquals("open", event.getString("event_name"));
        assertEquals("user-7", event.getString("user_id"));
        assertEquals(app.getPackageName(), event.getString("package_name"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("c1", properties.getString("campaign_id"));
        // The event's app_focus is pinned to false here, while the listener above was pinned to
        // true.
        assertEquals(false, properties.getBoolean("app_focus"));
        assertEquals("p1", properties.getString("push_id"));
        assertEquals("google", properties.getString("platform"));
    }

    @Test
    public void fcmTapWithoutListenerStoresPayloadAndQueuesCampaign() throws Exception {
        new DispatchNotificationReceiver().onReceive(app, new Intent().putExtra("notification",
                "{\"package_name\":\"game\",\"payload\":\"gift-9\",\"campaign_id\":\"c1\"}"));

        assertEquals("gift-9", LocalStorageUtils.retrieve(app, "game_push", null));
        assertTrue(app.getSharedPreferences("caltanix_sdk_local_storage", 0).getBoolean("push_reback_open", false));
        assertLauncherStarted();
        // No user id is stored in this test. The campaign goes to the google queue and no BI
        // request arrives.
        awaitStored("google_custom_queue", "[\"c1\"]");
        assertNoEvent();
    }

    @Test
    public void fcmTapForAnotherPackageOrWithBadJsonOnlyStartsLauncher() throws Exception {
        listen();
        new DispatchNotificationReceiver().onReceive(app, new Intent().putExtra("notification",
                "{\"package_name\":\"other.game\",\"payload\":\"gift-9\"}"));
        assertLauncherStarted();
        new DispatchNotificationReceiver().onReceive(app, new Intent().putExtra("notification", "not json"));
        assertLauncherStarted();
        assertTrue(received.isEmpty());
    }

    @Test
    public void tapsInAPackageWithoutLauncherStillDeliverAndQueue() throws Exception {
        // Removing the launcher intent filter leaves the package with no activity to start.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName(app, FrozenCityActivity.class));
        listen();
        new DispatchNotificationReceiver().onReceive(app, new Intent().putExtra("notification",
                "{\"package_name\":\"" + app.getPackageName() + "\",\"payload\":\"gift-9\",\"campaign_id\":\"c1\"}"));
        new ADMNotificationReceiver().onReceive(app, new Intent().putExtra("notification", "{}")
                .putExtra("package_name", app.getPackageName()).putExtra("campaign_id", "c2"));

        // Both the FCM tap and the ADM tap still reach the listener, one entry each.
        assertEquals(2, received.size());
        // No activity start is recorded when no launcher resolves.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Each platform keeps its own queue under the platform name plus _custom_queue.
        awaitStored("google_custom_queue", "[\"c1\"]");
        awaitStored("amazon_custom_queue", "[\"c2\"]");
    }

    @Test
    public void admTapReachesListenerStartsLauncherAndReportsOpen() throws Exception {
        listen();
        storeUserId();
        new ADMNotificationReceiver().onReceive(app, new Intent()
                .putExtra("notification", "{\"title\":\"Sale\"}")
                .putExtra("package_name", app.getPackageName())
                .putExtra("campaign_id", "c2"));

        assertEquals(Arrays.asList("amzon", true, "{\"title\":\"Sale\"}"), Arrays.asList(received.get(0)));
        assertLauncherStarted();
        JSONObject properties = nextEvent().getJSONObject("properties");
        // The campaign id comes from the campaign_id extra; the notification JSON holds only a
        // title.
        assertEquals("c2", properties.getString("campaign_id"));
        assertEquals(false, properties.getBoolean("app_focus"));
        assertEquals("amazon", properties.getString("platform"));
    }

    @Test
    public void admTapWithoutListenerStoresPayloadAndQueuesCampaign() throws Exception {
        new ADMNotificationReceiver().onReceive(app, new Intent()
                .putExtra("notification", "{\"title\":\"Sale\"}")
                .putExtra("package_name", "game")
                .putExtra("campaign_id", "c2"));

        assertEquals("{\"title\":\"Sale\"}", LocalStorageUtils.retrieve(app, "game_push", null));
        assertLauncherStarted();
        awaitStored("amazon_custom_queue", "[\"c2\"]");
        assertNoEvent();
    }

    @Test
    public void admMessageShowsNotificationWhoseTapReachesTheReceiver() throws Exception {
        storeUserId();
        new AdmMessageJobHandler().onMessage(app, admMessage("50% off", "Sale", "c3"));

        Notification notification = notifications()[0];
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TEXT));
        JSONObject delivered = nextEvent();
        assertEquals("delivered", delivered.getString("event_name"));
        assertEquals("c3", delivered.getJSONObject("properties").getString("campaign_id"));
        JSONObject open = nextEvent();
        assertEquals("open", open.getString("event_name"));
        assertEquals(true, open.getJSONObject("properties").getBoolean("app_focus"));
        // ShadowLog captures Log output, so LogUtil's debug line can be found under CGAdmHelper's
        // tag.
        assertTrue(ShadowLog.getLogsForTag(CGAdmHelper.LOG_TAG).stream()
                .anyMatch(item -> item.msg.equals("----ADM onMessage----")));

        // The saved intent is the one built in AdmNotificationHelper: the receiver class, the
        // package name, the campaign id and the message JSON.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ADMNotificationReceiver.class.getName(), tap.getComponent().getClassName());
        assertEquals(app.getPackageName(), tap.getStringExtra("package_name"));
        assertEquals("c3", tap.getStringExtra("campaign_id"));
        assertEquals("Sale", new JSONObject(tap.getStringExtra("notification")).getString("title"));
        notification.contentIntent.send();
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // receiver runs and posts its event.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("c3", nextEvent().getJSONObject("properties").getString("campaign_id"));
    }

    @Test
    public void admServiceShowsNotificationOnlyThroughCurrentActivity() throws Exception {
        AdmMessageHandler handler = ServiceController.of(new AdmMessageHandler("adm"), null).create().get();
        // Stopping leaves the activity as current, because ContextUtils clears it only on destroy.
        controller.pause().stop();

        handler.onMessage(admMessage("50% off", null, "c4"));
        assertEquals(1, notifications().length);
        assertEquals("delivered", nextEvent().getString("event_name"));

        ContextUtils.setCurrentActivity(null);
        handler.onMessage(admMessage("50% off", null, "c4"));
        assertEquals(1, notifications().length);
        assertEquals("delivered", nextEvent().getString("event_name"));
        assertNoEvent();
    }

    @Test
    public void admMessageBeforeInstallWithoutUserIdIsQueuedAndEmptyOneIsDropped() throws Exception {
        // Reflection sets the static flag directly, since CGSdk has no setter for it.
        ReflectionHelpers.setStaticField(CGSdk.class, "sdkInstalled", false);
        AdmMessageHandler handler = ServiceController.of(new AdmMessageHandler("adm"), null).create().get();

        new AdmMessageJobHandler().onMessage(app, admMessage(null, "Sale", "c5"));
        assertEquals("[\"c5\"]", LocalStorageUtils.retrieve(app, "amazon_custom_queue", null));

        handler.onMessage(admMessage(null, null, "c6"));
        new AdmMessageJobHandler().onMessage(app, admMessage(null, null, "c6"));
        // Only one notification exists after all three messages, and the queue still holds just
        // c5.
        assertEquals(1, notifications().length);
        assertEquals("[\"c5\"]", LocalStorageUtils.retrieve(app, "amazon_custom_queue", null));
        assertTrue(ShadowLog.getLogsForTag(CGAdmHelper.LOG_TAG).stream()
                .anyMatch(item -> item.msg.equals("ADM push error: msg && title null ")));
        assertNoEvent();
    }

    @Test
    public void registrationKeepsTheNewestId() {
        new AdmMessageJobHandler().onRegistered(app, "reg-1");
        assertEquals("reg-1", ReflectionHelpers.getField(CGAdmHelper.getInstance(), "token"));
        ServiceController.of(new AdmMessageHandler("adm"), null).create().get().onRegistered("reg-2");
        assertEquals("reg-2", ReflectionHelpers.getField(CGAdmHelper.getInstance(), "token"));
    }
}

/*
 * Drives AzanAlarmPlugin end to end under Robolectric. Each test starts MainActivity, posts a
 * Capacitor message to the WebView's androidBridge interface, and reads the reply that the bridge
 * evaluates back into the WebView. post numbers each call, await idles the main looper while the
 * plugin works on Capacitor's thread, and message finds the reply by its callbackId before reply
 * and call check success. Results are checked through the plugin's SharedPreferences (the
 * "scheduled" JSON list and the sound, snoozeMin and duaAfter keys) and through the shadow
 * AlarmManager. A few tests seed alarms through AzanScheduler or call the plugin's static rule
 * helpers directly.
 */
package com.alritix.azan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1–7 and 15: MainActivity started as a phone starts it, the plugin called as the web layer calls it. */
@RunWith(RobolectricTestRunner.class)
public class AzanAlarmPluginTest {
    private MainActivity activity;
    private WebView webView;
    private AlarmManager alarms;
    private SharedPreferences prefs;
    /**
     * Counter behind the callback ids; each test gets a fresh instance, so the first call of every
     * test is "1".
     */
    private int callbacks;

    @Before
    public void start() {
        // The shadow WebView is given a current package before MainActivity is built, since
        // setup() is where the Capacitor bridge and its WebView come up.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start and resume, so the bridge and its androidBridge interface
        // exist before any test posts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        alarms = activity.getSystemService(AlarmManager.class);
        // The same preferences file that the plugin and AzanScheduler write; the tests read it to
        // see what was persisted.
        prefs = activity.getSharedPreferences(AzanAlarmPlugin.PREFS, Context.MODE_PRIVATE);
    }

    /** Posts the JSON message that the web layer's Capacitor posts to "androidBridge". */
    private String post(String method, String options) {
        String id = String.valueOf(++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Field names and order follow Capacitor's bridge message; options is spliced in as raw
        // JSON, so callers must pass a valid object literal such as "{}".
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"AzanAlarm\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Idles the main looper until the condition holds: plugin methods run on Capacitor's own thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; it returns quietly on timeout, so
        // callers test the condition again themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling runs the work posted to the main thread, such as the bridge evaluating its
            // reply in the WebView.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The reply evaluated in the WebView: window.Capacitor.fromNative({...}). */
    private JSONObject message(String id) throws Exception {
        String marker = "\"callbackId\":\"" + id + "\"";
        // Only the last evaluated script is seen, so a later reply would hide this one; each test
        // waits for a reply before posting again.
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(marker));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || !js.contains(marker)) throw new AssertionError("no reply to call " + id);
        // The JSON object sits between the first '(' and the last ')' of the fromNative call, so
        // both ends are cut away before parsing.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private JSONObject reply(String id) throws Exception {
        JSONObject message = message(id);
        // The whole message is the failure text, so a rejected call shows its error in the test
        // report.
        assertTrue(message.toString(), message.getBoolean("success"));
        // optJSONObject gives null when the reply carries no data.
        return message.optJSONObject("data");
    }

    private JSONObject call(String method, String options) throws Exception {
        return reply(post(method, options));
    }

    private JSONArray persisted() throws Exception {
        // An absent key reads as an empty list.
        return new JSONArray(prefs.getString("scheduled", "[]"));
    }

    @Test
    public void startRegistersThePluginOnTheBridge() {
        assertTrue(activity.getBridge().getPlugin("AzanAlarm").getInstance() instanceof AzanAlarmPlugin);
        assertNotNull(shadowOf(webView).getJavascriptInterface("androidBridge"));
    }

    @Test
    public void permissionStatusReportsEachGrant() throws Exception {
        // Under Robolectric's defaults, notifications count as granted while exact alarms and the
        // battery exemption do not; the second call, after both shadows are set, shows that each
        // field follows its own grant.
        JSONObject status = call("permissionStatus", "{}");
        assertTrue(status.getBoolean("ok"));
        assertTrue(status.getBoolean("notifications"));
        assertFalse(status.getBoolean("exactAlarms"));
        assertFalse(status.getBoolean("ignoreBattery"));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        status = call("permissionStatus", "{}");
        assertTrue(status.getBoolean("exactAlarms"));
        assertTrue(status.getBoolean("ignoreBattery"));
    }

    @Test
    public void requestPermissionsPromptsThenOpensOnlyMissingSettings() throws Exception {
        // Exact alarms are granted up front, so their settings screen is expected to be skipped.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        String id = post("requestPermissions", "{}");
        ShadowActivity shadow = shadowOf(activity);
        // The plugin asks for POST_NOTIFICATIONS on its own thread; the reply is read only after
        // the grant result is fed back.
        await(() -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest prompt = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Feeding the result back through the activity lets the plugin's permission callback
        // resume and finish the pending call.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        JSONObject status = reply(id);
        assertTrue(status.getBoolean("exactAlarms"));
        // The prompt first; exact alarms are granted, so only the two missing screens follow.
        List<String> opened = new ArrayList<>();
        // getNextStartedActivity hands out the most recent start first, so inserting at index 0
        // puts the list back in start order.
        for (Intent next; (next = shadow.getNextStartedActivity()) != null; ) {
            opened.add(0, next.getAction() + " " + next.getDataString());
        }
        // The data string the settings intents are expected to carry: the app's package URI.
        String app = " package:com.alritix.azan";
        assertEquals(Arrays.asList("android.content.pm.action.REQUEST_PERMISSIONS null",
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + app,
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT + app), opened);
    }

    @Test
    public void scheduleArmsFutureItemsAndKeepsPendingSnoozes() throws Exception {
        // Seeds a pending snooze at +300000 ms and a plain alarm at +400000 ms directly through
        // AzanScheduler before the plugin call.
        long now = System.currentTimeMillis();
        AzanScheduler.schedule(activity, "snooze-1", "Asr", "Snoozed azan", "amj_full", false, now + 300_000);
        AzanScheduler.schedule(activity, "old", "Old", "Old", "amj_full", false, now + 400_000);
        // Worked case: sound "four" becomes amj_four, snoozeMin 7 becomes 5, and the top-level
        // duaAfter true is the default. fajr keeps its id; Dhuhr has no id and is stored as p1
        // with its own duaAfter false; the item a minute in the past is dropped.
        JSONObject result = call("schedule", "{\"sound\":\"four\",\"snoozeMin\":7,\"duaAfter\":true,\"items\":["
                + "{\"id\":\"fajr\",\"title\":\"Fajr\",\"at\":" + (now + 3_600_000) + "},"
                + "{\"title\":\"Dhuhr\",\"at\":" + (now + 7_200_000) + ",\"duaAfter\":false},"
                + "{\"id\":\"past\",\"at\":" + (now - 60_000) + "}]}");

        // 3 counts the two armed items plus the kept snooze, not the three items that were sent.
        assertEquals(3, result.getInt("scheduled"));
        assertTrue(result.getBoolean("ok"));
        assertEquals("amj_four", prefs.getString("sound", null));
        assertEquals(5, prefs.getInt("snoozeMin", 0));
        assertTrue(prefs.getBoolean("duaAfter", false));

        // The new items are stored first, then the restored snooze.
        JSONArray list = persisted();
        assertEquals(3, list.length());
        assertEquals("fajr", list.getJSONObject(0).getString("id"));
        assertEquals("amj_four", list.getJSONObject(0).getString("sound"));
        assertTrue(list.getJSONObject(0).getBoolean("duaAfter"));
        assertEquals("p1", list.getJSONObject(1).getString("id"));
        assertFalse(list.getJSONObject(1).getBoolean("duaAfter"));
        assertEquals("snooze-1", list.getJSONObject(2).getString("id"));
        // "old" was cancelled: two alarm-clock alarms and the kept snooze.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        // peekNextScheduledAlarm returns the earliest trigger, here the snooze at +300000 ms,
        // ahead of fajr at +3600000 ms.
        assertEquals(now + 300_000, shadowOf(alarms).peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
    }

    @Test
    public void scheduleRejectingAnItemThatIsNotAnObjectKeepsPendingSnoozes() throws Exception {
        long now = System.currentTimeMillis();
        AzanScheduler.schedule(activity, "snooze-1", "Asr", "Snoozed azan", "amj_full", false, now + 300_000);
        // The only item is a string, not an object; the test expects the failed call to leave the
        // stored snooze and its alarm in place.
        JSONObject message = message(post("schedule", "{\"items\":[\"fajr\"]}"));
        assertFalse(message.getBoolean("success"));
        assertEquals("snooze-1", persisted().getJSONObject(0).getString("id"));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void scheduleWithEmptySoundAndNoItems() throws Exception {
        // An empty sound falls back to amj_full, snoozeMin 30 is held to 10, the top of the range,
        // and a missing items key stores nothing.
        JSONObject result = call("schedule", "{\"sound\":\"\",\"snoozeMin\":30}");
        assertEquals(0, result.getInt("scheduled"));
        assertEquals("amj_full", prefs.getString("sound", null));
        assertEquals(10, prefs.getInt("snoozeMin", 0));
        assertEquals(0, persisted().length());
    }

    @Test
    public void cancelAllDisarmsEveryAlarmAndClearsTheList() throws Exception {
        long now = System.currentTimeMillis();
        // A prayer alarm and a snooze are both seeded, to show that cancelAll drops snoozes too,
        // unlike schedule.
        AzanScheduler.schedule(activity, "fajr", "Fajr", "Prayer time", "amj_full", false, now + 60_000);
        AzanScheduler.schedule(activity, "snooze-9", "Fajr", "Snoozed azan", "amj_full", false, now + 120_000);
        call("cancelAll", "{}");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, persisted().length());
    }

    @Test
    public void testAlarmArmsAtLeastFiveSecondsAhead() throws Exception {
        long before = System.currentTimeMillis();
        // afterSeconds 2 is raised to the five-second minimum, and sound "half" is stored as
        // amj_four.
        long at = call("testAlarm", "{\"afterSeconds\":2,\"sound\":\"half\",\"title\":\"Try\"}").getLong("at");
        // The window runs from five seconds after the post to five seconds after the reply,
        // because the plugin reads the clock somewhere in between.
        assertTrue(at >= before + 5000 && at <= System.currentTimeMillis() + 5000);
        JSONObject item = persisted().getJSONObject(0);
        // The test alarm is stored under the fixed id test-azan, like any other persisted item.
        assertEquals("test-azan", item.getString("id"));
        assertEquals("Try", item.getString("title"));
        assertEquals("amj_four", item.getString("sound"));
        assertEquals(at, shadowOf(alarms).peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
    }

    @Test
    public void stopPlaybackSendsStopToTheService() throws Exception {
        call("stopPlayback", "{}");
        // The stop reaches the service as a start with ACTION_STOP, which the shadow application
        // records.
        Intent sent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AzanPlaybackService.class.getName(), sent.getComponent().getClassName());
        assertEquals(AzanPlaybackService.ACTION_STOP, sent.getAction());
    }

    @Test
    public void soundAndSnoozeRules() {
        // The test expects surrounding spaces and letter case not to matter, so " Amj_Four_Verses
        // " maps like "four"; "iqamah" and null fall back to amj_full.
        assertEquals("amj_four", AzanAlarmPlugin.normalizeSound(" Amj_Four_Verses "));
        assertEquals("amj_full", AzanAlarmPlugin.normalizeSound("iqamah"));
        assertEquals("amj_full", AzanAlarmPlugin.normalizeSound(null));
        assertTrue(AzanAlarmPlugin.isRetiredIqamah("05_iqamah_x"));
        assertFalse(AzanAlarmPlugin.isRetiredIqamah("half"));
        // Snooze lengths are held to 5 or 10: null and 7 give 5, 8 gives 10; in other tests 3
        // gives 5, and 12 and 30 give 10.
        assertEquals(5, AzanAlarmPlugin.clampSnooze(null));
        assertEquals(5, AzanAlarmPlugin.clampSnooze(7));
        assertEquals(10, AzanAlarmPlugin.clampSnooze(8));
    }

    @Test
    public void migrationKeepsTheFourVerseChoice() {
        // Retired iqamah sounds are covered by AzanPlaybackServiceTest, through the service start.
        prefs.edit().putString("sound", "four").putInt("snoozeMin", 12).commit();
        // Migration rewrites the stored prefs in place: "four" becomes amj_four and snoozeMin 12
        // becomes 10.
        AzanAlarmPlugin.migrateIqamahPrefs(activity);
        assertEquals("amj_four", prefs.getString("sound", null));
        assertEquals(10, prefs.getInt("snoozeMin", 0));
    }
}

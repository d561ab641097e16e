/*
 * Exercises AzanPlaybackService the way a fired alarm and notification taps reach it. The
 * MediaInfoProvider set in sounds() records each MediaPlayer the service creates and gives it a
 * length, so idling the main looper by simulated seconds moves playback from azan to dua to stop.
 * play builds and starts the service with an ACTION_PLAY intent; tap fires a notification action
 * and delivers the resulting start back to the same instance. stoppedSent and wakeLock read the
 * ACTION_STOPPED broadcast and the service's own wake lock, and snoozes are checked through the
 * shared "scheduled" preference and the shadow AlarmManager.
 */
package com.alritix.azan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8–12 and 15: an alarm fires, the service plays, snoozes and stops. */
@RunWith(RobolectricTestRunner.class)
public class AzanPlaybackServiceTest {
    private Application app;
    /**
     * Sources are matched by the resource URI under the app's package; any other source is
     * recorded as "?" and given the short length.
     */
    private final DataSource azan = DataSource.toDataSource("android.resource://com.alritix.azan/" + R.raw.amj_full);
    private final DataSource dua = DataSource.toDataSource("android.resource://com.alritix.azan/" + R.raw.dua_after_adhan);
    /**
     * Filled by the provider in creation order, so it lists the sounds played, in sequence.
     */
    private final List<String> played = new ArrayList<>();
    private SharedPreferences prefs;

    @Before
    public void sounds() {
        app = RuntimeEnvironment.getApplication();
        // The azan placeholder lasts 31 s, the dua 3 s; each created player is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source.equals(azan) ? "amj_full" : source.equals(dua) ? "dua_after_adhan" : "?");
            return new ShadowMediaPlayer.MediaInfo(source.equals(azan) ? 31_000 : 3_000, 0);
        });
        prefs = app.getSharedPreferences(AzanAlarmPlugin.PREFS, Context.MODE_PRIVATE);
    }

    private ServiceController<AzanPlaybackService> play(String sound, boolean duaAfter) {
        Intent intent = new Intent(app, AzanPlaybackService.class).setAction(AzanPlaybackService.ACTION_PLAY)
                .putExtra("title", "Fajr").putExtra("body", "Dawn prayer")
                .putExtra("sound", sound).putExtra("duaAfter", duaAfter);
        // create() runs onCreate, then startCommand(0, 1) delivers the intent with start id 1;
        // later commands in these tests use id 2.
        return Robolectric.buildService(AzanPlaybackService.class, intent).create().startCommand(0, 1);
    }

    /** Sends a notification action's PendingIntent and hands what it started to the service. */
    private void tap(ServiceController<AzanPlaybackService> service, int action) throws Exception {
        // Action index 0 is Stop, 1 is Snooze 5 min and 2 is Snooze 10 min, as the notification
        // test asserts.
        shadowOf(service.get()).getLastForegroundNotification().actions[action].actionIntent.send();
        // Idling lets the sent PendingIntent run; the service start it makes is only recorded by
        // the shadow application.
        ShadowLooper.idleMainLooper();
        // The recorded intent is delivered to the same controller, so the running instance, not a
        // new one, handles it.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /** The service's own wake lock; the player's, made by setWakeMode, is another. */
    private static PowerManager.WakeLock wakeLock(ServiceController<AzanPlaybackService> service) {
        // Read by reflection from the private field wakeLock; the tag check makes sure it is not
        // the player's lock.
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(service.get(), "wakeLock");
        assertEquals("azan:playback", shadowOf(wakeLock).getTag());
        return wakeLock;
    }

    private boolean stoppedSent() {
        // Scans every broadcast sent so far, so once true it stays true for the rest of the test.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AzanPlaybackService.ACTION_STOPPED.equals(sent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void firedAlarmStartsThePlaybackServiceWithItsExtras() throws Exception {
        AzanScheduler.schedule(app, "fajr", "Fajr", "Dawn prayer", "half", true, System.currentTimeMillis() + 60_000);
        // Sends the alarm's PendingIntent as AlarmManager would when it fires; idling runs what it
        // triggers until the service start is recorded.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AzanPlaybackService.class.getName(), started.getComponent().getClassName());
        assertEquals(AzanPlaybackService.ACTION_PLAY, started.getAction());
        assertEquals("fajr", started.getStringExtra("id"));
        assertEquals("Fajr", started.getStringExtra("title"));
        assertEquals("Dawn prayer", started.getStringExtra("body"));
        // The stored "half" is expected to arrive at the service as amj_four.
        assertEquals("amj_four", started.getStringExtra("sound"));
        assertTrue(started.getBooleanExtra("duaAfter", false));
    }

    @Test
    public void playShowsTheAlarmPlaysAzanThenDuaAndStops() {
        ServiceController<AzanPlaybackService> service = play("amj_full", true);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(AzanPlaybackService.CHANNEL_ID, shown.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("azan_prayer"));
        assertEquals("Fajr", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, shown.actions.length);
        assertEquals(Arrays.asList("Stop", "Snooze 5 min", "Snooze 10 min"), Arrays.asList(
                shown.actions[0].title.toString(), shown.actions[1].title.toString(), shown.actions[2].title.toString()));
        // A full-screen intent lets the alarm take over the screen; the service also starts
        // AzanRingActivity directly, checked next.
        assertNotNull(shown.fullScreenIntent);
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(AzanRingActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("Dawn prayer", ring.getStringExtra("body"));
        PowerManager.WakeLock wakeLock = wakeLock(service);
        assertTrue(wakeLock.isHeld());
        assertEquals(Arrays.asList("amj_full"), played);

        // 31 s is the azan's length from the provider, so its completion creates the dua player.
        ShadowLooper.idleMainLooper(31, SECONDS);
        assertEquals(Arrays.asList("amj_full", "dua_after_adhan"), played);
        assertFalse(stoppedSent());
        // Three more seconds end the dua; only then does the service broadcast ACTION_STOPPED,
        // stop itself and release its lock.
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertTrue(stoppedSent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void fourVersesStopAtTheirEndMark() {
        play("amj_four", false);
        // amj_four plays the same resource as amj_full (played records amj_full) but ends at a
        // mark between 29.5 and 29.7 s, before the file's 31 s end; duaAfter is false, so nothing
        // follows.
        ShadowLooper.idleMainLooper(29_500, MILLISECONDS);
        assertFalse(stoppedSent());
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(stoppedSent());
        assertEquals(Arrays.asList("amj_full"), played);
    }

    @Test
    public void stickyRestartPlaysDefaultsWithTheStoredDuaSetting() {
        prefs.edit().putBoolean("duaAfter", true).commit();
        ServiceController<AzanPlaybackService> service =
                Robolectric.buildService(AzanPlaybackService.class).create();
        // onStartCommand is called directly with a null intent, as on a sticky restart; the title
        // falls back to "Azan" and the dua follows from the stored duaAfter.
        service.get().onStartCommand(null, 0, 1);
        assertEquals("Azan", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
        ShadowLooper.idleMainLooper(31, SECONDS);
        assertEquals(Arrays.asList("amj_full", "dua_after_adhan"), played);
    }

    @Test
    public void snoozeActionArmsASnoozeAndStops() throws Exception {
        ServiceController<AzanPlaybackService> service = play("amj_full", false);
        long before = System.currentTimeMillis();
        // Action 2 is Snooze 10 min, so the new alarm lands 600000 ms after the tap.
        tap(service, 2);

        long at = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs();
        // Bounded by the clock before and after the tap, since the service reads the time in
        // between.
        assertTrue(at >= before + 600_000 && at <= System.currentTimeMillis() + 600_000);
        JSONObject snooze = new JSONArray(prefs.getString("scheduled", "[]")).getJSONObject(0);
        // The snooze id is "snooze-" followed by its trigger time in milliseconds.
        assertEquals("snooze-" + at, snooze.getString("id"));
        assertEquals("Fajr", snooze.getString("title"));
        assertTrue(stoppedSent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopActionReleasesEverythingAndRemovesTheNotification() throws Exception {
        ServiceController<AzanPlaybackService> service = play("amj_full", true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        PowerManager.WakeLock wakeLock = wakeLock(service);
        // Stop is action 0; although duaAfter was true, idling 40 s afterwards creates no dua
        // player.
        tap(service, 0);

        assertTrue(stoppedSent());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(wakeLock.isHeld());
        ShadowLooper.idleMainLooper(40, SECONDS);
        assertEquals(Arrays.asList("amj_full"), played);
    }

    @Test
    public void playDuaPlaysTheDua() {
        ServiceController<AzanPlaybackService> service = play("amj_full", false);
        // ACTION_PLAY_DUA during the azan starts the dua at once, and its 3 s end stops the
        // service without waiting for the azan's 31 s.
        service.withIntent(new Intent(app, AzanPlaybackService.class).setAction(AzanPlaybackService.ACTION_PLAY_DUA))
                .startCommand(0, 2);
        assertEquals(Arrays.asList("amj_full", "dua_after_adhan"), played);
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertTrue(stoppedSent());
    }

    @Test
    public void serviceStartRewritesRetiredStoredPrefs() {
        prefs.edit().putString("sound", "iqamah").putInt("snoozeMin", 3).commit();
        // Only create() runs, with no start command: the retired iqamah sound becomes amj_full and
        // snoozeMin 3 becomes 5 as the service comes up.
        Robolectric.buildService(AzanPlaybackService.class).create();
        assertEquals("amj_full", prefs.getString("sound", null));
        assertEquals(5, prefs.getInt("snoozeMin", 0));
    }
}

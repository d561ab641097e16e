/*
 * Tests AzanScheduler's persistence directly on the application context. schedule both arms an
 * alarm and adds the item to the "scheduled" preference list, which persistedIds reads back as
 * comma-joined ids in stored order. One test fakes a reboot by cancelling every armed alarm and
 * sending ACTION_BOOT_COMPLETED, expecting only future items to be armed and kept. The other
 * checks snapshotSnoozes and restoreSnoozes, the pair the plugin's schedule relies on to carry
 * pending snoozes across a cancel.
 */
package com.alritix.azan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Job 14 and the snooze snapshot that schedule rests on. */
@RunWith(RobolectricTestRunner.class)
public class AzanSchedulerTest {
    private Application app;
    private AlarmManager alarms;
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = app.getSystemService(AlarmManager.class);
        // One clock reading per test, so every trigger time is an offset from the same now.
        now = System.currentTimeMillis();
    }

    private String persistedIds() throws Exception {
        JSONArray items = new JSONArray(app.getSharedPreferences(AzanAlarmPlugin.PREFS, Context.MODE_PRIVATE)
                .getString("scheduled", "[]"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            ids.append(i > 0 ? "," : "").append(items.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    @Test
    public void bootArmsThePersistedFutureAlarmsAgain() throws Exception {
        AzanScheduler.schedule(app, "fajr", "Fajr", "Prayer time", "amj_full", false, now + 3_600_000);
        // Armed a minute ago; its time has passed by the reboot.
        AzanScheduler.schedule(app, "passed", "Asr", "Prayer time", "amj_full", false, now - 60_000);
        AzanScheduler.schedule(app, "dhuhr", "Dhuhr", "Prayer time", "amj_four", true, now + 7_200_000);
        // A reboot wipes every alarm.
        for (ShadowAlarmManager.ScheduledAlarm armed : shadowOf(alarms).getScheduledAlarms()) {
            // Cancelling through AlarmManager itself leaves the stored list intact, unlike
            // AzanScheduler.cancelAll, which clears it.
            alarms.cancel(armed.operation);
        }
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // The broadcast reaches AzanBootReceiver through the manifest, and idling runs its
        // onReceive.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        // passed is removed from the stored list, not merely left unarmed, and the remaining items
        // keep their order.
        assertEquals("fajr,dhuhr", persistedIds());
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(now + 3_600_000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void snoozeSnapshotKeepsOnlyFutureSnoozesAndRestoreAddsNoDuplicate() throws Exception {
        AzanScheduler.schedule(app, "snooze-a", "Asr", "Snoozed azan", "amj_full", false, now + 300_000);
        // snooze-b is only 1.5 s ahead and is left out of the snapshot, so a snooze must be some
        // way in the future, not just after now; asr is no snooze and is left out too.
        AzanScheduler.schedule(app, "snooze-b", "Asr", "Snoozed azan", "amj_full", false, now + 1_500);
        AzanScheduler.schedule(app, "asr", "Asr", "Prayer time", "amj_full", false, now + 600_000);
        JSONArray snapshot = AzanScheduler.snapshotSnoozes(app);
        assertEquals(1, snapshot.length());
        assertEquals("snooze-a", snapshot.getJSONObject(0).getString("id"));

        AzanScheduler.cancelAll(app);
        // An item with the same id scheduled after the cancel wins: restore skips snooze-a, so it
        // stays at +900000 ms and is stored once.
        AzanScheduler.schedule(app, "snooze-a", "Maghrib", "Rescheduled", "amj_full", false, now + 900_000);
        AzanScheduler.restoreSnoozes(app, snapshot);
        assertEquals("snooze-a", persistedIds());
        assertEquals(now + 900_000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        AzanScheduler.cancelAll(app);
        // With nothing stored under that id, restore arms snooze-a again at its snapshot time of
        // +300000 ms.
        AzanScheduler.restoreSnoozes(app, snapshot);
        assertEquals("snooze-a", persistedIds());
        assertEquals(now + 300_000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }
}

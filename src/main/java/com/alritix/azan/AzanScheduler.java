package com.alritix.azan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arms exact, AlarmClock-class alarms that the OS fires while the app is
 * fully closed. No Capacitor dependency, no WebView, no JS.
 *
 * A reboot wipes all AlarmManager alarms, so every scheduled alarm is also
 * persisted to SharedPreferences so it can be restored.
 */
public final class AzanScheduler {

    private static final String PREFS = "azan_native";
    private static final String KEY_ITEMS = "scheduled";

    private AzanScheduler() {}

    /**
     * Schedule an exact, alarm-clock-class alarm. On fire it broadcasts to
     * AzanAlarmReceiver ("com.alritix.azan.FIRE"). Also persisted for reboot
     * recovery.
     */
    public static void schedule(Context ctx, String id, String title, String body,
                                String sound, boolean duaAfter, long atMillis) {
        Context app = ctx.getApplicationContext();
        // Guard `sound` at the lowest-level entry point: a retired iqamah
        // sound falls back to the default azan so the alarm never fails over
        // a broken sound reference.
        String safeSound = AzanAlarmPlugin.isRetiredIqamah(sound)
                ? "amj_full"
                : AzanAlarmPlugin.normalizeSound(sound);

        // The same id always gives the same request code. Rescheduling an id therefore updates its
        // PendingIntent and replaces the earlier alarm instead of adding one.
        int reqCode = Math.abs(id.hashCode());

        Intent fire = new Intent(app, AzanAlarmReceiver.class);
        fire.setAction("com.alritix.azan.FIRE");
        fire.putExtra("id", id);
        fire.putExtra("title", title);
        fire.putExtra("body", body);
        fire.putExtra("sound", safeSound);
        fire.putExtra("duaAfter", duaAfter);

        // Extras do not count when the system matches PendingIntents. cancelAll can rebuild this
        // one from just the action, component and request code.
        PendingIntent firePending = PendingIntent.getBroadcast(
                app,
                reqCode,
                fire,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Returning here skips remember(), so an alarm that could not be armed is never persisted.
        if (am == null) return;

        // The intent shown to the user for the alarm clock in the status bar:
        // it just opens the app.
        Intent show = new Intent(app, MainActivity.class);
        show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The show intent gets its own request code, derived from the same id.
        PendingIntent showPending = PendingIntent.getActivity(
                app,
                reqCode + 17,
                show,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // AlarmClock-class: treated as a user-visible alarm clock alarm.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(atMillis, showPending), firePending);

        // Persisted only after arming. An existing entry with this id is replaced.
        remember(app, id, title, body, safeSound, duaAfter, atMillis);
    }

    /**
     * Returns the persisted snooze alarms ("snooze-" ids) that are still more
     * than two seconds in the future, so they can be re-armed with
     * restoreSnoozes after the schedule has been rebuilt.
     */
    public static JSONArray snapshotSnoozes(Context ctx) {
        JSONArray out = new JSONArray();
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        try {
            // Unreadable stored JSON yields an empty snapshot.
            JSONArray items = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.optString("id");
                if (!id.startsWith("snooze-")) continue;
                // Alarms due within 2 seconds are dropped. With now = 1,000,000, at = 1,001,500 is
                // skipped and at = 1,002,001 is kept.
                if (item.optLong("at") <= now + 2000) continue;
                out.put(item);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static void restoreSnoozes(Context ctx, JSONArray snoozes) {
        if (snoozes == null) return;
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The list is read once, so two snapshot entries with the same id are both scheduled.
        // remember() keeps only the later one.
        String json = prefs.getString(KEY_ITEMS, "[]");
        long now = System.currentTimeMillis();
        try {
            JSONArray items = new JSONArray(json);
            for (int s = 0; s < snoozes.length(); s++) {
                JSONObject snz = snoozes.getJSONObject(s);
                String id = snz.optString("id");
                long at = snz.optLong("at");
                if (!id.startsWith("snooze-") || at <= now + 2000) continue;
                if (hasId(items, id)) continue; // already scheduled under this
                                               // id — don't overwrite it with
                                               // the snapshot.
                schedule(
                    app,
                    id,
                    snz.optString("title", "Azan"),
                    snz.optString("body", "Snoozed azan"),
                    snz.optString("sound", "amj_full"),
                    snz.optBoolean("duaAfter", false),
                    at
                );
            }
        } catch (Exception ignored) {}
    }

    private static boolean hasId(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            try {
                // Entries that are not JSON objects are skipped rather than ending the search.
                if (id.equals(items.getJSONObject(i).optString("id"))) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Cancel every alarm we ever scheduled (alarm clock + snooze) and clear
     * the persisted list. Lets a future batch replace them without a ghost
     * double-fire.
     */
    public static void cancelAll(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_ITEMS, "[]");
        try {
            JSONArray items = new JSONArray(json);
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < items.length(); i++) {
                String id = items.getJSONObject(i).optString("id");
                // Must derive the request code exactly as schedule() does, or the PendingIntent
                // will not match and the alarm survives.
                int reqCode = Math.abs(id.hashCode());
                Intent fire = new Intent(app, AzanAlarmReceiver.class);
                fire.setAction("com.alritix.azan.FIRE");
                PendingIntent pi = PendingIntent.getBroadcast(
                        app, reqCode, fire,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                if (am != null) am.cancel(pi);
                // Also cancels the PendingIntent itself, not just the alarm that uses it.
                pi.cancel();
            }
        } catch (Exception ignored) {}
        // The list is cleared even if parsing failed partway through.
        prefs.edit().putString(KEY_ITEMS, "[]").apply();
    }

    /**
     * Re-arm every persisted, still-future alarm.
     */
    public static void restore(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read before clearing. Entries that are past or due within 2 seconds are not rescheduled,
        // so they drop out of the list for good.
        String json = prefs.getString(KEY_ITEMS, "[]");

        // Clear first so the schedule() calls below rebuild a clean list
        // instead of doubling up with the entries they are about to re-add.
        prefs.edit().putString(KEY_ITEMS, "[]").apply();

        long now = System.currentTimeMillis();
        try {
            JSONArray items = new JSONArray(json);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long at = item.optLong("at");
                // If an entry fails to parse, the rest of the loop is lost, and the stored list
                // has already been cleared.
                if (at <= now + 2000) continue;
                schedule(
                    app,
                    item.optString("id"),
                    item.optString("title"),
                    item.optString("body"),
                    item.optString("sound", "amj_full"),
                    item.optBoolean("duaAfter", false),
                    at
                );
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the list without this id, then appends the new entry at the end. On any failure the
     * stored list is left unchanged.
     */
    private static void remember(Context ctx, String id, String title, String body,
                                 String sound, boolean duaAfter, long atMillis) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray items = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            JSONArray next = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (id.equals(item.optString("id"))) continue;
                next.put(item);
            }
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("title", title);
            item.put("body", body);
            item.put("sound", sound);
            item.put("duaAfter", duaAfter);
            item.put("at", atMillis);
            next.put(item);
            prefs.edit().putString(KEY_ITEMS, next.toString()).apply();
        } catch (Exception ignored) {}
    }
}

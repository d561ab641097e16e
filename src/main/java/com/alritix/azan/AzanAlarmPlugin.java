/*
 * Bridges a Capacitor web layer to native azan alarms. schedule writes the shared defaults to the
 * "azan_native" preferences, cancels every pending alarm, then hands each future item to
 * AzanScheduler. The snooze snapshot is taken before cancelling and handed back afterwards. The
 * permission methods report, or walk the user through, notification, exact-alarm, battery and
 * full-screen settings. AzanPlaybackService reads the same preference keys and static helpers,
 * which this class uses to normalize sound and snooze values.
 */
package com.alritix.azan;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "notifications" alias is what requestPermissionForAlias refers to; it maps to the runtime
 * notification permission.
 */
@CapacitorPlugin(
        name = "AzanAlarm",
        permissions = {
                @Permission(
                        alias = "notifications",
                        strings = { "android.permission.POST_NOTIFICATIONS" }
                )
        }
)
public class AzanAlarmPlugin extends Plugin {
    // The preferences file name shared with AzanPlaybackService. It holds the keys "sound",
    // "snoozeMin" and "duaAfter".
    public static final String PREFS = "azan_native";

    @PluginMethod
    public void permissionStatus(PluginCall call) {
        call.resolve(statusObject());
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Notification permission is only requested at runtime from API 33 on. Older versions go
        // straight to the settings screens and resolve immediately.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissionForAlias("notifications", call, "notificationsGranted");
        } else {
            openExactAlarmAndBatterySettings();
            call.resolve(statusObject());
        }
    }

    // Runs after the permission dialog closes, whatever the answer, so the settings screens open
    // in both cases. The status object then reports the outcome.
    @PermissionCallback
    private void notificationsGranted(PluginCall call) {
        openExactAlarmAndBatterySettings();
        call.resolve(statusObject());
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        Context ctx = getContext();
        // Repairs old stored values before new ones are written, so the service never reads a
        // retired sound key.
        migrateIqamahPrefs(ctx);
        String sound = normalizeSound(call.getString("sound", "amj_full"));
        int snooze = clampSnooze(call.getInt("snoozeMin", 5));
        boolean duaAfter = Boolean.TRUE.equals(call.getBoolean("duaAfter", false));
        JSArray items = call.getArray("items");
        // The call-level values become the stored defaults, and they also serve as the fallback
        // for any item that omits its own "sound" or "duaAfter".
        persistPrefs(sound, snooze, duaAfter);

        // Snoozes are captured before cancelAll and restored on both the success and failure
        // paths, so rescheduling prayers keeps a pending snooze.
        JSONArray snoozes = AzanScheduler.snapshotSnoozes(ctx);
        AzanScheduler.cancelAll(ctx);
        try {
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // Missing fields get defaults. An item without "at" gets 0, which the time
                    // check below skips.
                    String id = o.optString("id", "p" + i);
                    String title = o.optString("title", "Azan");
                    String body = o.optString("body", "Prayer time");
                    long at = o.optLong("at", 0);
                    // An explicit per-item false overrides a call-level true, because the item
                    // value is used whenever the key is present.
                    boolean itemDua = o.has("duaAfter") ? o.optBoolean("duaAfter") : duaAfter;
                    String itemSound = normalizeSound(o.optString("sound", sound));
                    // Only times more than 3 s ahead are scheduled. For example, at = now + 2000
                    // is dropped silently, with no error.
                    if (at > System.currentTimeMillis() + 3000) {
                        AzanScheduler.schedule(ctx, id, title, body, itemSound, itemDua, at);
                    }
                }
            }
        } catch (Exception e) {
            // A malformed item aborts the loop partway. Alarms already scheduled by then remain,
            // the snoozes are put back, and the call is rejected.
            AzanScheduler.restoreSnoozes(ctx, snoozes);
            call.reject("Could not schedule azan", e);
            return;
        }
        AzanScheduler.restoreSnoozes(ctx, snoozes);
        JSObject ret = statusObject();
        // Reports the number of items received, counting those skipped by the time check.
        ret.put("scheduled", items != null ? items.length() : 0);
        call.resolve(ret);
    }

    @PluginMethod
    public void cancelAll(PluginCall call) {
        AzanScheduler.cancelAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void testAlarm(PluginCall call) {
        Context ctx = getContext();
        migrateIqamahPrefs(ctx);
        int delaySec = call.getInt("afterSeconds", 15);
        String sound = normalizeSound(call.getString("sound", "amj_full"));
        String title = call.getString("title", "Test azan");
        boolean duaAfter = Boolean.TRUE.equals(call.getBoolean("duaAfter", false));
        persistPrefs(sound, 5, duaAfter);
        // The delay is never under 5 s. For example, afterSeconds 2 gives at = now + 5000, and 30
        // gives now + 30000.
        long at = System.currentTimeMillis() + Math.max(5, delaySec) * 1000L;
        AzanScheduler.schedule(ctx, "test-azan", title, "Lock the phone — azan should play", sound, duaAfter, at);
        JSObject ret = new JSObject();
        ret.put("at", at);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopPlayback(PluginCall call) {
        // Delivered through startForegroundService on API 26+, so the service calls
        // startForeground before stopping.
        Intent serviceIntent = new Intent(getContext(), AzanPlaybackService.class);
        serviceIntent.setAction(AzanPlaybackService.ACTION_STOP);
        if (Build.VERSION.SDK_INT >= 26) {
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }
        call.resolve();
    }

    // Folds all aliases into two keys. "half" and "four" become "amj_four", while anything else,
    // including null or "amj_half", becomes "amj_full".
    static String normalizeSound(String value) {
        if (value == null) return "amj_full";
        String key = value.trim().toLowerCase();
        if ("amj_four".equals(key) || "four".equals(key)
                || "half".equals(key) || "amj_four_verses".equals(key)) return "amj_four";
        return "amj_full";
    }

    // Matches the old iqamah keys by exact value or by substring. For example, "my_iqamah_2"
    // matches, and "amj_four" does not.
    static boolean isRetiredIqamah(String value) {
        if (value == null) return false;
        String key = value.trim().toLowerCase();
        return "amj_half".equals(key) || "iqamah".equals(key)
                || "amj-half".equals(key) || key.contains("iqamah")
                || key.contains("05_iqamah");
    }

    // Snaps any value to 5 or 10. For example, null or 7 gives 5, while 8 or 30 gives 10.
    static int clampSnooze(Integer value) {
        if (value == null || value < 8) return 5;
        return 10;
    }

    // Rewrites only values outside the allowed sets, leaving valid ones untouched. Each repair is
    // a separate apply().
    static void migrateIqamahPrefs(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String sound = prefs.getString("sound", "amj_full");
        // A retired key always becomes "amj_full". Any other unknown value goes through
        // normalizeSound, so a stored "half" becomes "amj_four" and "foo" becomes "amj_full".
        if (isRetiredIqamah(sound) || (!"amj_full".equals(sound) && !"amj_four".equals(sound))) {
            if ("amj_four".equals(normalizeSound(sound)) && !isRetiredIqamah(sound)) {
                prefs.edit().putString("sound", "amj_four").apply();
            } else {
                prefs.edit().putString("sound", "amj_full").apply();
            }
        }
        // A stored 7 is rewritten as 5, and a stored 15 as 10.
        int snooze = prefs.getInt("snoozeMin", 5);
        if (snooze != 5 && snooze != 10) {
            prefs.edit().putInt("snoozeMin", clampSnooze(snooze)).apply();
        }
    }

    // Values are normalized again here, so callers passing raw input cannot store an invalid key.
    private void persistPrefs(String sound, int snooze, boolean duaAfter) {
        getContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("sound", normalizeSound(sound))
                .putInt("snoozeMin", clampSnooze(snooze))
                .putBoolean("duaAfter", duaAfter)
                .apply();
    }

    private void openExactAlarmAndBatterySettings() {
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        android.app.Activity activity = getActivity();
        // Exact-alarm permission exists only from API 31. Its screen is launched only when the
        // permission is missing.
        if (Build.VERSION.SDK_INT >= 31 && am != null && !am.canScheduleExactAlarms()) {
            Intent settings = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            settings.setData(Uri.parse("package:" + ctx.getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(settings);
        }
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Opens the battery-exemption request only when the app is not already exempt. This can
        // stack a second screen over the first.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
            Intent battery = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            battery.setData(Uri.parse("package:" + ctx.getPackageName()));
            battery.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(battery);
        }
        // The full-screen-intent permission screen exists only from API 34. Launch failures are
        // swallowed, so the status still resolves.
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null && !nm.canUseFullScreenIntent()) {
                Intent fullscreen = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                fullscreen.setData(Uri.parse("package:" + ctx.getPackageName()));
                fullscreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(fullscreen);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private JSObject statusObject() {
        Context ctx = getContext();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Below API 31, or without an AlarmManager, exact alarms count as allowed, because no
        // permission gates them there.
        ret.put("exactAlarms", Build.VERSION.SDK_INT < 31 || am == null || am.canScheduleExactAlarms());
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Reports false when no PowerManager is available, the opposite default from exactAlarms.
        ret.put("ignoreBattery", pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        return ret;
    }
}

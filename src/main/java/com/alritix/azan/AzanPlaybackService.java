/*
 * Plays a prayer alarm as a foreground service. onStartCommand dispatches on the intent action:
 * STOP and SNOOZE end playback, PLAY_DUA plays the dua, and anything else plays the azan. A normal
 * play stores the title, body, sound and dua flag in fields, then takes a wake lock, starts the
 * player and opens AzanRingActivity. Completion runs maybePlayDuaOrStop, which may play the dua
 * once before stopAzan tears everything down. The notification, snooze scheduling and ring launch
 * all read the stored fields.
 */
package com.alritix.azan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/** Foreground service that plays the azan, optionally followed by the dua. */
public class AzanPlaybackService extends Service {
    /**
     * ACTION_PLAY is also the fallback when the system restarts the sticky service with a null
     * intent.
     */
    public static final String ACTION_PLAY = "com.alritix.azan.PLAY";
    public static final String ACTION_SNOOZE = "com.alritix.azan.SNOOZE";
    public static final String ACTION_STOP = "com.alritix.azan.STOP";
    /**
     * ACTION_STOPPED is broadcast only inside this package whenever playback ends.
     */
    public static final String ACTION_STOPPED = "com.alritix.azan.STOPPED";
    public static final String ACTION_PLAY_DUA = "com.alritix.azan.PLAY_DUA";
    public static final String CHANNEL_ID = "azan_prayer";

    /**
     * NOTIF_ID is shared by every startForeground call, so each one replaces the same
     * notification.
     */
    private static final int NOTIF_ID = 9911;
    /**
     * The four-verse option plays the full recording and cuts it at FOUR_VERSES_END_MS, fading out
     * over the final FOUR_VERSES_FADE_MS.
     */
    private static final int FOUR_VERSES_END_MS = 29597;
    private static final int FOUR_VERSES_FADE_MS = 300;

    /**
     * This handler runs on the main looper, so clip checks run on the same thread as the player
     * callbacks and the start commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;
    private String lastTitle = "Azan";
    private String lastBody = "Prayer time";
    private String lastSound = "amj_full";
    private boolean playDuaAfter = false;
    /**
     * Tells maybePlayDuaOrStop whether the dua has already played, which prevents a second dua.
     */
    private boolean playingDua = false;
    private Runnable clipWatch;

    @Override
    public void onCreate() {
        super.onCreate();
        // Migration runs before any preference read here, including when the system restarts the
        // service.
        AzanAlarmPlugin.migrateIqamahPrefs(this);
        ensureChannel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AzanAlarmPlugin.migrateIqamahPrefs(this);
        String action = intent != null ? intent.getAction() : ACTION_PLAY;
        if (ACTION_STOP.equals(action)) {
            // A service started with startForegroundService must call startForeground promptly,
            // even when it is about to stop. STOP and SNOOZE come from such starts.
            ensureForeground();
            stopAzan();
            return START_NOT_STICKY;
        }
        if (ACTION_SNOOZE.equals(action)) {
            ensureForeground();
            // The mins extra comes from the notification actions. A missing value gives 0, so
            // snooze falls back to the stored minutes.
            snooze(intent != null ? intent.getIntExtra("mins", 0) : 0);
            stopAzan();
            return START_NOT_STICKY;
        }
        if (ACTION_PLAY_DUA.equals(action)) {
            ensureForeground();
            acquireWakeLock();
            // PLAY_DUA reuses the stored fields and does not reset them, so it assumes an earlier
            // PLAY set them.
            playSound(lastSound, true);
            return START_STICKY;
        }
        lastTitle = intent != null ? intent.getStringExtra("title") : "Azan";
        lastBody = intent != null ? intent.getStringExtra("body") : "Prayer time";
        String requestedSound = intent != null ? intent.getStringExtra("sound") : "amj_full";
        // A retired iqamah sound plays the full azan. Normalization then handles all other keys.
        lastSound = AzanAlarmPlugin.isRetiredIqamah(requestedSound)
                ? "amj_full"
                : AzanAlarmPlugin.normalizeSound(requestedSound);
        SharedPreferences prefs = getSharedPreferences(AzanAlarmPlugin.PREFS, MODE_PRIVATE);
        // A per-alarm duaAfter extra wins, and the stored default is used only when the extra is
        // absent.
        if (intent != null && intent.hasExtra("duaAfter")) {
            playDuaAfter = intent.getBooleanExtra("duaAfter", false);
        } else {
            playDuaAfter = prefs.getBoolean("duaAfter", false);
        }
        // getStringExtra returns null for a missing key, so these checks restore the defaults.
        if (lastTitle == null) lastTitle = "Azan";
        if (lastBody == null) lastBody = "Prayer time";
        playingDua = false;

        // The order matters: the foreground notification first, then the wake lock, then audio.
        // The ring screen opens last.
        ensureForeground();
        acquireWakeLock();
        playSound(lastSound, false);
        launchRing();
        return START_STICKY;
    }

    private void ensureForeground() {
        Notification notif = buildNotification();
        // From API 29 the media-playback service type is passed to startForeground.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                    NOTIF_ID,
                    notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
        } else {
            startForeground(NOTIF_ID, notif);
        }
    }

    private void launchRing() {
        Intent ring = new Intent(this, AzanRingActivity.class);
        // SINGLE_TOP and CLEAR_TOP reuse an open ring screen instead of stacking a new one.
        ring.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        ring.putExtra("title", lastTitle);
        ring.putExtra("body", lastBody);
        ring.putExtra("sound", lastSound);
        try {
            startActivity(ring);
        } catch (Exception ignored) {
            // Full-screen notification still opens the ring screen.
        }
    }

    private void playSound(String requestedSound, boolean dua) {
        // Any earlier player and clip watcher are released first, so switching from azan to dua
        // never overlaps.
        releasePlayer();
        String sound = AzanAlarmPlugin.isRetiredIqamah(requestedSound)
                ? "amj_full"
                : AzanAlarmPlugin.normalizeSound(requestedSound);
        playingDua = dua;
        boolean fourVerses = !dua && "amj_four".equals(sound);
        // Both azan options use the same full recording. The four-verse clip is cut by the
        // watcher, not by a separate file.
        int resId = dua ? R.raw.dua_after_adhan : R.raw.amj_full;

        player = MediaPlayer.create(this, resId);
        // If the resource fails to load, an azan still moves on to the dua when enabled. A failed
        // dua simply stops.
        if (player == null) {
            if (dua) {
                stopAzan();
            } else {
                maybePlayDuaOrStop();
            }
            return;
        }
        // Alarm usage and the alarm stream make the audio follow alarm volume, not media volume.
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_ALARM)
                        .build()
        );
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setVolume(1f, 1f);
        player.setOnCompletionListener(mp -> {
            // For the four-verse clip, the watcher decides when to finish, so natural completion
            // does nothing.
            if (fourVerses) {
                return;
            }
            maybePlayDuaOrStop();
        });
        // Any playback error ends the whole session, including a pending dua.
        player.setOnErrorListener((mp, what, extra) -> {
            stopAzan();
            return true;
        });
        player.start();

        if (fourVerses) {
            watchFourVersesClip();
        }
    }

    private void maybePlayDuaOrStop() {
        // Plays the dua only after the azan, and at most once. Every other path ends in stopAzan.
        if (!playingDua && playDuaAfter) {
            playSound(lastSound, true);
            return;
        }
        stopAzan();
    }

    /** Ends the four-verse clip at its end mark, fading out over the last few hundred ms. */
    private void watchFourVersesClip() {
        clipWatch = new Runnable() {
            @Override
            public void run() {
                // Polls every 40 ms. A missing player or a failed position read stops the polling.
                if (player == null) {
                    return;
                }
                int pos;
                try {
                    pos = player.getCurrentPosition();
                } catch (Exception ignored) {
                    return;
                }
                if (pos >= FOUR_VERSES_END_MS) {
                    maybePlayDuaOrStop();
                    return;
                }
                // The fade is linear over the last 300 ms. For example, pos 29447 gives (29597 -
                // 29447) / 300 = 0.5 volume.
                if (pos >= FOUR_VERSES_END_MS - FOUR_VERSES_FADE_MS) {
                    float fade = (FOUR_VERSES_END_MS - pos) / (float) FOUR_VERSES_FADE_MS;
                    if (fade < 0f) fade = 0f;
                    try {
                        player.setVolume(fade, fade);
                    } catch (Exception ignored) {
                    }
                }
                handler.postDelayed(this, 40);
            }
        };
        handler.postDelayed(clipWatch, 40);
    }

    private void snooze(int mins) {
        SharedPreferences prefs = getSharedPreferences(AzanAlarmPlugin.PREFS, MODE_PRIVATE);
        // A notification snooze passes 5 or 10. Otherwise the stored snoozeMin is used, and both
        // are clamped to 5 or 10.
        int requested = mins > 0 ? mins : prefs.getInt("snoozeMin", 5);
        int snooze = AzanAlarmPlugin.clampSnooze(requested);
        // The id embeds the fire time, so two snoozes never share an id. The original title, sound
        // and dua flag carry over.
        long at = System.currentTimeMillis() + snooze * 60_000L;
        AzanScheduler.schedule(
                this,
                "snooze-" + at,
                lastTitle,
                "Snoozed azan",
                lastSound,
                playDuaAfter,
                at
        );
    }

    /**
     * The shared teardown path. It releases the audio and the wake lock, notifies listeners in the
     * app, removes the notification and stops the service.
     */
    private void stopAzan() {
        releasePlayer();
        releaseWakeLock();
        playingDua = false;
        try {
            Intent stopped = new Intent(ACTION_STOPPED);
            stopped.setPackage(getPackageName());
            sendBroadcast(stopped);
        } catch (Exception ignored) {}
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releasePlayer() {
        // The pending clip check is removed before the player is released, so a late tick cannot
        // touch a released player.
        if (clipWatch != null) {
            handler.removeCallbacks(clipWatch);
            clipWatch = null;
        }
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    private void acquireWakeLock() {
        // The lock is not reacquired while held. Its 8-minute timeout releases it even if stopAzan
        // never runs.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "azan:playback");
        wakeLock.acquire(8 * 60 * 1000L);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {}
        }
        wakeLock = null;
    }

    /**
     * The request codes 2, 3 and 4 keep the actions distinct. PendingIntent matching ignores
     * extras, so the two snooze actions would otherwise share one intent, and FLAG_UPDATE_CURRENT
     * would overwrite its minutes.
     */
    private PendingIntent serviceAction(int reqCode, String action, int mins) {
        Intent i = new Intent(this, AzanPlaybackService.class);
        i.setAction(action);
        if (mins > 0) {
            i.putExtra("mins", mins);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= 26) {
            return PendingIntent.getForegroundService(this, reqCode, i, flags);
        }
        return PendingIntent.getService(this, reqCode, i, flags);
    }

    /**
     * The full-screen intent and the content tap both open AzanRingActivity. setSound(null) leaves
     * all audio to the MediaPlayer.
     */
    private Notification buildNotification() {
        Intent open = new Intent(this, AzanRingActivity.class);
        open.putExtra("title", lastTitle);
        open.putExtra("body", lastBody);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pf = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent fs = PendingIntent.getActivity(this, 1, open, pf);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(lastTitle)
                .setContentText(lastBody)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setFullScreenIntent(fs, true)
                .setContentIntent(fs)
                .addAction(0, "Stop", serviceAction(2, ACTION_STOP, 0))
                .addAction(0, "Snooze 5 min", serviceAction(3, ACTION_SNOOZE, 5))
                .addAction(0, "Snooze 10 min", serviceAction(4, ACTION_SNOOZE, 10))
                .setSound(null)
                .build();
    }

    /**
     * The channel is silent, because the MediaPlayer supplies the sound. It bypasses Do Not
     * Disturb and shows on the lock screen.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Azan prayer times",
                NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription(
                "Plays Full or Half azan at each prayer, including when the phone is locked. Stop or snooze from the notification."
        );
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        ch.setBypassDnd(true);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    /**
     * Releases the resources even when the system destroys the service without stopAzan running.
     */
    @Override
    public void onDestroy() {
        releasePlayer();
        releaseWakeLock();
        super.onDestroy();
    }
}

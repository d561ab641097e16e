package com.alritix.azan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * The ring-time screen shown when an azan alarm fires: a prayer title +
 * subtitle, three quick choices (Stop / Snooze 5m / Snooze 10m), a
 * "Translation" panel toggle, and a dua button. None of the playback is done
 * here — the activity only sends action intents to the playback service.
 *
 * This can launch over the lock screen via its window flags.
 */
public class AzanRingActivity extends Activity {

    /**
     * Closes the ring screen when the service broadcasts STOPPED. It is registered only between
     * onStart and onStop, so a STOPPED broadcast sent while the screen is stopped is missed.
     */
    private final BroadcastReceiver stopped = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wake the screen, show over (and dismiss) the keyguard, and keep the
        // device awake so the azan can be heard and a choice made — even on a
        // locked phone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            // From O_MR1 the activity methods are used. The window flags below are still added, so
            // earlier versions get the same behaviour.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        setContentView(R.layout.activity_azan_ring);
        bind(getIntent());

        Button btnStop = findViewById(R.id.btnStop);
        Button btnSnooze5 = findViewById(R.id.btnSnooze5);
        Button btnSnooze10 = findViewById(R.id.btnSnooze10);
        Button btnTranslation = findViewById(R.id.btnTranslation);
        Button btnDua = findViewById(R.id.btnDua);
        View translationPanel = findViewById(R.id.translationPanel);

        if (btnStop != null) btnStop.setOnClickListener(v -> {
            sendAction(AzanPlaybackService.ACTION_STOP, 0);
            finish();
        });
        if (btnSnooze5 != null) btnSnooze5.setOnClickListener(v -> {
            sendAction(AzanPlaybackService.ACTION_SNOOZE, 5);
            finish();
        });
        if (btnSnooze10 != null) btnSnooze10.setOnClickListener(v -> {
            sendAction(AzanPlaybackService.ACTION_SNOOZE, 10);
            finish();
        });
        if (btnTranslation != null && translationPanel != null) {
            btnTranslation.setOnClickListener(v -> {
                // Anything other than VISIBLE, including INVISIBLE, counts as closed, so the first
                // tap opens the panel.
                boolean open = translationPanel.getVisibility() != View.VISIBLE;
                translationPanel.setVisibility(open ? View.VISIBLE : View.GONE);
                btnTranslation.setText(open ? "Hide translation" : "Translation");
            });
        }
        // Unlike the other buttons, this one does not finish, so the ring screen stays up while
        // the dua plays.
        if (btnDua != null) btnDua.setOnClickListener(v ->
            sendAction(AzanPlaybackService.ACTION_PLAY_DUA, 0)
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest alarm intent so later getIntent() calls see it. Then bind() redraws
        // the title for it.
        setIntent(intent);
        bind(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(AzanPlaybackService.ACTION_STOPPED);
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // From API 33 the receiver is registered as not exported, so other apps cannot send it
            // STOPPED.
            registerReceiver(stopped, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopped, filter);
        }
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The try keeps onStop from crashing.
        try { unregisterReceiver(stopped); } catch (Exception ignored) {}
        super.onStop();
    }

    private void bind(Intent intent) {
        // A null intent falls back to "Azan" and "". A missing extra yields null, which the
        // setText calls below cover.
        String title = intent != null ? intent.getStringExtra("title") : "Azan";
        String body = intent != null ? intent.getStringExtra("body") : "";
        TextView name = findViewById(R.id.ringName);
        TextView sub = findViewById(R.id.ringSub);
        if (name != null) name.setText(title != null ? title : "Azan");
        if (sub != null) sub.setText(body != null ? body : "");
    }

    private void sendAction(String action, int mins) {
        Intent svc = new Intent(this, AzanPlaybackService.class).setAction(action);
        // Only snoozes carry "mins". STOP and PLAY_DUA pass 0 and send no extra.
        if (mins > 0) svc.putExtra("mins", mins);
        // From API 26 the service is started as a foreground service and must call startForeground
        // soon after.
        if (android.os.Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
        else startService(svc);
    }
}

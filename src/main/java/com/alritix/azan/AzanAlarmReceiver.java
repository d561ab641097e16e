/*
 * Receives the alarm broadcast and forwards every extra to AzanPlaybackService under ACTION_PLAY.
 * It starts the service in the foreground on API 26+.
 */
package com.alritix.azan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Alarm receiver — starts the playback service with the alarm's extras. */
public class AzanAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Intent svc = new Intent(ctx, AzanPlaybackService.class);
        // A null intent or a missing bundle still starts playback; the service then falls back to
        // its own defaults.
        if (intent != null && intent.getExtras() != null) {
            svc.putExtras(intent.getExtras());
        }
        // The action is set after the extras are copied, so any action on the alarm intent is
        // replaced by PLAY.
        svc.setAction(AzanPlaybackService.ACTION_PLAY);
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(svc);
        } else {
            ctx.startService(svc);
        }
    }
}

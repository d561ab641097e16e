/*
 * Re-arms the persisted azan alarms once the device finishes booting, by handing the context to
 * AzanScheduler.restore; any other broadcast is ignored.
 */
package com.alritix.azan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Boot receiver — a reboot wipes every alarm, so the persisted ones are armed again. */
public class AzanBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AzanScheduler.restore(ctx);
        }
    }
}

/*
 * Starts the Capacitor bridge activity with AzanAlarmPlugin registered.
 */
package com.alritix.azan;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which sets up the bridge with the registered plugins.
        registerPlugin(AzanAlarmPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

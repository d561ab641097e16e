/*
 * Checks AzanRingActivity, the alarm screen, as it is opened with title and body extras. open
 * builds it with a Fajr intent and runs it through setup; text reads a TextView by id, and click
 * presses a button and returns the AzanPlaybackService start that the press caused. Stop and
 * snooze buttons send their action and finish the screen, the dua button sends ACTION_PLAY_DUA and
 * keeps it open, and an ACTION_STOPPED broadcast closes it.
 */
package com.alritix.azan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 13: the ring screen as the playback service opens it. */
@RunWith(RobolectricTestRunner.class)
public class AzanRingActivityTest {

    private static Intent alarm(String title, String body) {
        return new Intent(RuntimeEnvironment.getApplication(), AzanRingActivity.class)
                .putExtra("title", title).putExtra("body", body);
    }

    private static ActivityController<AzanRingActivity> open() {
        // setup() runs create through resume, so the views are filled from the intent before the
        // tests read them.
        return Robolectric.buildActivity(AzanRingActivity.class, alarm("Fajr", "Dawn prayer")).setup();
    }

    private static String text(AzanRingActivity ring, int id) {
        return ((TextView) ring.findViewById(id)).getText().toString();
    }

    /** Clicks a button and returns the service intent that it sent. */
    private static Intent click(AzanRingActivity ring, int id) {
        ring.findViewById(id).performClick();
        Intent sent = shadowOf(ring).getNextStartedService();
        assertEquals(AzanPlaybackService.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    @Test
    public void showsTheAlarmAndRedrawsForANewerOne() {
        ActivityController<AzanRingActivity> controller = open();
        assertEquals("Fajr", text(controller.get(), R.id.ringName));
        assertEquals("Dawn prayer", text(controller.get(), R.id.ringSub));
        // newIntent delivers a second alarm to the live activity, and the views are expected to
        // show it rather than keep the first alarm's text.
        controller.newIntent(alarm("Asr", "Afternoon prayer"));
        assertEquals("Asr", text(controller.get(), R.id.ringName));
        assertEquals("Afternoon prayer", text(controller.get(), R.id.ringSub));
    }

    @Test
    public void stopAndSnoozeSendTheirActionAndClose() {
        AzanRingActivity ring = open().get();
        Intent stop = click(ring, R.id.btnStop);
        assertEquals(AzanPlaybackService.ACTION_STOP, stop.getAction());
        // Stop carries no mins extra; only the snooze presses add one.
        assertFalse(stop.hasExtra("mins"));
        assertTrue(ring.isFinishing());

        // A fresh screen is opened because the first one is already finishing.
        ring = open().get();
        Intent snooze = click(ring, R.id.btnSnooze10);
        assertEquals(AzanPlaybackService.ACTION_SNOOZE, snooze.getAction());
        assertEquals(10, snooze.getIntExtra("mins", 0));
        assertTrue(ring.isFinishing());
    }

    @Test
    public void translationTogglesAndDuaKeepsTheScreen() {
        AzanRingActivity ring = open().get();
        View panel = ring.findViewById(R.id.translationPanel);
        Button toggle = ring.findViewById(R.id.btnTranslation);
        assertEquals(View.GONE, panel.getVisibility());
        // The translation text is filled even while its panel is hidden.
        assertTrue(text(ring, R.id.translationText).startsWith("God is the Greatest"));
        toggle.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Hide translation", toggle.getText().toString());
        toggle.performClick();
        assertEquals(View.GONE, panel.getVisibility());

        assertEquals(AzanPlaybackService.ACTION_PLAY_DUA, click(ring, R.id.btnDua).getAction());
        // Playing the dua leaves the screen open, unlike stop and snooze.
        assertFalse(ring.isFinishing());
    }

    @Test
    public void closesWhenPlaybackStops() {
        AzanRingActivity ring = open().get();
        // setPackage keeps the broadcast within this app, and idling delivers it to the screen's
        // receiver.
        ring.sendBroadcast(new Intent(AzanPlaybackService.ACTION_STOPPED).setPackage(ring.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(ring.isFinishing());
    }
}

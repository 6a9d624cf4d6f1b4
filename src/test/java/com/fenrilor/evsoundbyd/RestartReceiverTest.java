/*
 * Checks that a boot-completed broadcast to RestartReceiver starts WakeActivity with evs_bg set
 * and stores the application context in AppGuard, and that nothing starts once paused is set in
 * the evsound preferences.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import l.AppGuard;

@RunWith(RobolectricTestRunner.class)
public class RestartReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delivers the broadcast, drains the main looper so the receiver runs, and returns the next
     * activity started, or null if none was started.
     */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClassName(app, RestartReceiver.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theGuardWakesTheAppInTheBackgroundUnlessPaused() {
        Intent wake = boot();
        assertEquals(WakeActivity.class.getName(), wake.getComponent().getClassName());
        assertTrue(wake.getBooleanExtra("evs_bg", false));
        assertSame(app, AppGuard.context);
        app.getSharedPreferences("evsound", 0).edit().putBoolean("paused", true).commit();
        assertNull(boot());
    }
}

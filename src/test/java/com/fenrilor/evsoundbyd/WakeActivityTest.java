/*
 * Builds WakeActivity with or without evs_bg and checks which wakes start EngineService. A
 * background wake starts it unless paused is set. A wake without the flag starts it only for
 * certain instrument and gearbox values. A wake with a cluster skin set puts the skin on a panel
 * display once the screen comes on. Every wake must finish the activity, and the started service
 * is read from the shadow application.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice;

import android.os.Looper;

import com.fenrilor.evsoundbyd.data.BydVehicle;

import l.SkinPanel;
import r.HookRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WakeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This context is handed to the BYD device singletons so the test can set their fields before
     * a wake.
     */
    private final BydVehicle.PermissionBypassContext car = new BydVehicle.PermissionBypassContext(app);

    /** The engine service that the wake started, or null. */
    private Intent wake(boolean bg) {
        WakeActivity a = Robolectric.buildActivity(WakeActivity.class, new Intent(app, WakeActivity.class).putExtra("evs_bg", bg)).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void evsBgStartsTheEngineServiceButNotWhilePaused() {
        assertEquals(EngineService.class.getName(), wake(true).getComponent().getClassName());
        app.getSharedPreferences("evsound", 0).edit().putBoolean("paused", true).commit();
        assertNull(wake(true));
    }

    @Test
    public void theWatchdogsReopeningWakesOnlyWithTheCarOnAndOutOfPark() {
        // okIndicatorState 1 with gearboxAutoModeType 4 is the only combination here that starts
        // the service; gearbox 3 or indicator 0 prevents it.
        BYDAutoInstrumentDevice.getInstance(car).okIndicatorState = 1;
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 4;
        assertEquals(EngineService.class.getName(), wake(false).getComponent().getClassName());
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 3;
        assertNull(wake(false));
        BYDAutoGearboxDevice.getInstance(car).gearboxAutoModeType = 4;
        BYDAutoInstrumentDevice.getInstance(car).okIndicatorState = 0;
        assertNull(wake(false));
    }

    @Test
    public void afterAWakeTheScreenComingOnPutsTheSkinBackOnThePanel() {
        // registered anew in this test's app
        ReflectionHelpers.<java.util.Set<?>>getStaticField(HookRegistry.class, "hooks").clear();
        ReflectionHelpers.setStaticField(HookRegistry.class, "receiver", null);
        app.getSharedPreferences("evsound", 0).edit().putBoolean("cluster", true).putString("cluster_skin", "sport").commit();
        wake(true);
        assertNull(SkinPanel.web);                          // no panel yet
        // The panel display is added only after the wake, so the skin can reach it only through
        // the screen-on broadcast; its id is then compared with the web view's display.
        int panel = ShadowDisplayManager.addDisplay("w1920dp-h720dp-land-mdpi");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(panel, SkinPanel.web.getDisplay().getDisplayId());
        // Resets the static web view so later tests start without a skin.
        SkinPanel.web = null;
    }
}

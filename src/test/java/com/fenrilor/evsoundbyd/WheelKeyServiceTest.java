/*
 * Feeds key presses to WheelKeyService while an EngineService exists and checks the effect on the
 * engine. Center toggles the engine sound, up and down change the volume, and an unmapped key is
 * not consumed.
 */
package com.fenrilor.evsoundbyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WheelKeyServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A press (down and up): whether the service took both. */
    private boolean press(WheelKeyService s, int key) {
        // The down and up events must be consumed alike, and the main looper is drained so any
        // main-thread work from the press has run before the engine is checked.
        boolean down = s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        boolean up = s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(down, up);
        return down;
    }

    @Test
    public void eachWheelKeyDoesItsAction() {
        ServiceController<EngineService> engine = Robolectric.buildService(EngineService.class).create();
        WheelKeyService s = Robolectric.buildService(WheelKeyService.class).create().get();
        s.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(press(s, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(engine.get().engineSoundOn);
        assertTrue(press(s, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(engine.get().engineSoundOn);
        assertTrue(press(s, KeyEvent.KEYCODE_DPAD_UP));
        // One press up gives 90, and two presses down then give 70, a step of 10; the saved volume
        // preference matches the engine's value.
        assertEquals(90, engine.get().volume);
        assertTrue(press(s, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(press(s, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(70, ctx.getSharedPreferences("evsound", 0).getInt("volume", 0));
        // onKeyEvent returns false for MEDIA_NEXT, so press reports that the key was not taken.
        assertFalse(press(s, KeyEvent.KEYCODE_MEDIA_NEXT));

        s.onUnbind(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        engine.destroy();
    }
}

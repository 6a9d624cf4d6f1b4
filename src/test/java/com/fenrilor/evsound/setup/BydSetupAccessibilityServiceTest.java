/*
 * A Robolectric test of the accessibility service's watchdog when no engine is running. pass
 * advances the main looper's fake clock, so delayed posts run without real waiting.
 */
package com.fenrilor.evsound.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.fenrilor.evsoundbyd.EngineService;
import com.fenrilor.evsoundbyd.WakeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BydSetupAccessibilityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void anEventArmsTheWatchdogThatReopensTheAppWithoutTheEngine() {
        // Cleared so the service sees no engine, the case in which the watchdog reopens the app.
        EngineService.instance = null;
        BydSetupAccessibilityService s = Robolectric.buildService(BydSetupAccessibilityService.class).create().get();
        s.onServiceConnected();
        s.onAccessibilityEvent(AccessibilityEvent.obtain());
        // onInterrupt after the event disarms the watchdog, so nothing has started 3 s later.
        s.onInterrupt();
        pass(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
        s.onAccessibilityEvent(AccessibilityEvent.obtain());
        s.onAccessibilityEvent(AccessibilityEvent.obtain());
        pass(3000);
        // Two more events inside the window still start WakeActivity only once, as the following
        // assertNull checks.
        assertEquals(WakeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

/*
 * Owns one SetupWatchdog per service connection: connecting releases any previous watchdog and
 * builds a new one, every accessibility event is forwarded to it, an interrupt only pauses its
 * ticking, and destruction releases it before the platform teardown.
 */
package com.fenrilor.evsound.setup;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import k.DebugController;
import k.SetupWatchdog;

public final class BydSetupAccessibilityService extends AccessibilityService {
    public SetupWatchdog watchdog;

    @Override
    public final void onServiceConnected() {
        if (this.watchdog != null) {
            this.watchdog.release();
        }
        this.watchdog = new SetupWatchdog(this);
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (this.watchdog != null) {
            watchdog.onEvent();
        }
    }

    @Override
    public final void onInterrupt() {
        if (this.watchdog != null) {
            SetupWatchdog watchdog = this.watchdog;
            if (DebugController.isEnabled()) {
                DebugController.trace();
            }
            // Pausing cancels the pending tick on the watchdog's handler and marks it inactive,
            // but keeps the object, so a later connect or destroy still releases it.
            watchdog.handler.removeCallbacks(watchdog.tick);
            watchdog.active = false;
        }
    }

    @Override
    public final void onDestroy() {
        if (this.watchdog != null) {
            this.watchdog.release();
        }
        super.onDestroy();
    }
}

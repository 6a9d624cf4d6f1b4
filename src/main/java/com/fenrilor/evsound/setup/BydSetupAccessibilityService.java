package com.fenrilor.evsound.setup;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import k.DebugController;
import k.MethodNameComparator;

public final class BydSetupAccessibilityService extends AccessibilityService {
    public MethodNameComparator watchdog;

    @Override
    public final void onServiceConnected() {
        if (this.watchdog != null) {
            this.watchdog.release();
        }
        this.watchdog = new MethodNameComparator(this);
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
            MethodNameComparator methodNameComparator = this.watchdog;
            if (DebugController.isEnabled()) {
                DebugController.trace();
            }
            methodNameComparator.handler.removeCallbacks(methodNameComparator.tick);
            methodNameComparator.active = false;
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

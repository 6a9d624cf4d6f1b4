/*
 * Turns a stream of accessibility events into at most one pending check on the main looper. The
 * check reopens the app only when no engine service instance exists and a minute has passed since
 * the last reopen. active prevents double arming, lastReopen limits the rate, and release cancels
 * the pending check and drops the service, so later events and checks do nothing.
 */
package k;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.fenrilor.evsoundbyd.EngineService;
import com.fenrilor.evsoundbyd.WakeActivity;

/**
 * O vigia do BydSetupAccessibilityService: os eventos de acessibilidade (as janelas que mudam) armam uma
 * verificação; se o som do motor não está rodando, ela reabre o app pela WakeActivity, que decide se acorda.
 */
public final class SetupWatchdog {
    static final long CHECK_DELAY_MS = 2000L, REOPEN_INTERVAL_MS = 60000L;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable tick = this::check;
    /** Uma verificação armada. */
    public volatile boolean active;
    private AccessibilityService service;
    /**
     * Starting a full interval in the past lets the first check reopen even right after boot: at
     * now = 5000 ms, 5000 - (-60000) = 65000, which passes the 60000 ms gate.
     */
    private long lastReopen = -REOPEN_INTERVAL_MS;

    public SetupWatchdog(AccessibilityService service) {
        this.service = service;
    }

    public void onEvent() {
        // While a check is armed, further events are ignored, so a burst of window changes gives
        // one check 2 s after the first event.
        if (active || service == null) return;
        active = true;
        handler.postDelayed(tick, CHECK_DELAY_MS);
    }

    private void check() {
        // Cleared first, so the next event can arm again whatever this check decides.
        active = false;
        AccessibilityService svc = service;
        long now = SystemClock.elapsedRealtime();
        if (svc == null || EngineService.instance != null || now - lastReopen < REOPEN_INTERVAL_MS) return;
        lastReopen = now;
        Log.i(DebugController.TAG, "vigia: o motor não está rodando, reabro o app");
        svc.startActivity(new Intent(svc, WakeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void release() {
        handler.removeCallbacks(tick);
        active = false;
        service = null;
    }
}

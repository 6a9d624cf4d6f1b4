/*
 * Forwards every key event this accessibility service receives to ControlHub.handleKey on a
 * dedicated display-priority thread. The static instance field is set on connect and cleared on
 * unbind or destroy; HomeProvider reads it to run global actions. Connection changes are posted to
 * the hub as ConnectTask, and the time of the last loss is kept for the reconnect log.
 */
package com.fenrilor.evsoundbyd;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import l.ConnectTask;
import l.ControlHub;
import l.EvsLog;
import l.CarBridge;

/**
 * Serviço de acessibilidade que recebe as teclas do volante e as repassa ao
 * ControlHub.
 */
public class WheelKeyService extends AccessibilityService {

    /** Instância conectada; null quando o serviço cai. */
    public static volatile WheelKeyService instance;

    /** Momento (elapsedRealtime) da última queda; -1 se ainda não caiu. */
    public static volatile long disconnectTime = -1;

    /**
     * Created lazily under the class lock in getMainLooper. Nothing here quits it, so it outlives
     * individual service instances.
     */
    public static HandlerThread keyThread;

    /** As teclas são tratadas numa thread própria, não na principal. */
    @Override
    public Looper getMainLooper() {
        // The service's callbacks, including onKeyEvent, run on this looper. The class lock keeps
        // concurrent first calls from starting two threads.
        synchronized (WheelKeyService.class) {
            if (keyThread == null) {
                keyThread = new HandlerThread("EvsWheelKeys",
                        android.os.Process.THREAD_PRIORITY_DISPLAY);
                keyThread.start();
            }
            return keyThread.getLooper();
        }
    }

    @Override
    public void onServiceConnected() {
        instance = this;
        if (EvsLog.context == null) EvsLog.context = getApplicationContext();
        long lost = disconnectTime;
        // Logs seconds since the last loss when one was recorded, otherwise seconds since process
        // start; e.g. a loss at 10,000 ms and a reconnect at 25,000 ms logs 15 s.
        EvsLog.log("serviço conectado" + (lost >= 0
            ? " (" + (SystemClock.elapsedRealtime() - lost) / 1000 + " s depois de cair)"
            : " (processo de "
                + (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()) / 1000 + " s)"));
        ControlHub hub = ControlHub.get(this);
        // Posted to the hub's handler, so the connected state is applied on the hub's thread.
        hub.handler.post(new ConnectTask(hub, true, 0));
        CarBridge.init(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The instance check stops a stale service from clearing a newer one. onUnbind and
        // onDestroy share this teardown, and the check makes whichever runs second a no-op.
        if (instance == this) {
            EvsLog.log("serviço desconectado");
            disconnectTime = SystemClock.elapsedRealtime();
            instance = null;
            ControlHub hub = ControlHub.get(this);
            hub.handler.post(new ConnectTask(hub, false, 0));
        }
        return super.onUnbind(intent);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        try {
            // Any exception from handleKey is swallowed and false is returned, so the key counts
            // as not consumed.
            return ControlHub.get( this ).handleKey( event );
        } catch ( Throwable ignored ) {}
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        if (instance == this) {
            EvsLog.log("serviço desconectado");
            disconnectTime = SystemClock.elapsedRealtime();
            instance = null;
            ControlHub hub = ControlHub.get(this);
            hub.handler.post(new ConnectTask(hub, false, 0));
        }
        super.onDestroy();
    }
}

/*
 * Probes whether a map widget can be hosted and drawn. It picks one installed provider, binds it
 * into a host of this app, and after CHECK_MS logs whether the view got children. Every path ends
 * in end(), which frees the widget id, stops the host, clears AmapWidgetState.running under the
 * class lock and quits the worker thread. probe's return value tells run whether end is still
 * owed.
 */
package l;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import q.AmapWidgetState;

/**
 * Na thread "EvsAmapWidget". 5: a sonda do widget do mapa do Amap: liga o widget número mode do Amap
 * num host deste app, vê em 5 s se ele se desenhou, e solta tudo.
 */
public final class AmapWidgetTask implements Runnable {
    static final String TAG = "EvsAmapWidget";
    static final int HOST_ID = 7302;
    static final long CHECK_MS = 5000L;

    private final Context ctx;
    private final int mode;
    private final Handler handler;
    private final HandlerThread thread;
    private final int code;

    public AmapWidgetTask(Context ctx, int mode, Handler handler, HandlerThread thread, int code) {
        this.ctx = ctx;
        this.mode = mode;
        this.handler = handler;
        this.thread = thread;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 5: {
                // later stays false when probe throws, so the finally still releases the running
                // flag and the thread.
                boolean later = false;
                try {
                    later = probe();
                } catch (RuntimeException e) {
                    Log.w(TAG, "widget do amap: " + e);
                } finally {
                    if (!later) end(null, 0);
                }
                break;
            }
        }
    }

    /** true = a verificação ficou para depois (e ela termina a sonda). */
    private boolean probe() {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        List<AppWidgetProviderInfo> amap = new ArrayList<>();
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // Providers are matched by package prefix and kept in the manager's order, which mode
            // indexes into.
            if (info.provider.getPackageName().startsWith("com.autonavi")) amap.add(info);
        }
        if (amap.isEmpty()) {
            Log.i(TAG, "nenhum widget do amap");
            return false;
        }
        // mode is clamped into the list: with 2 providers, mode 5 picks index 1 and mode -1 picks
        // index 0.
        AppWidgetProviderInfo info = amap.get(Math.max(0, Math.min(mode, amap.size() - 1)));
        String name = info.provider.flattenToShortString() + " (" + amap.size() + " do amap)";
        AppWidgetHost host = new AppWidgetHost(ctx, HOST_ID);
        int id = host.allocateAppWidgetId();
        // When binding is refused, end runs here and true is returned, so the finally in run does
        // not call end a second time.
        if (!manager.bindAppWidgetIdIfAllowed(id, info.provider)) {
            Log.i(TAG, "widget " + name + ": sem permissão para ligar");
            end(host, id);
            return true;
        }
        host.startListening();
        AppWidgetHostView view = host.createView(ctx, id, info);
        Log.i(TAG, "widget " + name + " ligado, id " + id + ", modo " + mode);
        // The check is posted rather than slept on, and the thread is quit only by the end call
        // inside it.
        handler.postDelayed(() -> {
            Log.i(TAG, "widget " + name + " em " + CHECK_MS / 1000 + " s: " + (view.getChildCount() > 0 ? "desenhado" : "vazio"));
            end(host, id);
        }, CHECK_MS);
        return true;
    }

    private void end(AppWidgetHost host, int id) {
        if (host != null) {
            host.deleteAppWidgetId(id);
            host.stopListening();
        }
        synchronized (AmapWidgetState.class) {
            AmapWidgetState.running = false;
        }
        thread.quitSafely();
    }
}

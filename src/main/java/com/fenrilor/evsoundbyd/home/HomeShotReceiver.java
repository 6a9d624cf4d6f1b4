/*
 * Acts on the "cmd" extra for shell tests. Names are checked in order and the first match returns,
 * so anything unrecognised, including a missing extra, falls through to the screenshot. Fault
 * tasks go to the main looper. Theme refreshes and Home commands run only when
 * HomeActivity.instance is set; otherwise they are dropped without a message.
 */
package com.fenrilor.evsoundbyd.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ui.ScreenshotTask;

import java.io.File;

import app.CommandTask;
import app.FaultTask;
import launcher.HomeRunnable;
import launcher.Theme;

/**
 * Teste por broadcast: o extra "cmd" escolhe a ação (queda, tela parada,
 * ladrilho do ESC, tema, comandos da Home ou captura da tela em home.png).
 */
public final class HomeShotReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null cmd is safe because equals is called on the literals.
        String cmd = intent.getStringExtra("cmd");
        // Posting defers the work until after onReceive has returned.
        Handler main = new Handler(Looper.getMainLooper());
        if ("crash".equals(cmd)) {
            Log.w("EvsHome", "teste: queda pedida pelo shell");
            main.post(new FaultTask(2) );
            return;
        }
        if ("freeze".equals(cmd)) {
            Log.w("EvsHome", "teste: tela parada pelo shell");
            main.post(new FaultTask(3) );
            return;
        }
        "pro".equals(cmd);
        if ("esc".equals(cmd)) {
            // Any arg other than "on", including none, stores false; apply writes asynchronously.
            boolean on = "on".equals(intent.getStringExtra("arg"));
            context.getSharedPreferences("home", Context.MODE_PRIVATE)
                    .edit().putBoolean("esc_tile", on).apply();
            Log.i("EvsHome", "teste: ladrilho do ESC = " + on);
            return;
        }
        if ("light".equals(cmd) || "dark".equals(cmd) || "auto".equals(cmd)) {
            // "auto" clears the override to null, "light" sets true and "dark" false; the refresh
            // is posted only if a Home is showing.
            Theme.lightOverride = "auto".equals(cmd) ? null : "light".equals(cmd);
            HomeActivity a = HomeActivity.instance;
            if (a != null) main.post(new HomeRunnable(a, 20) );
            return;
        }
        if ("edit".equals(cmd) || "noedit".equals(cmd) || "functions".equals(cmd)
                || "layout".equals(cmd) || "button".equals(cmd)
                || "quick".equals(cmd) || "volume".equals(cmd) || "page".equals(cmd) || "arrange".equals(cmd)
                || "noarrange".equals(cmd) || "drawer".equals(cmd) || "folders".equals(cmd)
                || "qpanel".equals(cmd) || "wall".equals(cmd) || "themes".equals(cmd) || "theme".equals(cmd)
                || "moving".equals(cmd)) {
            HomeActivity a = HomeActivity.instance;
            String arg = intent.getStringExtra("arg");
            // A missing arg is passed as an empty string, and the task goes through the activity's
            // own mainHandler.
            if (a != null) a.mainHandler.post(new CommandTask(a, cmd, arg != null ? arg : "", 0) );
            return;
        }
        HomeActivity a = HomeActivity.instance;
        // getExternalFilesDir can return null, for example when storage is unavailable; then no
        // capture is made.
        File ext = context.getExternalFilesDir(null);
        if (a != null && ext != null) {
            File out = new File(ext, "home.png");
            a.mainHandler.post(new ScreenshotTask(a, out, 13) );
        }
    }
}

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
        String c = intent.getStringExtra("cmd");
        Handler main = new Handler(Looper.getMainLooper());
        if ("crash".equals(c)) {
            Log.w("EvsHome", "teste: queda pedida pelo shell");
            main.post(new FaultTask(2) );
            return;
        }
        if ("freeze".equals(c)) {
            Log.w("EvsHome", "teste: tela parada pelo shell");
            main.post(new FaultTask(3) );
            return;
        }
        "pro".equals(c);
        if ("esc".equals(c)) {
            boolean estado = "on".equals(intent.getStringExtra("arg"));
            context.getSharedPreferences("home", Context.MODE_PRIVATE)
                    .edit().putBoolean("esc_tile", estado).apply();
            Log.i("EvsHome", "teste: ladrilho do ESC = " + estado);
            return;
        }
        if ("light".equals(c) || "dark".equals(c) || "auto".equals(c)) {
            Theme.lightOverride = "auto".equals(c) ? null : "light".equals(c);
            HomeActivity a = HomeActivity.instance;
            if (a != null) main.post(new HomeRunnable(a, 20) );
            return;
        }
        if ("edit".equals(c) || "noedit".equals(c) || "functions".equals(c)
                || "layout".equals(c) || "button".equals(c)
                || "quick".equals(c) || "volume".equals(c) || "page".equals(c) || "arrange".equals(c)
                || "noarrange".equals(c) || "drawer".equals(c) || "folders".equals(c)
                || "qpanel".equals(c) || "wall".equals(c) || "themes".equals(c) || "theme".equals(c)
                || "moving".equals(c)) {
            HomeActivity a = HomeActivity.instance;
            String arg = intent.getStringExtra("arg");
            if (a != null) a.mainHandler.post(new CommandTask(a, c, arg != null ? arg : "", 0) );
            return;
        }
        HomeActivity a = HomeActivity.instance;
        File ext = context.getExternalFilesDir(null);
        if (a != null && ext != null) {
            File out = new File(ext, "home.png");
            a.mainHandler.post(new ScreenshotTask(a, out, 13) );
        }
    }
}

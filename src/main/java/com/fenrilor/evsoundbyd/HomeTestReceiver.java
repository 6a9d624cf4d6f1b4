/*
 * Sets or clears the test-mode override through TestSettings when the "cmd" extra is "on" or
 * "off", then logs the current, default and nickname values. Any other or missing cmd changes
 * nothing and only logs.
 */
package com.fenrilor.evsoundbyd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import l.TestSettings;

/** Interruptor do modo de teste, sem UI: o extra "cmd" liga (on) ou
 *  desliga (off) e o estado resultante vai para o log.
 *  <p>
 *  Exemplos:
 *    am broadcast -n com.fenrilor.evsoundbyd/.HomeTestReceiver --es cmd on
 *    am broadcast -n com.fenrilor.evsoundbyd/.HomeTestReceiver --es cmd off */
public final class HomeTestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String cmd = intent.getStringExtra("cmd");
        if ("on".equals(cmd))        TestSettings.setOverride(ctx, true);
        else if ("off".equals(cmd))  TestSettings.setOverride(ctx, false);
        // An Exception while reading the values is logged in their place, so the broadcast still
        // ends normally.
        try {
            Log.i("EvsHome", "teste " + cmd +
                ": " + TestSettings.current(ctx) +
                " padrão=" + TestSettings.defaultValue(ctx) +
                " apelido=" + TestSettings.nickname(ctx));
        } catch (Exception e) { Log.i("EvsHome", "teste " + cmd + ": " + e); }
    }
}

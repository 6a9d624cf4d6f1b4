/*
 * Hands every broadcast this receiver gets, whatever its action, straight to AppGuard.handle with
 * the same context and intent. It filters nothing itself.
 */
package com.fenrilor.evsoundbyd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import l.AppGuard;

/**
 * Repassa o broadcast recebido ao AppGuard.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppGuard.handle(context, intent);
    }
}

package com.fenrilor.evsoundbyd;

import android.service.notification.NotificationListenerService;

/** O leitor de notificações do app: o home conta por ele as notificações comuns (HomeProvider "notif"). */
public class MediaWatch extends NotificationListenerService {
    /** O leitor conectado, ou null. */
    public static volatile MediaWatch instance;

    @Override
    public void onListenerConnected() {
        instance = this;
    }

    @Override
    public void onListenerDisconnected() {
        if (instance == this) instance = null;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}

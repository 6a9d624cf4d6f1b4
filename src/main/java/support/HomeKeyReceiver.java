/*
 * Closes all of the home's panels when a system broadcast carries the reason "homekey", but only
 * in a receiver built with code 2.
 */
package support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** closeDialogsReceiver (code 2): the system closing its dialogs for the home key → the home closes its panels too. */
public class HomeKeyReceiver extends BroadcastReceiver {
    final HomeActivity activity;
    final int code;

    public HomeKeyReceiver(HomeActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra may give null, and calling equals on the literal keeps that case false.
        if (code == 2 && "homekey".equals(intent.getStringExtra("reason"))) activity.closeAllPanels();
    }
}

package support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** closeDialogsReceiver (code 2): the system closing its dialogs for the home key → the home closes its panels too. */
public class ActivityCallback extends BroadcastReceiver {
    final HomeActivity a;
    final int code;

    public ActivityCallback(HomeActivity activity, int code) {
        this.a = activity;
        this.code = code;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (code == 2 && "homekey".equals(intent.getStringExtra("reason"))) a.closeAllPanels();
    }
}

/*
 * Routes system broadcasts to the home activity by the code fixed at construction, so one receiver
 * class serves both app-list and clock changes.
 */
package launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/**
 * The home's system broadcasts, told apart by code: 0 (packagesReceiver) an app installed, removed or
 * updated → the apps again; 1 (timeReceiver) the minute, time or time zone changed → the clock.
 */
public class HomeReceiver extends BroadcastReceiver {
    final HomeActivity activity;
    final int code;

    public HomeReceiver(HomeActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (code) {
            case 0:
                Log.i("EvsHome", "apps mudaram: " + intent.getAction() + " " + intent.getDataString());
                // The cache is cleared before reloading so the reload does not start from cached
                // entries; with no loader yet, the broadcast is only logged.
                if (activity.appLoader != null) {
                    activity.appLoader.clearCache();
                    activity.appLoader.reloadApps();
                }
                break;
            case 1: activity.updateClock(); break;
        }
    }
}

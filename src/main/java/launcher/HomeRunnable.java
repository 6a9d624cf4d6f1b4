package launcher;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/**
 * The home's posted jobs, told apart by code. 3, 6, 10, 11 and 12 run on the worker (workerHandler); the
 * system keys go through the app's bridge (HomeProvider "key" / "screenoff").
 */
public class HomeRunnable implements Runnable {
    /** How often the poll (code 3) runs again while the home is resumed. */
    static final long POLL_MS = 1000L;

    final HomeActivity a;
    final int code;

    public HomeRunnable(HomeActivity activity, int code) {
        this.a = activity;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 1: a.showAppsPanel(false); break;
            case 2:
                // labels, order or folders changed: the apps sheet and the car functions sheet again
                a.appGridShown = false;
                if (a.appsPanel != null && a.appsPanel.getVisibility() == View.VISIBLE) a.rebuildAppGrid();
                if (a.carFunctionsFrame != null && a.carFunctionsFrame.getVisibility() == View.VISIBLE) a.showCarFunctions(true);
                break;
            case 3: {
                // the poll: the car's and the app's data, again every POLL_MS while resumed
                a.loadData(true);
                Handler h = a.workerHandler;
                if (h != null && a.resumed) {
                    h.removeCallbacks(this);
                    h.postDelayed(this, POLL_MS);
                }
                break;
            }
            case 4: if (a.toastText != null) a.toastText.setVisibility(View.GONE); break;
            case 6: a.expandNotifications(); break;
            case 7: a.showCarFunctions(false); break;
            case 9:
                // after a reload or a media action: the cards from what is known now
                if (a.vehicleSnapshot != null) a.updateVehicleStatus(a.vehicleSnapshot);
                a.refreshDisplay();
                a.updateClimateControls();
                a.refreshStatusCard();
                a.updateVolumeDisplay();
                break;
            case 10: bridge("screenoff", null); break;
            case 11: bridge("key", "back"); break;
            case 12: bridge("key", "recents"); break;
            case 20: a.recreateHome(); break;
        }
    }

    void bridge(String method, String arg) {
        try {
            a.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), method, arg, null);
        } catch (Throwable e) {
            Log.w("EvsHome", method + " " + arg + ": " + e);
        }
    }
}

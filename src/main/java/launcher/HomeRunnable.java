/*
 * Runs one of the home's posted jobs on whatever handler posted it, chosen by the code fixed at
 * construction; reusing one instance per code lets the poll find and cancel its own pending copy.
 * Jobs either act on the activity's views and state or call the app's content provider for system
 * keys. Unknown codes do nothing.
 */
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

    final HomeActivity activity;
    final int code;

    public HomeRunnable(HomeActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 1: activity.showAppsPanel(false); break;
            case 2:
                // labels, order or folders changed: the apps sheet and the car functions sheet again
                activity.appGridShown = false;
                if (activity.appsPanel != null && activity.appsPanel.getVisibility() == View.VISIBLE) activity.rebuildAppGrid();
                if (activity.carFunctionsFrame != null && activity.carFunctionsFrame.getVisibility() == View.VISIBLE) activity.showCarFunctions(true);
                break;
            case 3: {
                // the poll: the car's and the app's data, again every POLL_MS while resumed
                activity.loadData(true);
                Handler h = activity.workerHandler;
                if (h != null && activity.resumed) {
                    // Removing first keeps a single pending poll even if this instance was also
                    // posted elsewhere; once the home is no longer resumed or the worker handler
                    // is gone, the chain stops.
                    h.removeCallbacks(this);
                    h.postDelayed(this, POLL_MS);
                }
                break;
            }
            // A delayed hide for the toast; does nothing if the toast view was never built.
            case 4: if (activity.toastText != null) activity.toastText.setVisibility(View.GONE); break;
            case 6: activity.expandNotifications(); break;
            case 7: activity.showCarFunctions(false); break;
            case 9:
                // after a reload or a media action: the cards from what is known now
                if (activity.vehicleSnapshot != null) activity.updateVehicleStatus(activity.vehicleSnapshot);
                activity.refreshDisplay();
                activity.updateClimateControls();
                activity.refreshStatusCard();
                activity.updateVolumeDisplay();
                break;
            case 10: bridge("screenoff", null); break;
            case 11: bridge("key", "back"); break;
            case 12: bridge("key", "recents"); break;
            case 20: activity.recreateHome(); break;
        }
    }

    /**
     * Calls the provider's method by name with the optional argument; any failure, including a
     * missing provider, is logged and swallowed so the posting thread keeps running.
     */
    void bridge(String method, String arg) {
        try {
            activity.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), method, arg, null);
        } catch (Throwable e) {
            Log.w("EvsHome", method + " " + arg + ": " + e);
        }
    }
}

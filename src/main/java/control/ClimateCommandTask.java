/*
 * Runnable for the worker thread: it sends one climate command through the home's
 * ClimateController, then posts updateClimateControls to the main handler so the UI refresh runs
 * on the main thread after the send returns.
 */
package control;

import com.fenrilor.evsoundbyd.home.HomeActivity;

/** Code 3, on the worker (openClimateSetting): a climate command (ac, defrost, vent, tempL, tempR; value = step) to the car, then the climate card and tiles again. */
public class ClimateCommandTask implements Runnable {
    final HomeActivity activity;
    final String id;
    final int value;
    final int code;

    public ClimateCommandTask(HomeActivity activity, String id, int value, int code) {
        this.activity = activity;
        this.id = id;
        this.value = value;
        this.code = code;
    }

    @Override
    public void run() {
        if (code != 3 || activity.climateController == null) return;
        activity.climateController.send(id, value);
        activity.mainHandler.post(activity::updateClimateControls);
    }
}

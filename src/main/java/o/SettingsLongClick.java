/*
 * Long-click listener that launches the car settings activity with pageId as its "page" extra.
 */
package o;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import ui.CarControls;
import ui.HomeIntents;

/** Long press on a quick tile: opens the BYD settings page of that tile. */
public class SettingsLongClick implements View.OnLongClickListener {
    final CarControls controls;
    final int pageId;

    public SettingsLongClick(CarControls controls, int pageId) {
        this.controls = controls;
        this.pageId = pageId;
    }

    @Override
    public boolean onLongClick(View v) {
        try {
            // The new-task flag lets this start from a context that is not an activity.
            controls.ui.context.startActivity(HomeIntents.componentIntent("com.byd.carsettings", "com.byd.carsettings.MainActivity")
                    .putExtra("page", pageId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            Log.w("EvsHome", "ajustes da BYD " + pageId + ": " + e);
        }
        // Always reports the long press consumed, so no click follows it.
        return true;
    }
}

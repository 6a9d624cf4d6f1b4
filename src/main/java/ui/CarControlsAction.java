/*
 * A click listener that acts only when built with code 2: it starts the WAZE package's launch
 * intent in a new task, or shows a localized "not installed" toast when the package manager has no
 * launch intent for that package.
 */
package ui;

import android.content.Intent;
import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** Code 2, the Waze card's "Full screen": Waze opened as an app. */
public class CarControlsAction implements View.OnClickListener {
    final CarControls controls;
    final int code;

    public CarControlsAction(CarControls controls, int code) {
        this.controls = controls;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        if (code != 2) return;
        HomeActivity a = controls.host;
        Intent waze = a.getPackageManager().getLaunchIntentForPackage("com.waze");
        if (waze != null) a.startSafely(waze.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        else a.showToast(a.pickLocalized("Waze não está instalado", "Waze no está instalado", "Waze is not installed"));
    }
}

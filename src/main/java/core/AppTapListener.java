/*
 * Click handler for a built-in car function: with code 0 it starts the function's intent through
 * startSafely and then hides the car functions sheet; any other code ignores the tap.
 */
package core;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** Code 0: a car function (functions card or sheet) opens; the sheet closes. */
public class AppTapListener implements View.OnClickListener {
    final HomeActivity activity;
    final AppInfo app;
    final int code;

    public AppTapListener(HomeActivity activity, AppInfo app, int code) {
        this.activity = activity;
        this.app = app;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        if (code != 0) return;
        activity.startSafely(app.intent);
        activity.showCarFunctions(false);
    }
}

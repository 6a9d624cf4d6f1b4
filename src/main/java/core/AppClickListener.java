/*
 * Click handler shared by app tiles: it always hands the tile's component to launchAndRecord, and
 * with code 1 it also hides the apps panel afterwards.
 */
package core;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import launcher.AppItem;

/** A tap on an app: 0 in the apps and recent cards; 1 in the apps sheet or a folder, which then closes. */
public class AppClickListener implements View.OnClickListener {
    final HomeActivity activity;
    final AppItem app;
    final int code;

    public AppClickListener(HomeActivity activity, AppItem app, int code) {
        this.activity = activity;
        this.app = app;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        activity.launchAndRecord(app.component);
        // Any code other than 1 leaves the panels as they are.
        if (code == 1) activity.showAppsPanel(false);
    }
}

/*
 * Keeps a final reference to the HomeActivity, so panels reach it through one shared object.
 */
package launcher;

import com.fenrilor.evsoundbyd.home.HomeActivity;

/** The home as its panels (root content host, app drawer) hold it: their actions go to activity.handleAction. */
public class HomeCallbacks {
    public final HomeActivity activity;

    public HomeCallbacks(HomeActivity activity) {
        this.activity = activity;
    }
}

package launcher;

import com.fenrilor.evsoundbyd.home.HomeActivity;

/** The home as its panels (root content host, app drawer) hold it: their actions go to activity.handleAction. */
public class HomeWatcher {
    public final HomeActivity activity;

    public HomeWatcher(HomeActivity activity) {
        this.activity = activity;
    }
}

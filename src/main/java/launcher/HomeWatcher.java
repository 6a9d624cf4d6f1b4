package launcher;

import com.fenrilor.evsoundbyd.home.HomeActivity;

/** The home's side for its panels (root content host, app drawer): their actions go to the home's dispatcher. */
public class HomeWatcher {
    public final HomeActivity activity;

    public HomeWatcher(HomeActivity activity) {
        this.activity = activity;
    }

    /** An action key as handleAction takes it ("quickPanel", "allApps", "app:" + component, …). */
    public void handle(String action, int user) {
        activity.handleAction(action, user);
    }
}

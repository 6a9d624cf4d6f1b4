/*
 * Reads the recent list on the worker, then posts a rebuild of the given row to the main thread.
 * The container is captured when the task is created, and the posted step compares it with the
 * activity's current recentsContainer. If the card was rebuilt in between, the result is dropped.
 */
package util;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.ViewGroup;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import core.AppClickListener;
import java.util.ArrayList;
import java.util.HashMap;
import launcher.AppItem;

/**
 * Code 8, on the worker: the "Recent" card's apps, the packages launchAndRecord keeps (most recent
 * first) that are installed (the copy of appIndexMap, by package); then shown in the card's row on
 * the main thread, if that row is still the card's.
 */
public class RecentAppsTask implements Runnable {
    final HomeActivity activity;
    final HashMap<String, AppItem> apps;
    final ViewGroup container;
    final int code;

    public RecentAppsTask(HomeActivity activity, HashMap<String, AppItem> apps, ViewGroup container, int code) {
        this.activity = activity;
        this.apps = apps;
        this.container = container;
        this.code = code;
    }

    @Override
    public void run() {
        if (code != 8) return;
        ArrayList<AppItem> recent = new ArrayList<>();
        // The preference is a comma-separated list of package names in stored order; entries are
        // trimmed, and those not in apps are skipped.
        for (String pkg : activity.getSharedPreferences("home", Context.MODE_PRIVATE).getString("recent", "").split(",")) {
            AppItem app = apps.get(pkg.trim());
            if (app != null) recent.add(app);
        }
        activity.mainHandler.post(() -> {
            if (activity.recentsContainer != container) return;
            container.removeAllViews();
            for (AppItem app : recent)
                container.addView(activity.createAppIcon(app.icon, app.label, 50, new AppClickListener(activity, app, 0)),
                        new ViewGroup.LayoutParams(activity.ui.dp(88f), WRAP_CONTENT));
        });
    }
}

package util;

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
public class HomeGuardTask implements Runnable {
    final HomeActivity a;
    final HashMap apps;
    final ViewGroup container;
    final int code;

    public HomeGuardTask(HomeActivity activity, HashMap apps, ViewGroup container, int code) {
        this.a = activity;
        this.apps = apps;
        this.container = container;
        this.code = code;
    }

    @Override
    public void run() {
        if (code != 8) return;
        ArrayList<AppItem> recent = new ArrayList<>();
        for (String pkg : a.getSharedPreferences("home", 0).getString("recent", "").split(",")) {
            AppItem app = (AppItem) apps.get(pkg.trim());
            if (app != null) recent.add(app);
        }
        a.mainHandler.post(() -> {
            if (a.recentsContainer != container) return;
            container.removeAllViews();
            for (AppItem app : recent)
                container.addView(a.createAppIcon(app.icon, app.label, 50, new AppClickListener(a, app, 0)),
                        new ViewGroup.LayoutParams(a.layoutHelper.dp(88f), -2));
        });
    }
}

/*
 * Scans the package manager for launcher activities on the home's executor, reuses icons cached by
 * flattened component name, and builds a label-sorted list of AppItem. The list is posted to the
 * main handler, where recentApps, appIndexMap, the recent grid and the apps sheet are refreshed.
 * clearCache makes the next scan load every icon again.
 */
package core;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.ArrayList;
import java.util.HashMap;
import launcher.AppItem;
import util.RecentAppsTask;

/**
 * Loads the installed launchable apps from the package manager on the home's executor (icons kept
 * by component until clearCache), then hands them to the home on the main thread: recentApps,
 * appIndexMap (by package), the app tiles on screen and the apps sheet (now if shown, else when it opens).
 */
public class AppLoader {
    final HomeActivity host;
    /**
     * Shared by the executor's load and by clearCache, so every access holds its lock; keyed by
     * ComponentName.flattenToString().
     */
    final HashMap<String, Drawable> icons = new HashMap<>();

    public AppLoader(HomeActivity host) {
        this.host = host;
    }

    public void clearCache() {
        synchronized (icons) {
            icons.clear();
        }
    }

    public void reloadApps() {
        host.executor.execute(this::load);
    }

    void load() {
        PackageManager pm = host.getPackageManager();
        ArrayList<AppItem> apps = new ArrayList<>();
        for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ActivityInfo ai = ri.activityInfo;
            if (ai == null) continue;
            ComponentName cn = new ComponentName(ai.packageName, ai.name);
            Drawable icon;
            synchronized (icons) {
                icon = icons.get(cn.flattenToString());
            }
            if (icon == null) {
                try {
                    // A failure here leaves icon null: the tile gets no icon and nothing is
                    // cached, so the next load tries again.
                    icon = ri.loadIcon(pm);
                } catch (Throwable ignored) {
                }
                synchronized (icons) {
                    if (icon != null) icons.put(cn.flattenToString(), icon);
                }
            }
            apps.add(new AppItem(cn, String.valueOf(ri.loadLabel(pm)), icon));
        }
        apps.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
        Log.i("EvsHome", "apps instalados: " + apps.size());
        host.mainHandler.post(() -> {
            host.recentApps = apps;
            host.appIndexMap.clear();
            // For a package with several launcher activities, putIfAbsent keeps the one whose
            // label sorts first.
            for (AppItem a : apps) host.appIndexMap.putIfAbsent(a.component.getPackageName(), a);
            if (host.workerHandler != null && host.recentsContainer != null)
                host.workerHandler.post(new RecentAppsTask(host, new HashMap(host.appIndexMap), host.recentsContainer, 8));
            host.rebuildRecentGrid();
            // Marks the sheet stale so it is rebuilt when it next opens.
            host.appGridShown = false;
            if (host.appsPanel != null && host.appsPanel.getVisibility() == View.VISIBLE) host.rebuildAppGrid();
        });
    }
}

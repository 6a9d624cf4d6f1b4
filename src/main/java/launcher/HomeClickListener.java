/*
 * One click listener class for many home-screen buttons; each instance is fixed to a code, and the
 * switch maps that code to an activity call. Some codes share a case, and a code without a case,
 * such as 27, does nothing. Several cases fall back to the map when no app can handle their
 * intent.
 */
package launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import com.fenrilor.evsoundbyd.MediaWatch;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import ui.HomeIntents;
import ui.LayoutConfig;

/** The home's buttons, told apart by code (see each case). */
public class HomeClickListener implements View.OnClickListener {
    // apps grid sizes the chip steps through: columns in landscape, columns in portrait
    static final int[][] GRIDS = {{8, 4}, {10, 5}, {6, 3}};

    final HomeActivity activity;
    final int code;

    public HomeClickListener(HomeActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        switch (code) {
            case 0: {
                // "Back to BYD": this app stops being a home, so the BYD launcher is the home again
                // until EvSound's home is turned back on in EvSound's settings.
                Log.i("EvsHome", "tela inicial volta para a da BYD");
                // Order: the dialog is hidden, the home component is disabled without killing the
                // process, then the stock launcher opens before this activity finishes.
                activity.showBackToBydDialog(false);
                activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, HomeActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                activity.openStockLauncher();
                activity.finish();
                break;
            }
            case 1: {
                // "Grid C×R" chip: the next grid size
                LayoutConfig g = activity.layoutConfig;
                // The current size is looked up in GRIDS and the next entry taken, wrapping
                // around: 10×5 moves to 6×3, and 6×3 back to 8×4; a size not in the table moves to
                // 8×4.
                int next = 0;
                for (int i = 0; i < GRIDS.length; i++)
                    if (GRIDS[i][0] == g.landscapeCount && GRIDS[i][1] == g.portraitCount) next = (i + 1) % GRIDS.length;
                g.landscapeCount = GRIDS[next][0];
                g.portraitCount = GRIDS[next][1];
                g.save(activity);
                activity.rebuildAppGrid();
                break;
            }
            case 2: activity.openStockLauncher(); break;
            case 3: activity.startSafely(HomeIntents.guardIntent(activity)); break;
            case 4:
                // the banner: charging → the car's energy screen; a trip suggestion → the map
                activity.launchAppById("chg".equals(activity.lastBannerState) ? "energy" : "map");
                break;
            case 5: case 20: activity.openMedia(); break;
            case 6: activity.expandNotifications(); break;
            case 7: activity.showCarFunctions(true); break;
            case 8: case 19: activity.showAppsPanel(true); break;
            case 9: activity.setPopupVisible(true, false); break;
            case 10: activity.showHomeEditor(true); break;
            case 11: activity.finish(); break;
            case 12: activity.showBackToBydDialog(true); break;
            case 13: activity.setArrangeMode(true); break;
            case 14: case 15:
                // Both codes close the open folder: the id is cleared, then the overlay is
                // removed.
                activity.openFolderId = null;
                activity.removeOverlay();
                break;
            case 16: {
                // "Search destination": a place search in the map app, else the map
                Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (search.resolveActivity(activity.getPackageManager()) != null) activity.startSafely(search);
                else activity.launchAppById("map");
                break;
            }
            case 17: activity.launchAppById("map"); break;
            case 18: {
                // the route bar: the app that is navigating, else the map
                Intent nav = activity.navPackage.isEmpty() ? null : activity.getPackageManager().getLaunchIntentForPackage(activity.navPackage);
                if (nav != null) activity.startSafely(nav.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else activity.launchAppById("map");
                break;
            }
            case 21: activity.onAction("prev"); break;
            case 22: activity.onAction("toggle"); break;
            case 23: activity.onAction("next"); break;
            // The check is on MediaWatch.instance; while it is null, the notification access
            // settings open instead of the player.
            case 24:
                // the music card's message: without the notification reader there is no player to show
                if (MediaWatch.instance == null)
                    activity.startSafely(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else activity.openMedia();
                break;
            case 25: activity.launchAppById("phone"); break;
            case 26: activity.launchAppById("energy"); break;
            case 28: case 29: activity.showBackToBydDialog(false); break;
        }
    }
}

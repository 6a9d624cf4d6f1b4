package launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import com.fenrilor.evsoundbyd.MediaWatch;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import ui.HomeGuardState;
import ui.LayoutConfig;

/** The home's buttons, told apart by code (see each case). */
public class HomeClickListener implements View.OnClickListener {
    // apps grid sizes the chip steps through: columns in landscape, columns in portrait
    static final int[][] GRIDS = {{8, 4}, {10, 5}, {6, 3}};

    final HomeActivity a;
    final int code;

    public HomeClickListener(HomeActivity activity, int code) {
        this.a = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        switch (code) {
            case 0: {
                // "Back to BYD": this app stops being a home, so the BYD launcher is the home again
                // until EvSound's home is turned back on in EvSound's settings.
                Log.i("EvsHome", "tela inicial volta para a da BYD");
                a.showBackToBydDialog(false);
                a.getPackageManager().setComponentEnabledSetting(new ComponentName(a, HomeActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                a.openStockLauncher();
                a.finish();
                break;
            }
            case 1: {
                // "Grid C×R" chip: the next grid size
                LayoutConfig g = a.layoutConfig;
                int next = 0;
                for (int i = 0; i < GRIDS.length; i++)
                    if (GRIDS[i][0] == g.landscapeCount && GRIDS[i][1] == g.portraitCount) next = (i + 1) % GRIDS.length;
                g.landscapeCount = GRIDS[next][0];
                g.portraitCount = GRIDS[next][1];
                g.save(a);
                a.rebuildAppGrid();
                break;
            }
            case 2: a.openStockLauncher(); break;
            case 3: a.startSafely(HomeGuardState.guardIntent(a)); break;
            case 4:
                // the banner: charging → the car's energy screen; a trip suggestion → the map
                a.launchAppById("chg".equals(a.lastBannerState) ? "energy" : "map");
                break;
            case 5: case 20: a.openMedia(); break;
            case 6: a.expandNotifications(); break;
            case 7: a.showCarFunctions(true); break;
            case 8: case 19: a.showAppsPanel(true); break;
            case 9: a.setPopupVisible(true, false); break;
            case 10: a.showHomeEditor(true); break;
            case 11: a.finish(); break;
            case 12: a.showBackToBydDialog(true); break;
            case 13: a.setArrangeMode(true); break;
            case 14: case 15:
                a.currentFolderName = null;
                a.removeOverlay();
                break;
            case 16: {
                // "Search destination": a place search in the map app, else the map
                Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (search.resolveActivity(a.getPackageManager()) != null) a.startSafely(search);
                else a.launchAppById("map");
                break;
            }
            case 17: a.launchAppById("map"); break;
            case 18: {
                // the route bar: the app that is navigating, else the map
                Intent nav = a.navPackage.isEmpty() ? null : a.getPackageManager().getLaunchIntentForPackage(a.navPackage);
                if (nav != null) a.startSafely(nav.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else a.launchAppById("map");
                break;
            }
            case 21: a.onAction("prev"); break;
            case 22: a.onAction("toggle"); break;
            case 23: a.onAction("next"); break;
            case 24:
                // the music card's message: without the notification reader there is no player to show
                if (MediaWatch.instance == null)
                    a.startSafely(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else a.openMedia();
                break;
            case 25: a.launchAppById("phone"); break;
            case 26: a.launchAppById("energy"); break;
            case 28: case 29: a.showBackToBydDialog(false); break;
        }
    }
}

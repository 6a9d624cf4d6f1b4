package app;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import data.FolderStore;
import org.json.JSONObject;
import ui.ThemeChoice;

/**
 * 0: a HomeShotReceiver test command (cmd, arg) on the home's main thread; 1: postToast (icon, text),
 * run on the worker: "vol" first hands the EvSound volume to the app (HomeProvider act vol).
 */
public class CommandTask implements Runnable {
    final HomeActivity a;
    final String cmd, arg;
    final int code;

    public CommandTask(HomeActivity activity, String cmd, String arg, int code) {
        this.a = activity;
        this.cmd = cmd;
        this.arg = arg;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 1) {
            String text = arg;
            if ("vol".equals(cmd)) {
                Bundle v = new Bundle();
                v.putString("v", arg);
                try {
                    a.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), "act", "vol", v);
                } catch (Throwable e) {
                    Log.w("EvsHome", "volume: " + e);
                }
                text = a.pickLocalized("Som do motor: ", "Sonido del motor: ", "Engine sound: ") + arg + "%";
            }
            String shown = text;
            a.mainHandler.post(() -> a.showToast(shown));
            return;
        }
        Log.i("EvsHome", "teste: " + cmd + " " + arg);
        switch (cmd) {
            case "edit": a.showAppsPanel(true); break;
            case "noedit": a.showAppsPanel(false); break;
            case "functions": a.showCarFunctions(true); break;
            case "layout": a.showHomeEditor(true); break;
            case "button": a.showBackToBydDialog(true); break;
            case "quick": a.handleAction(arg, 0); break;
            case "volume": a.adjustVolume(number(1), false); break;
            case "page": a.setPage(number(0)); break;
            case "arrange": a.setArrangeMode(true); break;
            case "noarrange": a.setArrangeMode(false); break;
            case "drawer": if (a.appDrawer != null) a.appDrawer.show(); break;
            case "folders": {
                // the apps sheet with a folder open (arg = its id; the first one without)
                FolderStore store = a.folderStore;
                if (store != null && !store.folders.isEmpty())
                    a.currentFolderName = arg.isEmpty() ? store.folders.get(0).id : arg;
                a.appGridShown = false;
                a.showAppsPanel(true);
                break;
            }
            case "qpanel": a.showQuickPanel(); break;
            case "wall": a.openImagePicker(); break;
            case "themes": a.setPopupVisible(true, false); break;
            case "theme": {
                // arg = theme id; the tone stays as chosen
                String tone = "auto";
                try {
                    tone = new JSONObject(a.getSharedPreferences("home", 0).getString("theme", "{}")).optString("tone", tone);
                } catch (Exception ignored) {
                }
                a.saveTheme(new ThemeChoice(arg, tone));
                break;
            }
            case "moving":
                // on (default), off, or auto (back to what the car says)
                a.movingOverride = "auto".equals(arg) ? null : !"off".equals(arg);
                a.updateDrivingState();
                break;
        }
    }

    int number(int fallback) {
        try {
            return Integer.parseInt(arg.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}

/*
 * Runs one command for HomeActivity, chosen by code. Code 1 shows arg as a toast, and for cmd
 * "vol" it first passes arg to a content provider's "act" method under key "v" and words the toast
 * as an engine sound percentage. Any other code logs the command and dispatches cmd to a
 * HomeActivity method, reading arg as an action, volume step, page, folder id, theme id or moving
 * mode. Only the toast is posted to mainHandler; the other branch calls HomeActivity directly on
 * whatever thread runs the task.
 */
package app;

import android.content.Context;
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
    final HomeActivity activity;
    final String cmd, arg;
    final int code;

    public CommandTask(HomeActivity activity, String cmd, String arg, int code) {
        this.activity = activity;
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
                // A failing provider call is only logged, so the toast is still shown.
                try {
                    activity.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), "act", "vol", v);
                } catch (Throwable e) {
                    Log.w("EvsHome", "volume: " + e);
                }
                text = activity.pickLocalized("Som do motor: ", "Sonido del motor: ", "Engine sound: ") + arg + "%";
            }
            // Copied into a final local because the lambda cannot capture text, which may have
            // been reassigned.
            String shown = text;
            activity.mainHandler.post(() -> activity.showToast(shown));
            return;
        }
        Log.i("EvsHome", "teste: " + cmd + " " + arg);
        switch (cmd) {
            case "edit": activity.showAppsPanel(true); break;
            case "noedit": activity.showAppsPanel(false); break;
            case "functions": activity.showCarFunctions(true); break;
            case "layout": activity.showHomeEditor(true); break;
            case "button": activity.showBackToBydDialog(true); break;
            case "quick": activity.handleAction(arg, 0); break;
            // An arg that is not a number falls back to 1 for volume and to 0 for page.
            case "volume": activity.adjustVolume(number(1), false); break;
            case "page": activity.setPage(number(0)); break;
            case "arrange": activity.setArrangeMode(true); break;
            case "noarrange": activity.setArrangeMode(false); break;
            case "drawer": if (activity.appDrawer != null) activity.appDrawer.show(); break;
            case "folders": {
                // the apps sheet with a folder open (arg = its id; the first one without)
                FolderStore store = activity.folderStore;
                // With no folders the open folder id is left as it was, but the grid flag is still
                // cleared and the panel still opens.
                if (store != null && !store.folders.isEmpty())
                    activity.openFolderId = arg.isEmpty() ? store.folders.get(0).id : arg;
                activity.appGridShown = false;
                activity.showAppsPanel(true);
                break;
            }
            case "qpanel": activity.showQuickPanel(); break;
            case "wall": activity.openImagePicker(); break;
            case "themes": activity.setPopupVisible(true, false); break;
            case "theme": {
                // arg = theme id; the tone stays as chosen
                String tone = "auto";
                try {
                    // Keeps the tone from the stored theme JSON. A missing key or malformed JSON
                    // leaves "auto".
                    tone = new JSONObject(activity.getSharedPreferences("home", Context.MODE_PRIVATE).getString("theme", "{}")).optString("tone", tone);
                } catch (Exception ignored) {
                }
                activity.saveTheme(new ThemeChoice(arg, tone));
                break;
            }
            case "moving":
                // on (default), off, or auto (back to what the car says)
                activity.movingOverride = "auto".equals(arg) ? null : !"off".equals(arg);
                activity.updateDrivingState();
                break;
        }
    }

    /**
     * Parses the trimmed arg. Anything unparsable, such as "" or "x", returns fallback; so does a
     * null arg, since its NullPointerException is a RuntimeException and is caught.
     */
    int number(int fallback) {
        try {
            return Integer.parseInt(arg.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}

/*
 * A click handler whose code picks the action. The climate and app-launch codes go straight to
 * HomeActivity; the rest send a command to the content provider through act and then force a
 * refresh. The current car, skin and light come from the activity's last detailsJson, so step can
 * work out the next value locally.
 */
package ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import app.DashboardPanel;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import launcher.HomeRunnable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The vehicle cards' buttons (DashboardPanel): climate 0 A/C, 9 demist, 10 ventilation, 11 seats; the shortcuts
 * through the app's bridge ("act"): 12 engine sound on/off, car 14 next / 15 previous / 1 the app, panel skin
 * 2 next / 3 previous / 4 the original panel, 5 the panel's light (auto, light, dark), 6 map on the panel, 7 ADAS mode, 13 pause/resume.
 */
public class VehicleCardsAction implements View.OnClickListener {
    final DashboardPanel cards;
    final int code;

    public VehicleCardsAction(DashboardPanel cards, int code) {
        this.cards = cards;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        HomeActivity a = (HomeActivity) cards.ui.context;
        // Until details exist, an empty object stands in: its lists are missing, so step returns
        // the current value unchanged, here the empty string.
        JSONObject state = a.detailsJson != null ? a.detailsJson : new JSONObject();
        switch (code) {
            // These cases return, so they skip the refresh below.
            case 0: a.handleAction("ac", 0); return;
            case 9: a.handleAction("defrost", 0); return;
            case 10: a.handleAction("vent", 0); return;
            case 11: a.handleAction("seat", 0); return;
            case 1: a.startSafely(HomeIntents.guardIntent(a)); return;
            case 12: act(a, "engine", ""); break;
            case 14: act(a, "car", step(state.optJSONArray("cars"), state.optString("car"), 1)); break;
            case 15: act(a, "car", step(state.optJSONArray("cars"), state.optString("car"), -1)); break;
            case 2: act(a, "skin", step(state.optJSONArray("skins"), state.optString("skin"), 1)); break;
            case 3: act(a, "skin", step(state.optJSONArray("skins"), state.optString("skin"), -1)); break;
            case 4: act(a, "skin", "__orig"); break;
            // The light cycles 0 → 1 → 2 → 0; a missing value counts as 0 and sends "1".
            case 5: act(a, "light", String.valueOf((state.optInt("light") + 1) % 3)); break; // auto, light, dark
            case 6: act(a, "map", ""); break;
            case 7: act(a, "adas", ""); break;
            case 13: act(a, "pause", ""); break;
        }
        // the state again soon, so the tile shows what changed
        a.lastPollTime = -1L;
        a.workerHandler.post(a.updateRunnable);
        // HomeRunnable code 9 follows on the main thread after 350 ms. A code not in the switch
        // sends nothing but still reaches this refresh.
        a.mainHandler.postDelayed(new HomeRunnable(a, 9), 350L);
    }

    /** The id next to current (delta ±1, wrapping) in a list of [id, name] pairs. */
    static String step(JSONArray list, String current, int delta) {
        // A null or empty list returns current unchanged.
        int n = list == null ? 0 : list.length();
        if (n == 0) return current;
        int at = 0;
        // The last matching entry wins; when current isn't found, at stays 0 and the step counts
        // from the first entry.
        for (int i = 0; i < n; i++) if (current.equals(list.optJSONArray(i).optString(0))) at = i;
        // The double modulo keeps the index in range for -1: at 0, delta -1 and n 3 give ((-1 % 3)
        // + 3) % 3 = 2, the last entry.
        return list.optJSONArray(((at + delta) % n + n) % n).optString(0);
    }

    static void act(HomeActivity a, String what, String value) {
        Bundle b = new Bundle();
        b.putString("v", value);
        try {
            // The provider receives the method "act", the command name as arg and the value under
            // "v". Any throwable, such as the one for an unknown authority, is only logged, so the
            // click never crashes the home.
            a.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), "act", what, b);
        } catch (Throwable e) {
            Log.w("EvsHome", what + ": " + e);
        }
    }
}

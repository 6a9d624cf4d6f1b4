/*
 * Click handler for the Now card's buttons, each created with the card and a fixed code. It
 * reaches the home through the card's context and either opens another screen, sends the pending
 * suggestion to the app's content provider, or drops it; codes not listed do nothing.
 */
package core;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import org.json.JSONObject;
import ui.HomeIntents;

/**
 * The Now card's buttons (NowCard.setActions): 0 charging, 6 plugged in and 7 low battery → the car's Energy
 * screen; 1 trip ended → the logbook (its page on the home, else the app); 4 Go → the suggested place through the
 * app's bridge ("go"); 5 Not now → the suggestion dropped.
 */
public class CardAction implements View.OnClickListener {
    final NowCard model;
    final int code;

    public CardAction(NowCard model, int code) {
        this.model = model;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // The card's context must be the HomeActivity, or this cast throws.
        HomeActivity a = (HomeActivity) model.ui.context;
        switch (code) {
            case 0: case 6: case 7: a.launchAppById("energy"); break;
            case 1: {
                // indexOf gives -1 when no home page holds the logbook, and the intent from
                // HomeIntents opens instead.
                int page = a.settings.indexOf("logbook");
                if (page >= 0) a.setPage(page);
                else a.startSafely(HomeIntents.guardIntent(a));
                break;
            }
            case 4: {
                JSONObject s = a.pendingJson;
                if (s != null) {
                    Bundle b = new Bundle();
                    // optDouble yields NaN when the suggestion has no coordinate.
                    b.putDouble("lat", s.optDouble("lat"));
                    b.putDouble("lon", s.optDouble("lon"));
                    b.putString("name", s.optString("name", ""));
                    b.putString("sub", s.optString("sub", ""));
                    try {
                        // Failures of the provider call are only logged; the suggestion is cleared
                        // below either way.
                        a.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), "go", null, b);
                    } catch (Throwable e) {
                        Log.w("EvsHome", "ir: " + e);
                    }
                }
                a.pendingJson = null;
                a.refreshStatusCard();
                break;
            }
            case 5: a.pendingJson = null; a.refreshStatusCard(); break;
        }
    }
}

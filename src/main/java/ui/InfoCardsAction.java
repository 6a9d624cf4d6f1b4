/*
 * Click handler for the info cards. Code 0 starts this app's own main screen through the
 * activity's startSafely. Code 1 passes the click to a HomeClickListener with code 16. Other codes
 * do nothing.
 */
package ui;

import android.view.View;
import app.InfoCards;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import launcher.HomeClickListener;

/** The info cards (InfoCards): 0 the logbook card → the app's logbook; 1 the route card's "Search destination". */
public class InfoCardsAction implements View.OnClickListener {
    final InfoCards card;
    final int code;

    public InfoCardsAction(InfoCards card, int code) {
        this.card = card;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        HomeActivity a = (HomeActivity) card.ui.context;
        if (code == 0) a.startSafely(HomeIntents.guardIntent(a));
        else if (code == 1) new HomeClickListener(a, 16).onClick(v);
    }
}

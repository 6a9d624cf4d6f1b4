/*
 * A pager callback that acts only for code 3: it stores the new page index on the activity, then
 * refreshes the mode state and then the status card.
 */
package util;

import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.function.IntConsumer;

/** Code 3, the pager's page listener: the page shown now, and what depends on its cards. */
public class PageChangeListener implements IntConsumer {
    final HomeActivity activity;
    final int code;

    public PageChangeListener(HomeActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void accept(int page) {
        if (code != 3) return;
        activity.pageIndex = page;
        activity.refreshModeState();
        activity.refreshStatusCard();
    }
}

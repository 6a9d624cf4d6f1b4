/*
 * Rebuilds the recent grid on every layout pass, but rebuilds the app grid only when the root's
 * height has changed and the apps panel is visible.
 */
package ui;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** Layout of the home's root: refits the apps card to its width, and the open apps sheet to a new height. */
public class RootLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
    final HomeActivity activity;
    /**
     * The last height seen; it starts at -1 so the first layout always counts as a change.
     */
    int height = -1;

    public RootLayoutListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        if (activity.rootFrame == null) return;
        activity.rebuildRecentGrid();
        int h = activity.rootFrame.getHeight();
        if (h == height) return;
        height = h;
        if (activity.appsPanel != null && activity.appsPanel.getVisibility() == View.VISIBLE) activity.rebuildAppGrid();
    }
}

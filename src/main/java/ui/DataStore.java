/*
 * Holds the UI kit and the hidden data layer together; the host context passed in is not kept.
 */
package ui;

import android.content.Context;
import android.widget.FrameLayout;
import launcher.UiKit;

/** The home's data layer (HomeActivity.dataLayer, an overlay kept hidden) and the kit it is built with; nothing is shown in it. */
public class DataStore {
    public final UiKit ui;
    public final FrameLayout layer;

    public DataStore(UiKit ui, Context host, FrameLayout layer) {
        this.ui = ui;
        this.layer = layer;
    }
}

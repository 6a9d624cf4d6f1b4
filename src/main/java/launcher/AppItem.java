/*
 * Holds one launchable app's component, label and icon in public mutable fields, so every holder
 * of an instance sees the same values.
 */
package launcher;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/** An installed launchable app (an activity of the launcher category), loaded by core.AppLoader. */
public class AppItem {
    public ComponentName component;
    public String label;
    public Drawable icon;

    public AppItem(ComponentName component, String label, Drawable icon) {
        this.component = component;
        this.label = label;
        this.icon = icon;
    }
}

/*
 * Holder of one built-in car function; the constructor keeps the passed label as defaultLabel and
 * asks AppLabels for the label to display, so both stay available.
 */
package core;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import apps.AppLabels;

/** A built-in car function (settings, energy, cameras, …): its key, label (custom one if renamed) and intent. */
public class AppInfo {
    public String id, label, defaultLabel;
    public Intent intent;
    public Drawable icon;

    public AppInfo(String id, String label, Intent intent) {
        this.id = id;
        defaultLabel = label;
        this.label = AppLabels.labelFor(id, label);
        this.intent = intent;
    }
}

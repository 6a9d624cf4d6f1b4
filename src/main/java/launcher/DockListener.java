/*
 * Callbacks for tile taps: by component for an app, by id for a car function.
 */
package launcher;

import android.content.ComponentName;

/** An app tile or a car-function tile tapped. */
public interface DockListener {
    void launchAndRecord(ComponentName component);

    void launchAppById(String id);
}

/*
 * Callbacks to show one folder, given the apps map, and to remove the overlay.
 */
package launcher;

import java.util.HashMap;

/** A folder of the apps sheet opened or closed. */
public interface FolderListener {
    void showFolder(FolderEntry entry, HashMap appsByKey);

    void removeOverlay();
}

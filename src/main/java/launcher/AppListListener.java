/*
 * Callbacks to rebuild the recent-apps grid and the full app grid.
 */
package launcher;

/** The installed apps were (re)loaded (core.AppLoader): the lists that show them again. */
public interface AppListListener {
    void rebuildRecentGrid();

    void rebuildAppGrid();
}

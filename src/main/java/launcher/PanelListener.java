/*
 * Callbacks that open, switch or close the home's overlay panels.
 */
package launcher;

/** The panels over the home: all closed, the quick panel, a page. */
public interface PanelListener {
    void closeAllPanels();

    void showQuickPanel();

    void setPage(int page);
}

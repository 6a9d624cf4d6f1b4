package launcher;

/** The panels over the home: all closed, refreshed after arrange mode, the quick panel, a page. */
public interface PanelListener {
    void closeAllPanels();

    void refreshPanels();

    void showQuickPanel();

    void setPage(int page);
}

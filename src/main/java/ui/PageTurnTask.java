/*
 * Moves the host one page left or right, and does nothing when that would fall outside the
 * configured pages, such as turning left on page 0.
 */
package ui;

import com.fenrilor.evsoundbyd.home.HomeActivity;

/** A card held at a page edge in arrange mode: turns to the page on that side. */
public class PageTurnTask implements Runnable {
    final LayoutEditor editor;
    final boolean left;

    public PageTurnTask(LayoutEditor editor, boolean left) {
        this.editor = editor;
        this.left = left;
    }

    @Override
    public void run() {
        HomeActivity a = editor.host;
        int page = a.pageIndex + (left ? -1 : 1);
        if (page >= 0 && page < a.settings.pages.size()) a.setPage(page);
    }
}

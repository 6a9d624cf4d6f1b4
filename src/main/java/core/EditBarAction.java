/*
 * Click handler for the arrange-mode bar, created with a LayoutEditor and a fixed code. Page
 * changes edit the home's live settings, save them, set pageIndex and recreate the home so the
 * pages are built again.
 */
package core;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.ArrayList;
import launcher.HomeConfig;
import ui.LayoutEditor;

/** Arrange mode's bar: 0 Wallpaper (the image picker), 1 Remove page, 2 add a Page, 3 Done. */
public class EditBarAction implements View.OnClickListener {
    final LayoutEditor editor;
    final int code;

    public EditBarAction(LayoutEditor editor, int code) {
        this.editor = editor;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        HomeActivity a = editor.host;
        HomeConfig s = a.settings;
        ArrayList<HomePage> pages = s.pages;
        switch (code) {
            case 0:
                if (!a.openImagePicker())
                    a.showToast(a.pickLocalized("Nenhum app para escolher imagens", "Ninguna app para elegir imágenes", "No app to pick pictures"));
                break;
            case 1: {
                // pageIndex is clamped into the list first.
                int page = Math.max(0, Math.min(pages.size() - 1, a.pageIndex));
                // The only page, or a page that is not removable, stays.
                if (pages.size() < 2 || !s.page(page).isRemovable()) return;
                pages.remove(page);
                s.save(a);
                // After a removal the page before it is shown, or the first page.
                a.pageIndex = Math.max(0, page - 1);
                a.recreateHome();
                break;
            }
            case 2:
                // At most five pages.
                if (pages.size() >= 5) return;
                pages.add(new HomePage());
                s.save(a);
                a.pageIndex = pages.size() - 1;
                a.recreateHome();
                break;
            case 3: a.setArrangeMode(false); break;
        }
    }
}

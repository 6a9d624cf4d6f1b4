/*
 * Handles clicks on the home editor's header buttons; each listener carries a code that picks its
 * job, and reaches the activity through the editor's host. Every code except 10 closes the editor
 * first, and 10 leaves the closing to the editor's done. Any other code does nothing.
 */
package core;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** The home editor's header: 0 Default (the default layout), 8 Theme (the popup; closing it comes back here), 9 Cancel, 10 Done. */
public class HomeEditorAction implements View.OnClickListener {
    final HomeEditor editor;
    final int code;

    public HomeEditorAction(HomeEditor editor, int code) {
        this.editor = editor;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        HomeActivity a = editor.host;
        switch (code) {
            case 0:
                a.showHomeEditor(false);
                a.refreshHome();
                break;
            case 8:
                a.showHomeEditor(false);
                a.setPopupVisible(true, true);
                break;
            case 9: a.showHomeEditor(false); break;
            case 10: editor.done(); break;
        }
    }
}

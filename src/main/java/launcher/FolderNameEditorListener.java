/*
 * Commits a folder's new name when the keyboard's Done action fires. rename is shared with the
 * focus listener, so pressing Done and leaving the field run the same steps.
 */
package launcher;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** Folder name field: Done on the keyboard renames the folder. */
public class FolderNameEditorListener implements TextView.OnEditorActionListener {
    final HomeActivity activity;
    final Folder folder;

    public FolderNameEditorListener(HomeActivity activity, Folder folder) {
        this.activity = activity;
        this.folder = folder;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions return false, so the default handling still runs for them.
        if (actionId != EditorInfo.IME_ACTION_DONE) return false;
        rename(activity, folder, v);
        return true;
    }

    /** Saves a changed name and rebuilds the tiles; hides the keyboard. */
    static void rename(HomeActivity a, Folder folder, TextView field) {
        // The trimmed text is compared with the stored name; an unchanged name only hides the
        // keyboard, with no save and no rebuild.
        String name = field.getText().toString().trim();
        InputMethodManager imm = (InputMethodManager) a.getSystemService("input_method");
        if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        if (name.equals(folder.name)) return;
        folder.name = name;
        a.folderStore.save(a);
        a.mainHandler.post(new HomeRunnable(a, 2));
    }
}

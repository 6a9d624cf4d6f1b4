/*
 * Renames the folder through FolderNameEditorListener.rename when the name field loses focus. It
 * reads the text from the field passed in, not from the event's view.
 */
package launcher;

import android.view.View;
import android.widget.EditText;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** Folder name field: leaving it renames the folder. */
public class FolderNameFocusListener implements View.OnFocusChangeListener {
    final HomeActivity activity;
    final Folder folder;
    final EditText field;

    public FolderNameFocusListener(HomeActivity activity, Folder folder, EditText field) {
        this.activity = activity;
        this.folder = folder;
        this.field = field;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) FolderNameEditorListener.rename(activity, folder, field);
    }
}

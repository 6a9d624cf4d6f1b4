/*
 * Routes drag events by code. Tiles go to activity.handleTileDrag with either an app key or a
 * folder id. The backdrop of an open folder handles drags of that folder's own apps itself.
 */
package launcher;

import android.view.DragEvent;
import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import core.DragPayload;

/**
 * Drags in the apps sheet: 0 an open folder's backdrop (an app of this folder dropped outside the
 * panel leaves the folder); 1 a folder tile and 2 an app tile (target = its key): handleTileDrag.
 */
public class FolderDragListener implements View.OnDragListener {
    final HomeActivity activity;
    final Object target;
    final int code;

    public FolderDragListener(HomeActivity activity, Object target, int code) {
        this.activity = activity;
        this.target = target;
        this.code = code;
    }

    @Override
    public boolean onDrag(View v, DragEvent e) {
        if (code == 1) return activity.handleTileDrag(v, e, null, ((FolderEntry) target).folder.id);
        if (code == 2) return activity.handleTileDrag(v, e, (String) target, null);
        Folder folder = (Folder) target;
        Object state = e.getLocalState();
        // Drags not started from this folder are refused with false, so only its own apps can land
        // here; a drop detaches the app, saves the store and posts a rebuild.
        if (!(state instanceof DragPayload) || !folder.id.equals(((DragPayload) state).folderId)) return false;
        if (e.getAction() == DragEvent.ACTION_DROP) {
            activity.folderStore.detach(((DragPayload) state).key);
            activity.folderStore.save(activity);
            activity.mainHandler.post(new HomeRunnable(activity, 2));
        }
        return true;
    }
}

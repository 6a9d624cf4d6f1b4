/*
 * On a click with code 1, removes the folder from the store and saves the store. It then puts the
 * folder's apps into the grid order where the folder's key stood, closes the overlay and posts a
 * rebuild.
 */
package launcher;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.ArrayList;
import ui.LayoutConfig;

/** Code 1, "Ungroup": the folder is undone; its apps take its place in the grid's order. */
public class FolderClickListener implements View.OnClickListener {
    final HomeActivity activity;
    final Folder folder;
    final int code;

    public FolderClickListener(HomeActivity activity, Folder folder, int code) {
        this.activity = activity;
        this.folder = folder;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        if (code != 1) return;
        activity.folderStore.folders.remove(folder);
        activity.folderStore.save(activity);
        ArrayList<String> order = activity.layoutConfig.order;
        int at = order.indexOf(LayoutConfig.keyFor(folder.id));
        if (at >= 0) {
            order.remove(at);
            // at grows with each insert, so the apps keep the folder's order; keys already in the
            // order are skipped, so no key appears twice.
            for (String key : folder.items) if (!order.contains(key)) order.add(at++, key);
            activity.layoutConfig.save(activity);
        }
        activity.openFolderId = null;
        activity.removeOverlay();
        activity.mainHandler.post(new HomeRunnable(activity, 2));
    }
}

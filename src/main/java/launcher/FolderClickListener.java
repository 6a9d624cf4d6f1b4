package launcher;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.ArrayList;
import ui.LayoutConfig;

/** Code 1, "Ungroup": the folder is undone; its apps take its place in the grid's order. */
public class FolderClickListener implements View.OnClickListener {
    final HomeActivity a;
    final Folder folder;
    final int code;

    public FolderClickListener(HomeActivity activity, Folder folder, int code) {
        this.a = activity;
        this.folder = folder;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        if (code != 1) return;
        a.folderStore.folders.remove(folder);
        a.folderStore.save(a);
        ArrayList<String> order = a.layoutConfig.order;
        int at = order.indexOf(LayoutConfig.keyFor(folder.id));
        if (at >= 0) {
            order.remove(at);
            for (String key : folder.items) if (!order.contains(key)) order.add(at++, key);
            a.layoutConfig.save(a);
        }
        a.currentFolderName = null;
        a.removeOverlay();
        a.mainHandler.post(new HomeRunnable(a, 2));
    }
}

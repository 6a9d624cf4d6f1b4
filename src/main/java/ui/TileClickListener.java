/*
 * A click handler that holds what showFolder needs, the tapped folder and the key-to-app map, so
 * the folder opens without any lookup.
 */
package ui;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.HashMap;
import launcher.FolderEntry;

/** Code 0: a folder tile of the apps sheet opens the folder. */
public class TileClickListener implements View.OnClickListener {
    final HomeActivity activity;
    final FolderEntry item;
    final HashMap appsByKey;
    final int code;

    public TileClickListener(HomeActivity activity, FolderEntry item, HashMap appsByKey, int code) {
        this.activity = activity;
        this.item = item;
        this.appsByKey = appsByKey;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // Only code 0 acts; with any other code the click does nothing.
        if (code == 0) activity.showFolder(item, appsByKey);
    }
}

package ui;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.util.HashMap;
import launcher.FolderEntry;

/** Code 0: a folder tile of the apps sheet opens the folder. */
public class TileClickListener implements View.OnClickListener {
    final HomeActivity activity;
    final FolderEntry item;
    final HashMap loaded;
    final int code;

    public TileClickListener(HomeActivity activity, FolderEntry item, HashMap loaded, int code) {
        this.activity = activity;
        this.item = item;
        this.loaded = loaded;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        if (code == 0) activity.showFolder(item, loaded);
    }
}

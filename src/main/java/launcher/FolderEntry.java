package launcher;

import java.util.Collections;
import java.util.List;

/** An item of the apps grid: a folder with its installed members, or one app key. */
public class FolderEntry {
    public Folder folder;
    public String key;
    public List apps;

    public FolderEntry(Folder folder, List members) {
        this.folder = folder;
        apps = members;
    }

    public FolderEntry(String key) {
        this.key = key;
        apps = Collections.singletonList(key);
    }
}

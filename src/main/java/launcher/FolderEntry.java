/*
 * Two constructors build a grid item. A folder entry keeps the given member list as keys and
 * leaves key null. An app entry leaves folder null and wraps its key in an immutable one-item
 * list.
 */
package launcher;

import java.util.Collections;
import java.util.List;

/** An item of the apps grid: a folder with its installed members' keys, or one app key. */
public class FolderEntry {
    public Folder folder;
    public String key;
    public List<String> keys;

    public FolderEntry(Folder folder, List<String> members) {
        this.folder = folder;
        keys = members;
    }

    public FolderEntry(String key) {
        this.key = key;
        keys = Collections.singletonList(key);
    }
}

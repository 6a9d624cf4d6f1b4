/*
 * A mutable folder record with an id, a name that starts empty, and a growable list of app keys
 * that starts empty.
 */
package launcher;

import java.util.ArrayList;

/** A folder of the apps grid: id "f" + number, a name (empty = "Folder") and its app keys. */
public class Folder {
    public String id, name;
    public ArrayList<String> items;

    public Folder(String id) {
        this.id = id;
        name = "";
        items = new ArrayList<>();
    }
}

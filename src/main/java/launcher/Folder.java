package launcher;

import java.util.ArrayList;

/** A folder of the apps grid: id "f" + number, a name (empty = "Folder") and its app keys. */
public class Folder {
    public String id, name, title;
    public ArrayList<String> items, members;

    public Folder(String id) {
        this.id = id;
        name = title = "";
        items = members = new ArrayList<>();
    }
}

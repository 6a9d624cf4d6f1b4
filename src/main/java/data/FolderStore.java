/*
 * Loads, edits and saves the app grid's folders, all kept in one JSON entry of the "home"
 * preferences. Every change goes through prune, which keeps each key only in the first folder
 * holding it and drops folders left with fewer than two apps, so callers can edit and then save.
 * An id carries a number after its first character, and nextFolderNumber stays above every saved
 * number.
 */
package data;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import launcher.Folder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The apps grid's folders, kept as JSON under "folders" in the "home" file. An app key is in one
 * folder at most, and a folder holds two apps at least (prune).
 */
public class FolderStore {
    public ArrayList<Folder> folders = new ArrayList<>();
    /**
     * Counter for new folder ids; load raises it past the number of every saved id.
     */
    public int nextFolderNumber = 1;

    public static FolderStore load(Context context) {
        FolderStore s = new FolderStore();
        try {
            JSONObject o = new JSONObject(context.getSharedPreferences("home", Context.MODE_PRIVATE).getString("folders", "{}"));
            // A missing, zero or negative "next" becomes 1.
            s.nextFolderNumber = Math.max(1, o.optInt("next", 1));
            JSONArray a = o.optJSONArray("list");
            for (int i = 0; a != null && i < a.length(); i++) {
                // A folder without an id makes getString throw, which ends loading; the folders
                // read before it are kept.
                JSONObject j = a.getJSONObject(i);
                Folder f = new Folder(j.getString("id"));
                f.name = j.optString("name", "");
                JSONArray items = j.optJSONArray("items");
                for (int k = 0; items != null && k < items.length(); k++) f.items.add(items.optString(k));
                s.folders.add(f);
                // new ids never reuse the number of a saved folder
                try {
                    // An id such as "f7" raises the counter to at least 8; an id whose rest is not
                    // a number is skipped here.
                    s.nextFolderNumber = Math.max(s.nextFolderNumber, Integer.parseInt(f.id.substring(1)) + 1);
                } catch (RuntimeException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // Prune also repairs loaded data, such as a key saved in two folders or a folder with a
        // single app.
        s.prune();
        return s;
    }

    public Folder findFolder(String id) {
        for (Folder f : folders) if (f.id.equals(id)) return f;
        return null;
    }

    /** Moves the app into the folder; null when nothing changed or the folder is gone. */
    public Folder addToFolder(Folder folder, String key) {
        // Null or empty keys are rejected, and so is a key the folder already holds, so adding it
        // again reports no change.
        if (folder == null || key == null || key.isEmpty() || folder.items.contains(key)) return null;
        for (Folder f : folders) f.items.remove(key);
        folder.items.add(key);
        prune();
        // If the target still holds fewer than two apps after the move, prune has removed it and
        // the result is null.
        return folders.contains(folder) ? folder : null;
    }

    /** Takes the app out of its folder. */
    public void detach(String key) {
        for (Folder f : folders) f.items.remove(key);
        prune();
    }

    /** Drops empty and repeated keys, then the folders left with fewer than two apps. */
    public void prune() {
        HashSet<String> seen = new HashSet<>();
        for (Iterator<Folder> it = folders.iterator(); it.hasNext(); ) {
            Folder f = it.next();
            for (Iterator<String> k = f.items.iterator(); k.hasNext(); ) {
                String key = k.next();
                // Folder order settles duplicates: the first folder holding a key keeps it, and
                // the others lose it.
                if (key == null || key.isEmpty() || !seen.add(key)) k.remove();
            }
            // A folder left with one app or none is removed from the list.
            if (f.items.size() < 2) it.remove();
        }
    }

    public void save(Context context) {
        // If building the JSON fails, "{}" is saved, which load reads as no folders.
        String json = "{}";
        try {
            JSONArray a = new JSONArray();
            for (Folder f : folders) a.put(new JSONObject().put("id", f.id).put("name", f.name).put("items", new JSONArray(f.items)));
            json = new JSONObject().put("next", nextFolderNumber).put("list", a).toString();
        } catch (Exception ignored) {
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("folders", json).apply();
    }
}

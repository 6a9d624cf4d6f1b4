/*
 * Passed as a drag's local state, which Android hands only to drop targets in the same activity.
 */
package core;

/** Local state of a drag in the apps grid: the tile's key ("f:" = folder) and the folder it leaves (null = the grid). */
public class DragPayload {
    public String key;
    public String folderId;

    public DragPayload(String key, String folderId) {
        this.key = key;
        this.folderId = folderId;
    }
}

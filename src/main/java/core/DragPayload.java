package core;

/** Local state of a drag in the apps grid: the tile's key ("f:" = folder) and the folder it leaves (null = the grid). */
public class DragPayload {
    public String id;
    public Object origin;

    public DragPayload(String id, Object origin) {
        this.id = id;
        this.origin = origin;
    }
}

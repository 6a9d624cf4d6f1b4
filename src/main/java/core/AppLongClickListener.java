/*
 * Starts a system drag with no clip data, the pressed view as shadow and a DragPayload as local
 * state; the returned result tells Android whether the long press was consumed.
 */
package core;

import android.view.View;

/** Long press on an app tile: drags it, carrying its key and the folder it sits in (null in the grid). */
public class AppLongClickListener implements View.OnLongClickListener {
    final String key, folderId;

    public AppLongClickListener(String key, String folderId) {
        this.key = key;
        this.folderId = folderId;
    }

    @Override
    public boolean onLongClick(View v) {
        return v.startDragAndDrop(null, new View.DragShadowBuilder(v), new DragPayload(key, folderId), 0);
    }
}

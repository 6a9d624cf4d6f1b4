/*
 * Starts a drag of the pressed tile.
 */
package ui;

import android.view.View;
import core.DragPayload;

/** Code 0: a long press on a folder tile drags it (key "f:" + id) to a new place in the grid. */
public class TileLongClickListener implements View.OnLongClickListener {
    final String key;
    final int code;

    public TileLongClickListener(String key, int code) {
        this.key = key;
        this.code = code;
    }

    @Override
    public boolean onLongClick(View v) {
        // The DragPayload travels as local state with no clip data, and flags 0 keep the drag
        // inside this app; the press counts as handled only if the drag actually started.
        return code == 0 && v.startDragAndDrop(null, new View.DragShadowBuilder(v), new DragPayload(key, null), 0);
    }
}

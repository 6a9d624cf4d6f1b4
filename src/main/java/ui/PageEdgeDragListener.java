/*
 * Drag listener for a page edge. It accepts drags only while the editor is editing. On entry it
 * posts the turn action after a 700 ms hold, and it cancels the action on exit, drop or drag end.
 * Any code but 3 refuses the drag.
 */
package ui;

import android.view.DragEvent;
import android.view.View;

/** Code 3, a page edge in arrange mode: a card held over it for HOLD_MS turns the page (action = PageTurnTask). */
public class PageEdgeDragListener implements View.OnDragListener {
    static final long HOLD_MS = 700L;

    final LayoutEditor editor;
    final Runnable action;
    final int code;

    public PageEdgeDragListener(LayoutEditor editor, Runnable action, int code) {
        this.editor = editor;
        this.action = action;
        this.code = code;
    }

    @Override
    public boolean onDrag(View v, DragEvent e) {
        if (code != 3) return false;
        switch (e.getAction()) {
            // Returning false here means this view gets no further events for this drag.
            case DragEvent.ACTION_DRAG_STARTED: return editor.editing;
            case DragEvent.ACTION_DRAG_ENTERED:
                // Removing the pending action first means re-entering restarts the full hold
                // instead of queuing a second turn.
                v.removeCallbacks(action);
                v.postDelayed(action, HOLD_MS);
                break;
            case DragEvent.ACTION_DRAG_EXITED: case DragEvent.ACTION_DROP: case DragEvent.ACTION_DRAG_ENDED:
                v.removeCallbacks(action);
                break;
        }
        return true;
    }
}

/*
 * Returning true for every event accepts all drag events on the view it is set on, including the
 * drop.
 */
package launcher;

import android.view.DragEvent;
import android.view.View;

/** Takes every drag over the folder's panel, so only a drop outside the panel takes an app out of the folder. */
public class DragConsumer implements View.OnDragListener {
    @Override
    public boolean onDrag(View v, DragEvent e) {
        return true;
    }
}

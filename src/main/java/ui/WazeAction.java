/*
 * A click handler for both card actions; it only chooses the boolean passed to
 * controls.show("waze", ...).
 */
package ui;

import android.view.View;
import android.widget.FrameLayout;

/**
 * The Waze card: 0 "Open here" → Waze shown in the card; 1 a tap on the card → the same, or, once Waze shows in it,
 * the mirror view to use Waze by touch.
 */
public class WazeAction implements View.OnClickListener {
    final CarControls controls;
    final FrameLayout card;
    final int code;

    public WazeAction(CarControls controls, FrameLayout card, int code) {
        this.controls = controls;
        this.card = card;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // The flag is true only when an overlay exists and is not VISIBLE, and it is passed on
        // only for code 1; code 0 always passes false.
        boolean shown = controls.wazeOverlay != null && controls.wazeOverlay.getVisibility() != View.VISIBLE;
        controls.show("waze", code == 1 && shown);
    }
}

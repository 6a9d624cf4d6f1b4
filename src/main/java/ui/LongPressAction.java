/*
 * Long-press handler: code 0 opens the home editor and code 1 turns on arrange mode, and both
 * consume the press; any other code returns false and leaves the press unconsumed.
 */
package ui;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** Long presses: 0 the clock-mode clock → the home editor; 1 a page's cards → arrange mode. */
public class LongPressAction implements View.OnLongClickListener {
    final HomeActivity activity;
    final int code;

    public LongPressAction(HomeActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public boolean onLongClick(View v) {
        if (code == 0) activity.showHomeEditor(true);
        else if (code == 1) activity.setArrangeMode(true);
        else return false;
        return true;
    }
}

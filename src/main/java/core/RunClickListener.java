/*
 * Runs the given Runnable on click only when built with code 0; with any other code the click does
 * nothing.
 */
package core;

import android.view.View;

/** Code 0: a sheet's Close button runs the sheet's close job. */
public class RunClickListener implements View.OnClickListener {
    final Runnable action;
    final int code;

    public RunClickListener(Runnable action, int code) {
        this.action = action;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        if (code == 0) action.run();
    }
}

/*
 * Click listener that finishes the given mirror activity; it accepts only code 1.
 */
package o;

import android.view.View;

import com.fenrilor.evsoundbyd.nav.AppMirrorActivity;

/** code 1: o botão de volta fecha o espelho. */
public final class BackClickListener implements View.OnClickListener {
    private final AppMirrorActivity activity;
    private final int code;

    public BackClickListener(AppMirrorActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // The code is checked at click time, so a wrong code throws on the first click rather than
        // at construction.
        if (code != 1) throw new IllegalArgumentException("code " + code);
        activity.finish();
    }
}

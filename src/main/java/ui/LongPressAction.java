package ui;

import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/** Long presses: 0 the clock-mode clock → the home editor; 1 a page's cards → arrange mode. */
public class LongPressAction implements View.OnLongClickListener {
    final HomeActivity a;
    final int code;

    public LongPressAction(HomeActivity activity, int code) {
        this.a = activity;
        this.code = code;
    }

    @Override
    public boolean onLongClick(View v) {
        if (code == 0) a.showHomeEditor(true);
        else if (code == 1) a.setArrangeMode(true);
        else return false;
        return true;
    }
}

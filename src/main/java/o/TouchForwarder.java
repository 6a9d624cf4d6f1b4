package o;

import android.view.MotionEvent;
import android.view.View;

import com.fenrilor.evsoundbyd.nav.AppMirrorActivity;

import l.TouchSink;
import q.MirrorEngine;

/** code 2: repassa o toque no espelho ao {@link AppMirrorActivity#touchTarget}. */
public final class TouchForwarder implements View.OnTouchListener {
    private final AppMirrorActivity a;
    private final int code;

    public TouchForwarder(AppMirrorActivity a, int code) {
        this.a = a;
        this.code = code;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (code != 2) throw new IllegalArgumentException("code " + code);
        TouchSink sink = AppMirrorActivity.touchTarget;
        if (sink == null || a.surfaceWidth == 0 || a.surfaceHeight == 0) return false;
        // The mirror display has the view's size (MirrorEngine.setOutput), so view pixels are display pixels.
        int n = Math.min(ev.getPointerCount(), 5);
        for (int i = 0; i < n; i++) {
            a.pointerIds[i] = ev.getPointerId(i);
            a.pointerX[i] = ev.getX(i);
            a.pointerY[i] = ev.getY(i);
        }
        sink.touch(MirrorEngine.displayId(), ev.getActionMasked(), ev.getActionIndex(), n, a.pointerIds, a.pointerX, a.pointerY);
        return true;
    }
}

/*
 * Forwards touch events from the mirror view to the static touch sink, copying up to five pointers
 * into the activity's reusable id and coordinate arrays. Nothing is forwarded until a sink is set
 * and the surface has a non-zero size.
 */
package o;

import android.view.MotionEvent;
import android.view.View;

import com.fenrilor.evsoundbyd.nav.AppMirrorActivity;

import l.TouchSink;
import q.MirrorEngine;

/** code 2: repassa o toque no espelho ao {@link AppMirrorActivity#touchTarget}. */
public final class TouchForwarder implements View.OnTouchListener {
    private final AppMirrorActivity activity;
    private final int code;

    public TouchForwarder(AppMirrorActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Any code but 2 throws on the first touch.
        if (code != 2) throw new IllegalArgumentException("code " + code);
        TouchSink sink = AppMirrorActivity.touchTarget;
        if (sink == null || activity.surfaceWidth == 0 || activity.surfaceHeight == 0) return false;
        // The mirror display has the view's size (MirrorEngine.setOutput), so view pixels are display pixels.
        int n = Math.min(ev.getPointerCount(), 5);
        for (int i = 0; i < n; i++) {
            activity.pointerIds[i] = ev.getPointerId(i);
            activity.pointerX[i] = ev.getX(i);
            activity.pointerY[i] = ev.getY(i);
        }
        // The action index is passed along so the sink can tell which pointer went down or up.
        sink.touch(MirrorEngine.displayId(), ev.getActionMasked(), ev.getActionIndex(), n, activity.pointerIds, activity.pointerX, activity.pointerY);
        return true;
    }
}

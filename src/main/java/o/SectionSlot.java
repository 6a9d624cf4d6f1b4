/*
 * A page slot view that leaves its card working normally outside arrange mode and, in arrange
 * mode, takes every touch so a click chooses the slot and a long press starts a drag. The drag
 * carries the source slot as its local state, and the slot that receives the drop asks the editor
 * to move from source to target. While editing, dispatchDraw adds a dashed outline over the
 * content and a plus sign in an empty slot.
 */
package o;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ui.LayoutEditor;

/**
 * One slot (a1…c2) of a page, holding its card (none for an empty slot). In arrange mode
 * (editor.editing) it is outlined and takes the touches: a tap picks its card, a long press drags
 * the card onto another slot, which swaps the two.
 */
public class SectionSlot extends FrameLayout {
    public final LayoutEditor editor;
    public final int page;
    public final String slotId;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SectionSlot(Context context, LayoutEditor editor, int page, String slotId, ViewGroup content) {
        super(context);
        this.editor = editor;
        this.page = page;
        this.slotId = slotId;
        int pad = editor.ui.dp(6);
        setPadding(pad, pad, pad, pad);
        setWillNotDraw(false);
        if (content != null) addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(editor.ui.dp(2));
        paint.setPathEffect(new DashPathEffect(new float[] {editor.ui.dp(10), editor.ui.dp(6)}, 0));
        paint.setColor(editor.ui.theme.accent);
        setOnClickListener(v -> editor.choose(page, slotId));
        // An empty slot refuses the long press, so only a slot holding a card starts a drag; the
        // slot itself is the local state that onDragEvent reads.
        setOnLongClickListener(v -> getChildCount() > 0 && startDragAndDrop(null, new DragShadowBuilder(this), this, 0));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While editing, children never see touches, so clicks and long presses reach this view's
        // listeners instead of the card.
        return editor.editing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Outside arrange mode it reports touches unhandled, so its click and long-click listeners
        // never fire.
        return editor.editing && super.onTouchEvent(e);
    }

    @Override
    public boolean onDragEvent(DragEvent e) {
        // Ignores drags that no slot started; answering true to all events of a slot drag keeps
        // this view receiving them up to the drop.
        if (!(e.getLocalState() instanceof SectionSlot)) return false;
        if (e.getAction() == DragEvent.ACTION_DROP) {
            SectionSlot from = (SectionSlot) e.getLocalState();
            // Dropping onto the source slot still calls move, with identical from and to.
            editor.move(from.page, from.slotId, page, slotId);
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!editor.editing) return;
        // Inset by the stroke width so the dashed outline stays inside the view's bounds.
        float h = paint.getStrokeWidth(), r = editor.ui.cardRadius;
        canvas.drawRoundRect(h, h, getWidth() - h, getHeight() - h, r, r, paint);
        if (getChildCount() == 0) {
            // The plus sign's arms reach 14 dp from the centre.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, s = editor.ui.dp(14);
            canvas.drawLine(cx - s, cy, cx + s, cy, paint);
            canvas.drawLine(cx, cy - s, cx, cy + s, paint);
        }
    }
}

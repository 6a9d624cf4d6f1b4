/*
 * Shows or removes a single overlay bubble according to the enabled flag and the paused setting.
 * update may be called from any thread, but it hands the work to the main looper, so bubble is
 * only read and written there.
 */
package l;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/** A bolha flutuante por cima dos outros apps: aparece com enabled ligado e o app fora de pausa; um toque abre o app. */
public final class BubbleControl {
    public static volatile boolean enabled;
    private static TextView bubble;

    private BubbleControl() {}

    public static void update(Context ctx) {
        final Context app = ctx.getApplicationContext();
        // Both enabled and paused are read when the post runs, so the latest values win over those
        // at call time.
        new Handler(Looper.getMainLooper()).post(() -> show(app, enabled && !PrefsHelper.get(app).getBoolean("paused", false)));
    }

    private static void show(Context app, boolean on) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        if (!on) {
            // Turning off with no bubble shown does nothing but keep bubble null.
            if (bubble != null) wm.removeView(bubble);
            bubble = null;
            return;
        }
        // A bubble already on screen is kept, so repeated updates never stack overlays.
        if (bubble != null) return;
        TextView v = new TextView(app);
        v.setText("EV");
        v.setTextColor(0xFFFFFFFF);
        v.setGravity(Gravity.CENTER);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0xFF1565C0);
        v.setBackground(round);
        v.setOnClickListener(view -> {
            Intent open = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (open != null) app.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        // 56 is in dp: at density 2.0 the bubble is 112 px square.
        int size = Math.round(56 * app.getResources().getDisplayMetrics().density);
        // Not focusable, so key input keeps going to the window below while the bubble still takes
        // taps.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        try {
            wm.addView(v, lp);
            // bubble is set only after addView succeeds, so a refused overlay leaves it null and
            // the next update tries again.
            bubble = v;
        } catch (RuntimeException e) {
            Log.w("EvsHome", "bolha sem permissão de sobrepor: " + e);
        }
    }
}

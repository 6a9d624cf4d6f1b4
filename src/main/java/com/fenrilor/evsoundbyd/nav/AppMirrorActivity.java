/*
 * Shows a mirrored app full-screen in a TextureView whose Surface is handed to MirrorEngine as
 * output 2, under a 52dp top strip holding a pill-shaped back button. onCreate finishes at once
 * when MirrorEngine.displayId() is negative; otherwise it builds the layout and asks
 * MirrorLauncher to launch the package named by the "central_display_app" extra. The texture
 * callbacks create, resize and release the Surface and keep surfaceWidth and surfaceHeight
 * current. onSurfaceTextureDestroyed and onDestroy both detach the output by passing a null
 * surface with a 0x0 size. onResume starts a background thread with the current touchTarget, but
 * only when one is set.
 */
package com.fenrilor.evsoundbyd.nav;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import g.TouchStart;

import l.LocaleStrings;
import l.TouchSink;
import l.MirrorLauncher;

import o.TouchForwarder;
import o.BackClickListener;

import q.SessionCleaner;
import q.MirrorEngine;

/**
 * Mostra o espelho de um app num TextureView, com um botão para voltar ao
 * painel. O toque é repassado ao {@link TouchSink} atual.
 */
public final class AppMirrorActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Static and volatile because it is shared across threads and is assigned outside this class;
     * onResume reads it.
     */
    public static volatile TouchSink touchTarget;
    public TextureView mirrorView;
    public TextView backButton;
    public Surface surface;
    /**
     * These widths and heights are set by the available and size-changed callbacks and are not
     * reset when the texture is destroyed.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    public boolean started;

    public final int[] pointerIds = new int[5];
    public final float[] pointerX = new float[5];
    public final float[] pointerY = new float[5];

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A negative id means there is no display to mirror. The return is needed because finish()
        // does not stop the rest of onCreate from running.
        if (MirrorEngine.displayId() < 0) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        mirrorView = new TextureView(this);
        mirrorView.setSurfaceTextureListener(this);
        mirrorView.setOnTouchListener(new TouchForwarder(this, 2));
        // O espelho fica abaixo da faixa do botão de volta
        FrameLayout.LayoutParams mirrorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin equals the strip height. The back button is dp(52) - dp(10) tall with a
        // 5dp top margin, so at density 2 it spans pixels 10 to 94 inside the 104px strip.
        mirrorParams.topMargin = dp(52);
        root.addView(mirrorView, mirrorParams);

        backButton = new TextView(this);
        String language = LocaleStrings.language(this);
        // "zh" gets its own label here; every other language goes through LocaleStrings.pick with
        // Portuguese, Spanish and English choices.
        backButton.setText("zh".equals(language) ? "\u25c0 \u8fd4\u56de\u4eea\u8868\u76d8"
                : LocaleStrings.pick(language, "\u25c0 Voltar ao painel", "\u25c0 Volver al panel", "\u25c0 Back to the panel"));
        backButton.setTextColor(0xFFFFFFFF);
        backButton.setTextSize(18);
        backButton.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(18);
        backButton.setPadding(pad, 0, pad, 0);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xCC202428);
        // A 28dp radius is at least half of the 42dp button height, so both ends come out fully
        // round.
        pill.setCornerRadius(28 * getResources().getDisplayMetrics().density);
        backButton.setBackground(pill);
        backButton.setOnClickListener(new BackClickListener(this, 1));
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(52) - dp(10), Gravity.TOP | Gravity.START);
        backParams.topMargin = dp(5);
        backParams.leftMargin = dp(10);
        root.addView(backButton, backParams);

        setContentView(root);
        String targetPackage = getIntent().getStringExtra("central_display_app");
        // With no extra in the intent, the package "evsound" is launched.
        if (targetPackage == null) {
            targetPackage = "evsound";
        }
        MirrorLauncher.launch(this, targetPackage);
    }

    @Override
    public final void onResume() {
        super.onResume();
        final int displayId = MirrorEngine.displayId();
        // The volatile field is read once so the null check and the starter use the same sink.
        final TouchSink sink = touchTarget;
        if (sink != null) {
            new Thread(new TouchStart(this, displayId, sink, 7), "EvsTouchStart").start();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen ends the activity, so the cleanup in onDestroy always follows a stop.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The output is cleared before the surface is released, so the engine no longer holds it
        // when it is released.
        MirrorEngine.setOutput(2, null, 0, 0);
        SessionCleaner.stop();
        if (surface != null) {
            surface.release();
        }
        surface = null;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        surface = new Surface(texture);
        // The engine draws into output 2 at the texture's pixel size.
        MirrorEngine.setOutput(2, surface, width, height);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // A resize that arrives before a surface exists only records the size.
        if (surface != null) {
            MirrorEngine.setOutput(2, surface, width, height);
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        MirrorEngine.setOutput(2, null, 0, 0);
        if (surface != null) {
            surface.release();
        }
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself once this callback
        // ends.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, at density 1.5, dp(52) gives 78.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

/*
 * Asks the user for screen-capture permission and shares the resulting MediaProjection with
 * CaptureState and MirrorEngine. On an OK result it registers a ProjectionCallback on
 * MirrorEngine's handler and starts a session if none exists. A refusal is only logged, and the
 * activity finishes after any result.
 */
package com.fenrilor.evsoundbyd.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

import q.CaptureState;
import q.ProjectionCallback;
import q.MirrorEngine;

/**
 * Pede a permissão de captura (MediaProjection) e guarda o token obtido.
 */
public final class ProjectionGrantActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 7301 is matched in onActivityResult, and results with any other code are
        // ignored.
        startActivityForResult(mpm.createScreenCaptureIntent(), 7301);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7301) {
            // A null intent is handled like a refusal, even when the result code is OK.
            if (resultCode == RESULT_OK && data != null) {
                MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                MediaProjection projection = mpm.getMediaProjection(resultCode, data);
                CaptureState.projection = projection;
                MirrorEngine.projection = projection;
                Log.i("EvsAppScreen", "token de captura: ok");
                projection.registerCallback(new ProjectionCallback(projection), MirrorEngine.handler());
                // Locking on MirrorEngine.class makes the null check and startSession atomic with
                // respect to any other code holding the same lock, so a second session is not
                // started.
                synchronized (MirrorEngine.class) {
                    if (MirrorEngine.session == null) {
                        MirrorEngine.startSession();
                    }
                }
            } else {
                Log.w("EvsAppScreen", "token de captura: recusado (" + resultCode + ")");
                Log.w("EvsAppScreen", "sem token de captura: fica o display do painel");
            }
        }
        // The activity finishes for every result, including other request codes.
        finish();
    }
}

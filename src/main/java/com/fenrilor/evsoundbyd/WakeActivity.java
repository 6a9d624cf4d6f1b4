/*
 * Runs the app's wake-up sequence from an activity that never shows anything. onCreate initializes
 * CarBridge and refreshes the bubble. It then calls wakeApp either on the evs_bg extra, or when
 * the car is connected, auto-start is active and the car is not parked. It always finishes at
 * once. wakeApp stops early while paused; otherwise it initializes strings, registers a
 * ContextTask hook, starts widget and metrics sync, runs auto-start and refreshes the panel.
 */
package com.fenrilor.evsoundbyd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import l.PrefsHelper;
import l.MetricsSync;
import l.LocaleStrings;
import l.ParkState;
import l.PanelSync;
import l.BubbleControl;
import l.CarBridge;
import l.ContextTask;
import l.WidgetSync;
import l.AutoStart;

import r.HookRegistry;

/**
 * Activity sem tela que acorda o app: pelo extra evs_bg, ou quando o vigia a
 * reabre com o carro ligado. Fecha logo em seguida, sem animação.
 */
public class WakeActivity extends Activity
{
    public static final int startMode = 0;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Initialized before the isConnected check below, which depends on it.
        CarBridge.init( getApplicationContext() );
        BubbleControl.update( getApplicationContext() );

        if ( getIntent() != null && getIntent().getBooleanExtra( "evs_bg", false ) ) {
            wakeApp( this );
        }
        else if ( CarBridge.isConnected()
                && AutoStart.isActive( this )
                && !ParkState.isParked() ) {

            PanelSync.log( "vigia reabriu o app com o carro ligado: a skin volta", getApplicationContext() );
            wakeApp( this );
        }

        // finish runs on every path, even when nothing was woken.
        finish();
        overridePendingTransition( 0, 0 );
    }

    public static void wakeApp( Activity activity ) {
        Context ctx = activity.getApplicationContext();

        // Verifica se o recurso esta parado
        SharedPreferences sp = PrefsHelper.get( ctx );

        if ( sp.getBoolean( "paused", false ) )
            return;

        LocaleStrings.init( ctx );

        HookRegistry.register( ctx, new ContextTask( ctx, 3 ) );

        WidgetSync.start( ctx );
        MetricsSync.start( ctx );

        // AutoStart receives the activity itself, not the application context used by the other
        // calls.
        AutoStart.start( activity, sp );

        PanelSync.refresh( ctx );
    }
}

package com.fenrilor.evsoundbyd;

import android.app.Activity;
import android.os.Bundle;

import l.BubbleControl;
import l.PrefsHelper;

/**
 * A entrada do app (o ícone e o que o home abre): acorda o app como o WakeActivity e fecha. evs_home_act "resume"
 * tira o app da pausa antes; "panel" (saindo do painel original: a skin já posta pelo SkinTask 0) só acorda o app.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("resume".equals(getIntent().getStringExtra("evs_home_act"))) {
            PrefsHelper.get(this).edit().putBoolean("paused", false).commit();
        }
        BubbleControl.update(getApplicationContext());
        WakeActivity.wakeApp(this);
        finish();
        overridePendingTransition(0, 0);
    }
}

/*
 * Asks each of this package's widget providers that has widgets placed to redraw them. It sends
 * each one an explicit update broadcast carrying the ids that AppWidgetManager reports for it.
 */
package l;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

/** Põe em dia os widgets do app na tela: cada provedor do pacote recebe o APPWIDGET_UPDATE com os seus ids. */
public final class WidgetSync {

    private WidgetSync() {}

    public static void start(Context ctx) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        if (manager == null) return;
        for (AppWidgetProviderInfo info : manager.getInstalledProvidersForPackage(ctx.getPackageName(), null)) {
            int[] ids = manager.getAppWidgetIds(info.provider);
            // A provider with no placed widget is skipped, so it never gets an update with an
            // empty id list.
            if (ids.length == 0) continue;
            ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        }
    }
}

/*
 * Turns a panel light level into its label in the device language: 1 and 2 have fixed names, and
 * any other value counts as automatic.
 */
package l;

import android.content.Context;
import android.content.res.Configuration;

/** Os nomes da luz do painel: 0 automática (segue o modo noturno do aparelho), 1 clara, 2 escura. */
public final class LightNames {

    private LightNames() {}

    /** O nome da luz que o painel mostra agora com esse nível. */
    public static String current(Context ctx, int level) {
        String light = LocaleStrings.pick(ctx, "Claro", "Claro", "Light");
        String dark = LocaleStrings.pick(ctx, "Escuro", "Oscuro", "Dark");
        if (level == 1) return light;
        if (level == 2) return dark;
        // Only the night bits of uiMode are compared, so level 0 on an English device in night
        // mode yields "Auto (Dark)".
        boolean night = (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
        return LocaleStrings.pick(ctx, "Automático", "Automático", "Auto") + " (" + (night ? dark : light) + ")";
    }
}

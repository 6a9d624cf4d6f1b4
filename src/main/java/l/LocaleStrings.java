package l;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Os textos do app em português, espanhol ou inglês, pelo idioma do aparelho. */
public final class LocaleStrings {

    private static BroadcastReceiver localeWatch;

    private LocaleStrings() {}

    /** Uma vez por processo: quando o aparelho troca de idioma, o painel é refeito com os textos novos. */
    public static synchronized void init(Context ctx) {
        if (localeWatch != null) return;
        localeWatch = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                PanelSync.log("idioma agora " + language(c), c);
                PanelSync.refresh(c);
            }
        };
        ctx.getApplicationContext().registerReceiver(localeWatch, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /** "pt", "es", "zh" ou "en" (qualquer outro idioma fica em inglês). */
    public static String language(Context ctx) {
        String lang = ctx.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return "pt".equals(lang) || "es".equals(lang) || "zh".equals(lang) ? lang : "en";
    }

    public static String pick(String lang, String pt, String es, String en) {
        return "pt".equals(lang) ? pt : "es".equals(lang) ? es : en;
    }

    /** A licença PRO. A verificação da licença não está no código; até ela chegar, nada é PRO. */
    public static boolean isPro(Context ctx) {
        return false;
    }

    /** O mesmo que {@link #isPro}. */
    public static boolean get(Context ctx) {
        return isPro(ctx);
    }
}

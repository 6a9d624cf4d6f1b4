/*
 * Picks UI text among Portuguese, Spanish and English from the first locale of the device
 * configuration. It keeps one process-wide receiver that logs and redraws the panel when the
 * locale changes, and it answers the PRO check from a static licence field. Every lookup reads the
 * configuration again, so texts follow a language change without any caching.
 */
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
        // The static receiver also serves as the once-only guard, and the method is synchronized
        // so two first calls cannot both register.
        if (localeWatch != null) return;
        localeWatch = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                PanelSync.log("idioma agora " + language(c), c);
                PanelSync.refresh(c);
            }
        };
        // Registered on the application context so the receiver outlives whatever Activity or
        // Service called init.
        ctx.getApplicationContext().registerReceiver(localeWatch, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /** "pt", "es", "zh" ou "en" (qualquer outro idioma fica em inglês). */
    public static String language(Context ctx) {
        String lang = ctx.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return "pt".equals(lang) || "es".equals(lang) || "zh".equals(lang) ? lang : "en";
    }

    /**
     * Anything other than "pt" or "es", including "zh" from language(), gets the English text.
     */
    public static String pick(String lang, String pt, String es, String en) {
        return "pt".equals(lang) ? pt : "es".equals(lang) ? es : en;
    }

    /** O texto no idioma do app (zh e os demais em inglês). */
    public static String pick(Context ctx, String pt, String es, String en) {
        return pick(language(ctx), pt, es, en);
    }

    /** A etiqueta do idioma do aparelho ("pt-BR", "es-AR", "en-US"...), para os nomes dos carros. */
    public static String tag(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    /**
     * A licença verificada que o app guarda. Só a verificação da licença (contra o servidor de licenças, fora do
     * app) a preencheria; nada no app, nenhum ajuste nem passo do start a liga.
     */
    static volatile String verifiedLicence;

    /** A licença PRO: há uma licença verificada. */
    public static boolean isPro(Context ctx) {
        return verifiedLicence != null;
    }

    /** O mesmo que isPro. */
    public static boolean get(Context ctx) {
        return isPro(ctx);
    }
}

/*
 * Holds one catalogue entry: its code, three localized names, the PRO and test flags that
 * CarCatalog filters on, and the engine profile.
 */
package s;

import com.fenrilor.evsoundbyd.sim.CarProfile;

/** Um carro do catálogo: código, nome em cada idioma e o som do motor. */
public final class CarInfo {
    public final String code;
    private final String pt, es, en;
    /** só com a licença PRO */
    final boolean pro;
    /** só no modo de teste */
    final boolean test;
    public final CarProfile profile;

    CarInfo(String code, String pt, String es, String en, boolean pro, boolean test, CarProfile profile) {
        this.code = code;
        this.pt = pt;
        this.es = es;
        this.en = en;
        this.pro = pro;
        this.test = test;
        this.profile = profile;
    }

    /** O nome pelo idioma da etiqueta ("pt", "pt-BR", "es", ...); inglês nos demais. */
    public String displayName(String tag) {
        // A null tag falls through to English. The prefix test ignores case, so "PT-br" gives
        // Portuguese and "ES-mx" gives Spanish.
        String t = tag == null ? "" : tag.toLowerCase();
        return t.startsWith("pt") ? pt : t.startsWith("es") ? es : en;
    }
}

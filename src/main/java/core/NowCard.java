/*
 * Decides which situation the Now card shows and builds its texts and buttons. The static helpers
 * read only a HomeState, pick a state by fixed priority and fall back from the detailed readings
 * to the snapshot, with -999 as the shared "no value" marker. The instance methods write into
 * views that the host assigns to the public fields after construction; each returns without doing
 * anything while those fields are still null.
 */
package core;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import launcher.UiKit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Now" card: what matters at this moment (stateOf) and its texts. HomeActivity.createCard("now") builds its
 * views (status, title, subtitle, detail, actions; cardView = the card); refreshStatusCard fills them through
 * showCard/showDefault/setActions.
 */
public class NowCard {
    /** A trip counts as just ended for this long after it ended. */
    static final long TRIP_ENDED_MS = 10 * 60_000L;
    public final UiKit ui;
    public View cardView;
    public NumberFormat decimalFormat, integerFormat;
    public TextView status, title, subtitle, detail;
    public LinearLayout actions;
    /**
     * Key of the buttons last built; it starts empty, so a first setActions with no buttons
     * matches and builds nothing.
     */
    String shownActions = "";

    /**
     * Both formats follow ui.locale; the decimal one keeps at most one fraction digit, so 12.34
     * becomes "12.3" in an English locale.
     */
    public NowCard(UiKit ui, Context host) {
        this.ui = ui;
        decimalFormat = NumberFormat.getNumberInstance(ui.locale);
        decimalFormat.setMaximumFractionDigits(1);
        integerFormat = NumberFormat.getIntegerInstance(ui.locale);
    }

    /**
     * 1 driving, 2 charging, 3 plugged in (fresh details only), 4 a suggested trip (only passed in while stopped),
     * 5 a trip that just ended, 6 battery under 20 %, 0 nothing special; in that order.
     */
    public static int stateOf(HomeState s) {
        BydDetails.Values d = s.details;
        if (s.moving) return 1;
        if (d != null && d.charging()) return 2;
        if (d != null && d.plugged()) return 3;
        // A suggestion counts only with a non-empty name; a missing or empty name falls through to
        // the ended-trip check.
        if (s.suggestionJson != null && !s.suggestionJson.optString("name", "").isEmpty()) return 4;
        if (endedTrip(s) != null) return 5;
        double soc = socPercent(s);
        // Low battery needs a real reading: the -999 from socPercent fails isValid, so an unknown
        // level gives 0 rather than 6; 19.5 gives 6 and 20 gives 0.
        return isValid(soc) && soc < 20 ? 6 : 0;
    }

    /** The trip the card shows (the live one while in P, else the last one kept), if it ended a short while ago. */
    static JSONObject endedTrip(HomeState s) {
        if (s.tripJson == null) return null;
        JSONObject t = s.tripJson.optJSONObject("live");
        // Without a live trip, without a snapshot, or with gearRaw other than 3, the first entry
        // of the kept trips list is used instead.
        if (t == null || s.snapshot == null || s.snapshot.gearRaw != 3) {
            JSONArray trips = s.tripJson.optJSONArray("trips");
            t = trips == null ? null : trips.optJSONObject(0);
        }
        // A trip with no distance, or one still flagged on, has not ended.
        if (t == null || t.optDouble("km", 0) <= 0 || t.optBoolean("on", false)) return null;
        // The end is the start plus the duration in minutes; a start of 1 000 000 ms with min 5
        // ends at 1 300 000 ms.
        long end = t.optLong("start", 0) + t.optLong("min", 0) * 60_000L;
        // Accepted from one minute before the computed end until just under TRIP_ENDED_MS after
        // it: with the end at 1 300 000, nowMs from 1 240 000 to 1 899 999 qualifies, and a zero
        // end never does.
        return end > 0 && s.nowMs - end < TRIP_ENDED_MS && s.nowMs >= end - 60_000L ? t : null;
    }

    public static boolean isValid(double v) {
        // -999 is the helpers' "no reading" marker, so it is rejected along with NaN and the
        // infinities.
        return v != -999 && !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /** 45 → "45 min", 125 → "2 h 05 min". */
    public static String formatMinutes(long minutes) {
        // Minutes are zero-padded only past an hour; a negative input takes the first branch, so
        // -5 gives "-5 min".
        return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + String.format("%02d", minutes % 60) + " min";
    }

    /** The car's range: the details' reading, else the snapshot's; -999 when neither. */
    public static double rangeKm(HomeState s) {
        // A negative or invalid range from the details falls back to the snapshot, which must pass
        // the same checks.
        if (s.details != null && isValid(s.details.rangeKm) && s.details.rangeKm >= 0) return s.details.rangeKm;
        BydVehicle.Snapshot v = s.snapshot;
        return v != null && isValid(v.rangeKm) && v.rangeKm >= 0 ? v.rangeKm : -999;
    }

    /** The battery %: the details' reading, else the snapshot's; -999 when neither. */
    public static double socPercent(HomeState s) {
        // Only 0 to 100 counts as a reading; NaN fails both comparisons and falls through too, so
        // the snapshot is tried next.
        if (s.details != null && s.details.socPct >= 0 && s.details.socPct <= 100) return s.details.socPct;
        BydVehicle.Snapshot v = s.snapshot;
        return v != null && v.socPct >= 0 && v.socPct <= 100 ? v.socPct : -999;
    }

    public String formatClock(long timeMs) {
        // The pattern follows the system's 12/24-hour setting on every call, so a change to that
        // setting shows at the next refresh.
        return new SimpleDateFormat(DateFormat.is24HourFormat(ui.context) ? "HH:mm" : "h:mm a", ui.locale).format(new Date(timeMs));
    }

    public String formatCost(double cost) {
        // Always exactly two decimals in the UI locale after a fixed "R$ " prefix: 3.5 gives "R$
        // 3.50" in English and "R$ 3,50" in Portuguese.
        NumberFormat f = NumberFormat.getNumberInstance(ui.locale);
        f.setMinimumFractionDigits(2);
        f.setMaximumFractionDigits(2);
        return "R$ " + f.format(cost);
    }

    /** "80% · 320 km"; "—" when the car gives neither. */
    public String statusLine(HomeState s) {
        double soc = socPercent(s), km = rangeKm(s);
        // The percent is rounded to a whole number and the range is grouped in the locale: 79.6
        // and 1234.4 give "80%" and "1,234 km" in English.
        String a = isValid(soc) ? Math.round(soc) + "%" : "", b = isValid(km) ? integerFormat.format(Math.round(km)) + " km" : "";
        // The middle dot joins the two values only when both exist, so a missing value never
        // leaves a stray separator.
        return a.isEmpty() && b.isEmpty() ? "\u2014" : a.isEmpty() ? b : b.isEmpty() ? a : a + " \u00b7 " + b;
    }

    public void showCard(String kicker, int color, String title, String line2, String line3) {
        // A null title means the card's views have not been built yet, and nothing is written.
        if (this.title == null) return;
        UiKit.setText(status, kicker);
        if (status != null) status.setTextColor(color);
        UiKit.setText(this.title, title);
        UiKit.setText(subtitle, line2);
        UiKit.setText(detail, line3);
    }

    /** Nothing special: the battery, the outside temperature and today's driving. */
    public void showDefault(HomeState s) {
        // Prefers the snapshot's outside temperature when it is above -100 °C, else the details'
        // reading, which is checked again below, so -999 or NaN yields no line.
        double out = s.snapshot != null && s.snapshot.outTempC > -100 ? s.snapshot.outTempC : s.details != null ? s.details.outC : -999;
        String line2 = isValid(out) && out > -100 ? ui.pick("Fora ", "Exterior ", "Outside ") + decimalFormat.format(out) + " \u00b0C" : "";
        JSONObject today = s.tripJson == null ? null : s.tripJson.optJSONObject("today");
        // Today's line appears only when the count n in today's object is positive.
        String line3 = today == null || today.optInt("n") <= 0 ? ""
                : ui.pick("Hoje: ", "Hoy: ", "Today: ") + decimalFormat.format(today.optDouble("km")) + " km \u00b7 "
                        + formatMinutes(today.optLong("min"));
        showCard(ui.pick("Parado", "Detenido", "Parked"), ui.theme.textSecondary, statusLine(s), line2, line3);
        // With no arguments the row is cleared, unless it is already empty.
        setActions();
    }

    /** The buttons, in groups of four: label, icon path, "1" primary / "0", the click listener; rebuilt only when they change. */
    public void setActions(Object... a) {
        if (actions == null) return;
        StringBuilder key = new StringBuilder();
        // The key is built from each group's label, primary flag and listener class; a trailing
        // partial group is ignored here and in the build loop.
        for (int i = 0; i + 3 < a.length; i += 4) key.append(a[i]).append('|').append(a[i + 2]).append(a[i + 3].getClass().getName()).append(';');
        // An unchanged key keeps the existing buttons, so repeated refreshes do not rebuild the
        // row.
        if (key.toString().equals(shownActions)) return;
        shownActions = key.toString();
        actions.removeAllViews();
        for (int i = 0; i + 3 < a.length; i += 4) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(46));
            // Each button after the first gets a 10 dp gap on its left, and every button is 46 dp
            // tall.
            if (i > 0) lp.leftMargin = ui.dp(10);
            actions.addView(ui.button((String) a[i], (String) a[i + 1], "1".equals(a[i + 2]), (View.OnClickListener) a[i + 3]), lp);
        }
    }
}

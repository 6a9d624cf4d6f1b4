/*
 * Builds the charge card and fills the route and logbook cards from JSON state, keeping public
 * handles on every view so other code can update them. The update methods return until their key
 * view exists, then read optional JSON fields with defaults, so missing keys show as em dashes or
 * empty text instead of failing. Route progress carries state across calls: the first or largest
 * remaining distance seen for a route name is kept as that route's total.
 */
package app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import core.NowCard;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import launcher.UiKit;
import org.json.JSONArray;
import org.json.JSONObject;
import ui.IconView;
import ui.MonthView;
import ui.RouteView;

/**
 * The charge, clock, route and logbook cards. The charge card is built here (chargeCard) and filled by
 * HomeActivity.refreshDisplay; the clock by updateClock; the route from the app's navigation state
 * (updateRoute) and the logbook from its trips (updateLogbook).
 */
public class InfoCards {
    static final String BOLT = "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z";
    /**
     * Seven days in milliseconds. Only trips that started within this window feed the logbook's
     * headline average.
     */
    static final long WEEK_MS = 7L * 24 * 3600_000L;
    public final UiKit ui;
    public NumberFormat numberFormat, moneyFormat;
    public TextView socText, statusText, addedText, detailText, peakText, etaText;
    public IconView statusIcon;
    public ChargeCurveView curveView;
    public TextView clockTime, clockDate;
    public String shownTime;
    public MonthView calendar;
    public TextView routeStatus, routeTitle, routeSubtitle, routeInfo, nextStep, nextDistance, routeNote;
    public RouteView routeView;
    public IconView nextIcon;
    public LinearLayout nextBar, searchButton;
    public TextView logbookStatus, logbookValue, logbookUnit, logbookSummary, logbookWarning;
    /**
     * Four slots for the logbook rows. Each slot holds the row's date view at index 0 and its
     * details view at index 1, and updateLogbook skips a slot that is still null.
     */
    public TextView[][] logbookRows = new TextView[4][];
    /** the route's distance when first seen, for its progress */
    String routeName = "";
    /**
     * -1 means no total is known yet.
     */
    int routeTotalM = -1;

    public InfoCards(UiKit ui, Context host) {
        this.ui = ui;
        numberFormat = NumberFormat.getNumberInstance(ui.locale);
        numberFormat.setMaximumFractionDigits(1);
    }

    /** 45 → "45 min", 135 → "2 h 15 min". */
    public static String formatDuration(long minutes) {
        // Hours are not zero-padded, and a whole hour still shows its minutes, so 65 gives "1 h 5
        // min" and 120 gives "2 h 0 min".
        return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min";
    }

    public String formatTime(long timeMs) {
        // Checks the device's 12/24-hour setting on every call and builds a new formatter each
        // time.
        return new SimpleDateFormat(DateFormat.is24HourFormat(ui.context) ? "HH:mm" : "h:mm a", ui.locale).format(new Date(timeMs));
    }

    public ViewGroup chargeCard() {
        LinearLayout c = ui.card(16);
        LinearLayout h = ui.header(BOLT, ui.pick("Carga", "Carga", "Charging"));
        h.addView(statusIcon = new IconView(ui.context, BOLT, ui.theme.textSecondary), new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)));
        h.addView(statusText = ui.label(15f, ui.theme.textSecondary, ui.theme.medium));
        c.addView(h);
        LinearLayout top = new LinearLayout(ui.context);
        top.setGravity(Gravity.BOTTOM);
        (socText = ui.label(44f, ui.theme.textPrimary, ui.theme.display)).setText("\u2014");
        top.addView(socText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        top.addView(addedText = ui.label(20f, ui.theme.accent, ui.theme.medium));
        c.addView(top);
        curveView = new ChargeCurveView(ui.context);
        // Hidden but still taking its space (INVISIBLE, not GONE) until other code shows it.
        curveView.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        lp.topMargin = lp.bottomMargin = ui.dp(6);
        c.addView(curveView, lp);
        c.addView(detailText = ui.label(15f, ui.theme.textSecondary, ui.theme.regular));
        c.addView(peakText = ui.label(15f, ui.theme.textSecondary, ui.theme.regular));
        (etaText = ui.label(16f, ui.theme.textPrimary, ui.theme.regular)).setSingleLine(false);
        etaText.setMaxLines(2);
        c.addView(etaText);
        return c;
    }

    /** The logbook card from the app's trips ({ready, trips:[{day, time, start, km, min, kwh, p100, cost}], totals, today}). */
    public void updateLogbook(JSONObject trips, long nowMs) {
        if (logbookValue == null || trips == null) return;
        JSONArray list = trips.optJSONArray("trips");
        int n = list == null ? 0 : list.length();
        double km = 0, kwh = 0;
        for (int i = 0; i < n; i++) {
            JSONObject t = list.optJSONObject(i);
            // Trips older than seven days are left out. A missing start reads as 0, which puts the
            // trip far outside the window for any current nowMs.
            if (t != null && nowMs - t.optLong("start") < WEEK_MS) {
                km += t.optDouble("km", 0);
                kwh += t.optDouble("kwh", 0);
            }
        }
        // Total kWh per 100 km over the week, shown only from 1 km on; for example 8 kWh over 50
        // km gives 16.
        UiKit.setText(logbookValue, km >= 1 ? numberFormat.format(kwh * 100 / km) : "\u2014");
        JSONObject today = trips.optJSONObject("today");
        // Today's distance shows only when today's trip count is positive.
        UiKit.setText(logbookStatus, today == null || today.optInt("n") <= 0 ? ""
                : ui.pick("Hoje ", "Hoy ", "Today ") + numberFormat.format(today.optDouble("km")) + " km");
        for (int i = 0; i < logbookRows.length; i++) {
            TextView[] row = logbookRows[i];
            // Row i shows the i-th trip in the whole list, not only the weekly ones. Rows past the
            // list's end have their parent view hidden.
            JSONObject t = i < n ? list.optJSONObject(i) : null;
            if (row == null) continue;
            ((View) row[0].getParent()).setVisibility(t == null ? View.GONE : View.VISIBLE);
            if (t == null) continue;
            double p100 = t.optDouble("p100", -999);
            UiKit.setText(row[0], t.optString("day", "") + " " + t.optString("time", ""));
            // For example "12.4 km · 25 min · 15.2". The third part appears only when p100, which
            // defaults to -999, passes NowCard.isValid.
            UiKit.setText(row[1], numberFormat.format(t.optDouble("km", 0)) + " km \u00b7 " + formatDuration(t.optLong("min"))
                    + (NowCard.isValid(p100) ? " \u00b7 " + numberFormat.format(p100) : ""));
        }
        JSONObject all = trips.optJSONObject("totals");
        String sum = "";
        if (all != null && all.optInt("n") > 0) {
            sum = all.optInt("n") + ui.pick(" viagens \u00b7 ", " viajes \u00b7 ", " trips \u00b7 ") + numberFormat.format(all.optDouble("km")) + " km \u00b7 "
                    + numberFormat.format(all.optDouble("kwh")) + " kWh";
            double cost = all.optDouble("cost", 0);
            // The cost appears only when positive, with exactly two decimals in the UiKit locale.
            if (cost > 0) sum += " \u00b7 R$ " + String.format(ui.locale, "%.2f", cost);
        }
        UiKit.setText(logbookSummary, sum);
        boolean empty = n == 0;
        // The warning shows only when there are no trips. A false "ready" explains that logging
        // has not started; otherwise it says nothing has been logged yet.
        logbookWarning.setVisibility(empty ? View.VISIBLE : View.GONE);
        UiKit.setText(logbookWarning, !trips.optBoolean("ready")
                ? ui.pick("O di\u00e1rio come\u00e7a a contar com o som do motor ligado.", "El diario empieza a contar con el sonido del motor encendido.",
                        "The logbook starts counting with the engine sound on.")
                : ui.pick("Nenhuma viagem registrada ainda.", "Ning\u00fan viaje registrado todav\u00eda.", "No trips logged yet."));
    }

    /** The route card from the app's navigation state ({on, name, sub, m, secs, traffic, etaTxt, leftTxt}). */
    public void updateRoute(JSONObject nav) {
        if (routeTitle == null || nav == null) return;
        boolean on = nav.optBoolean("on");
        String name = nav.optString("name", "");
        // When no route is on, the distance is -1 metres, whatever the payload holds.
        int m = on ? nav.optInt("m", -1) : -1;
        // A new route name, or more distance left than the stored total, such as after a longer
        // reroute, resets the total to the current distance.
        if (!name.equals(routeName) || m > routeTotalM) routeTotalM = m;
        routeName = name;
        // Progress is the fraction already driven, so 3000 m left of 12000 gives 0.75. An active
        // route without a distance gives 0, and no route gives -1.
        float progress = m > 0 && routeTotalM > 0 ? 1f - (float) m / routeTotalM : on ? 0f : -1f;
        // The route view is redrawn only when progress actually changes.
        if (progress != routeView.progress) {
            routeView.progress = progress;
            routeView.invalidate();
        }
        String eta = nav.optString("etaTxt", ""), left = nav.optString("leftTxt", "");
        UiKit.setText(routeStatus, on && !eta.isEmpty() ? ui.pick("Chegada ", "Llegada ", "Arrival ") + eta : "");
        UiKit.setText(routeTitle, on ? name : ui.pick("Sem rota", "Sin ruta", "No route"));
        UiKit.setText(routeSubtitle, on ? nav.optString("sub", "") : ui.pick("Para onde vamos?", "\u00bfA d\u00f3nde vamos?", "Where to?"));
        UiKit.setText(routeInfo, !on ? "" : left + (nav.optBoolean("traffic") ? ui.pick(" \u00b7 com tr\u00e2nsito", " \u00b7 con tr\u00e1fico", " \u00b7 with traffic") : ""));
        // The no-GPS note shows while a route is on but no distance is known.
        UiKit.setText(routeNote, on && m < 0 ? ui.pick("Sem posi\u00e7\u00e3o do GPS agora.", "Sin posici\u00f3n del GPS ahora.", "No GPS fix right now.") : "");
        // The search button appears only when there is no route.
        searchButton.setVisibility(on ? View.GONE : View.VISIBLE);
    }
}

/*
 * Builds the vehicle dashboard cards as LinearLayout trees and keeps public handles on the text
 * views, gauges, icons and tiles inside them so other code can fill them later. The card builders
 * and tile helpers must run before the update and bind methods, which return early while their key
 * fields are still null. Numbers show at most one fraction digit in the UiKit locale, and missing
 * values show as an em dash. Each tile's highlight state is cached in its tag so repeated binds
 * skip rebuilding backgrounds.
 */
package app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fenrilor.evsoundbyd.data.BydDetails;
import core.NowCard;
import core.ClimateController;
import core.ClimateState;
import java.text.NumberFormat;
import launcher.Drawables;
import launcher.Theme;
import launcher.UiKit;
import org.json.JSONObject;
import ui.IconView;
import ui.TyreView;

/**
 * The vehicle cards: battery, battery health, consumption, volume (built here), trip, tyres, climate and the EvSound
 * shortcuts (built by HomeActivity.createCard with shortcutRow/shortcut/climateZone/climateButton). HomeActivity
 * fills most values (refreshDisplay, updateVolumeDisplay); update(trip), update(climate) and bindDetails the rest.
 */
public class DashboardPanel {
    /**
     * Icon path for the charge status icon in the battery card.
     */
    static final String BOLT = "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z";

    /** A level bar (0..1) in its colour. */
    public static class Gauge extends View {
        public int color;
        /**
         * Kept within 0..1 by setLevel.
         */
        float level;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Gauge(Context c, int color) {
            super(c);
            this.color = color;
        }

        /**
         * Clamps first, so 1.3 becomes 1 and -0.2 becomes 0. It redraws only when the clamped
         * value differs from the stored one, so repeated equal updates cost no redraw.
         */
        public void setLevel(float level) {
            level = Math.max(0f, Math.min(1f, level));
            if (level != this.level) {
                this.level = level;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float h = getHeight(), w = getWidth();
            paint.setColor(0x33808080);
            // The track is a pill: the full width with corner radius h/2, in translucent grey.
            canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
            paint.setColor(color);
            // The fill is never narrower than h, so a small level still shows a round cap; for
            // example w=300, h=12, level 0.02 draws 12 px wide, not 6. Level 0 draws no fill at
            // all.
            if (level > 0) canvas.drawRoundRect(new RectF(0, 0, Math.max(h, w * level), h), h / 2, h / 2, paint);
        }
    }

    public final UiKit ui;
    public NumberFormat numberFormat;
    public TextView socText, bmsText, rangeText, energyText, lowVoltText, chargeStatusText, sohText, cellVoltText, cellDiffText,
            batTempText, packText, batteryNoteText, tyreNote, cons50Text, consAvgText, energyTotalText, powerText,
            mediaValue, evsValue, tripValue, averageValue, tripAValue, tripBValue, odometerLabel, odometerValue, engineLabel,
            themeLabel, pauseLabel, lastLabel, climateStatus, climateNote;
    public Gauge socGauge, mediaGauge, evsGauge;
    public IconView chargeIcon, lastClimateIcon, acIcon, demistIcon, ventIcon;
    public TyreView tyreView;
    public View lastTile, engineTile, carTile, skinTile, themeTile, mapTile, adasTile, pauseTile, adasView;
    public LinearLayout driverZone, passengerZone;
    public View acButton, demistButton, ventButton;

    public DashboardPanel(UiKit ui, Context host) {
        this.ui = ui;
        // One formatter per panel in the UiKit locale. With at most one fraction digit, 12.345
        // shows as 12.3 with the locale's decimal sign.
        numberFormat = NumberFormat.getNumberInstance(ui.locale);
        numberFormat.setMaximumFractionDigits(1);
    }

    public String formatNumber(double value) {
        return numberFormat.format(value);
    }

    /**
     * A 15sp secondary-coloured, full-width line appended to the given column. It holds the loose
     * notes under a card's rows.
     */
    TextView small(LinearLayout into) {
        TextView t = ui.label(15f, ui.theme.textSecondary, ui.theme.regular);
        into.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return t;
    }

    /**
     * A vertical column placed 6dp below what came before. Zero height with weight 1 lets it take
     * the height the card's other children leave.
     */
    LinearLayout rows(ViewGroup card) {
        LinearLayout rows = new LinearLayout(ui.context);
        rows.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        lp.topMargin = ui.dp(6);
        card.addView(rows, lp);
        return rows;
    }

    /**
     * Builds the battery card and stores each view in its field for later filling. From top to
     * bottom: the header, the large charge text with range beside it, the gauge in the theme's
     * success colour, the charge icon with its status line, then the energy, BMS and low-voltage
     * lines.
     */
    public ViewGroup batteryCard() {
        LinearLayout c = ui.card(16);
        c.addView(ui.header("S R3 7 19 17 2 M21 10.5 V13.5", ui.pick("Bateria", "Bater\u00eda", "Battery")));
        LinearLayout top = new LinearLayout(ui.context);
        top.setGravity(Gravity.BOTTOM);
        (socText = ui.label(48f, ui.theme.textPrimary, ui.theme.display)).setText("\u2014");
        top.addView(socText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        top.addView(rangeText = ui.label(22f, ui.theme.textSecondary, ui.theme.regular));
        c.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        socGauge = new Gauge(ui.context, ui.theme.success);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(12));
        lp.topMargin = ui.dp(8);
        c.addView(socGauge, lp);
        LinearLayout status = new LinearLayout(ui.context);
        status.setGravity(Gravity.CENTER_VERTICAL);
        // chargeIcon is kept so its colour can follow the charging state; it is fixed at 20x20dp
        // beside the status text.
        status.addView(chargeIcon = new IconView(ui.context, BOLT, ui.theme.textSecondary), new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
        chargeStatusText = ui.label(17f, ui.theme.textSecondary, ui.theme.medium);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        sp.leftMargin = ui.dp(6);
        status.addView(chargeStatusText, sp);
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        stp.topMargin = ui.dp(10);
        c.addView(status, stp);
        LinearLayout r = rows(c);
        energyText = small(r);
        bmsText = small(r);
        lowVoltText = small(r);
        return c;
    }

    public ViewGroup healthCard() {
        LinearLayout c = ui.card(16);
        c.addView(ui.header("S M12 20 C7 16.5 3.5 13.5 3.5 9.5 C3.5 6.8 5.6 4.8 8.1 4.8 C9.7 4.8 11.1 5.7 12 7 C12.9 5.7 14.3 4.8 15.9 4.8 C18.4 4.8 20.5 6.8 20.5 9.5 C20.5 13.5 17 16.5 12 20 Z",
                ui.pick("Sa\u00fade da bateria", "Salud de la bater\u00eda", "Battery health")));
        LinearLayout r = rows(c);
        // ui.row returns the row's views; index 1 is the value view kept for filling, and the
        // label needs no later update.
        sohText = ui.row(r, ui.pick("Sa\u00fade (SOH)", "Salud (SOH)", "Health (SOH)"), 17f)[1];
        cellVoltText = ui.row(r, ui.pick("C\u00e9lulas m\u00edn / m\u00e1x", "Celdas m\u00edn / m\u00e1x", "Cells min / max"), 17f)[1];
        cellDiffText = ui.row(r, ui.pick("Diferen\u00e7a", "Diferencia", "Difference"), 17f)[1];
        batTempText = ui.row(r, ui.pick("Temperatura", "Temperatura", "Temperature"), 17f)[1];
        packText = ui.row(r, ui.pick("Pacote", "Paquete", "Pack"), 17f)[1];
        (batteryNoteText = small(r)).setSingleLine(false);
        return c;
    }

    public ViewGroup consumptionCard() {
        LinearLayout c = ui.card(16);
        c.addView(ui.header("S K12 14 8.5 180 180 M12 14 L16.5 9", ui.pick("Consumo", "Consumo", "Consumption")));
        LinearLayout top = new LinearLayout(ui.context);
        top.setGravity(Gravity.BOTTOM);
        (cons50Text = ui.label(40f, ui.theme.textPrimary, ui.theme.display)).setText("\u2014");
        top.addView(cons50Text);
        TextView unit = ui.label(15f, ui.theme.textSecondary, ui.theme.regular);
        unit.setText(ui.pick("kWh/100 km \u00b7 \u00faltimos 50 km", "kWh/100 km \u00b7 \u00faltimos 50 km", "kWh/100 km \u00b7 last 50 km"));
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        up.leftMargin = ui.dp(10);
        up.bottomMargin = ui.dp(6);
        top.addView(unit, up);
        c.addView(top);
        LinearLayout r = rows(c);
        consAvgText = ui.row(r, ui.pick("M\u00e9dia", "Media", "Average"), 17f)[1];
        energyTotalText = ui.row(r, ui.pick("Energia total", "Energ\u00eda total", "Total energy"), 17f)[1];
        powerText = ui.row(r, ui.pick("Pot\u00eancia agora", "Potencia ahora", "Power now"), 17f)[1];
        return c;
    }

    /**
     * Two value rows, each followed by an accent-coloured gauge that callers fill through
     * setLevel.
     */
    public ViewGroup volumeCard() {
        LinearLayout c = ui.card(16);
        c.addView(ui.header("S M4 9.5 H7.5 L12 5.5 V18.5 L7.5 14.5 H4 Z M15.5 9 C16.4 9.8 16.9 10.9 16.9 12 C16.9 13.1 16.4 14.2 15.5 15",
                ui.pick("Volume", "Volumen", "Volume")));
        LinearLayout r = rows(c);
        TextView[] m = ui.row(r, ui.pick("M\u00eddia", "Multimedia", "Media"), 18f);
        mediaValue = m[1];
        r.addView(mediaGauge = new Gauge(ui.context, ui.theme.accent), gaugeParams());
        TextView[] e = ui.row(r, ui.pick("Som do motor", "Sonido del motor", "Engine sound"), 18f);
        evsValue = e[1];
        r.addView(evsGauge = new Gauge(ui.context, ui.theme.accent), gaugeParams());
        return c;
    }

    /**
     * Returns a new params object on each call so the two gauges do not share one.
     */
    LinearLayout.LayoutParams gaugeParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(10));
        lp.topMargin = ui.dp(8);
        return lp;
    }

    /** The live trip (the app's "tripc": km, min, p100 …) in the trip card. */
    public void update(JSONObject trip) {
        // Returns until the trip card has set tripValue. Missing keys default to -999, and that
        // value then goes through NowCard.isValid.
        if (tripValue == null || trip == null) return;
        double km = trip.optDouble("km", -999), p100 = trip.optDouble("p100", -999);
        UiKit.setText(tripValue, NowCard.isValid(km) ? formatNumber(km) + " km" : "\u2014");
        // The average also needs p100 above zero, so a trip reporting 0 kWh/100 km shows an em
        // dash.
        UiKit.setText(averageValue, NowCard.isValid(p100) && p100 > 0 ? formatNumber(p100) + " kWh/100 km" : "\u2014");
    }

    /** The climate card: outside temperature, setpoints, which functions are on, and a command still on its way. */
    public void update(ClimateState s, double outTempC, boolean hasTarget) {
        // Only climateStatus is checked. The zones and the three icons are used afterwards without
        // checks, so this runs only after the whole climate card is built.
        if (climateStatus == null) return;
        Theme p = ui.theme;
        // A temperature at or below -100 °C counts as no reading and leaves the text empty.
        UiKit.setText(climateStatus, NowCard.isValid(outTempC) && outTempC > -100
                ? ui.pick("Fora ", "Exterior ", "Outside ") + formatNumber(outTempC) + " \u00b0C" : "");
        // The state counts as known only when ac is exactly 0 or 1. Otherwise all three icons are
        // dimmed, whatever defrost and vent say.
        boolean known = s != null && (s.ac == 0 || s.ac == 1);
        // The setpoint view is read from the zone's tag, set in climateZone. A null state passes
        // -999 to formatTemp.
        UiKit.setText((TextView) driverZone.getTag(), ClimateController.formatTemp(s == null ? -999 : s.tempLeft));
        UiKit.setText((TextView) passengerZone.getTag(), ClimateController.formatTemp(s == null ? -999 : s.tempRight));
        acIcon.setColor(!known ? p.dimColor : s.ac == 1 ? p.accent : p.textPrimary);
        demistIcon.setColor(!known ? p.dimColor : s.defrost == 1 ? p.accent : p.textPrimary);
        ventIcon.setColor(!known ? p.dimColor : s.vent == 1 ? p.accent : p.textPrimary);
        // A pending target takes priority over the not-reporting note; a known state with no
        // target clears the note.
        UiKit.setText(climateNote, hasTarget ? ui.pick("Enviando ao carro\u2026", "Enviando al veh\u00edculo\u2026", "Sending to the car\u2026")
                : known ? "" : ui.pick("O carro n\u00e3o informa o clima agora.", "El veh\u00edculo no informa el clima ahora.",
                        "The car isn't reporting its climate now."));
    }

    /** The car's trip counters (the details) and the app's state (HomeProvider "quick") on the shortcuts. */
    public void bindDetails(BydDetails.Values v, JSONObject app) {
        // The two halves are independent: the trip counters need tripAValue and v, and the
        // shortcut tiles below need engineTile and app.
        if (tripAValue != null && v != null) {
            UiKit.setText(tripAValue, NowCard.isValid(v.tripAKm) ? formatNumber(v.tripAKm) + " km" : "\u2014");
            UiKit.setText(tripBValue, NowCard.isValid(v.tripBKm) ? formatNumber(v.tripBKm) + " km" : "\u2014");
            // The odometer is rounded to whole km with grouping, so 12345.6 shows as 12,346 in an
            // English locale.
            UiKit.setText(odometerValue, NowCard.isValid(v.odoKm) ? NumberFormat.getIntegerInstance(ui.locale).format(Math.round(v.odoKm)) + " km" : "\u2014");
        }
        if (engineTile == null || app == null) return;
        String engine = app.optString("engine", "");
        // Engine sound counts as on for any non-empty value other than "off". An empty value
        // leaves the tile unhighlighted and the label without a suffix.
        boolean on = !engine.isEmpty() && !"off".equals(engine);
        mark(engineTile, on);
        UiKit.setText(engineLabel, ui.pick("Som do motor", "Sonido del motor", "Engine sound")
                + (engine.isEmpty() ? "" : on ? ui.pick(": ligado", ": encendido", ": on") : ui.pick(": desligado", ": apagado", ": off")));
        // labelOf reads the label from the inner tile that shortcut leaves in lastTile. Missing
        // names fall back to the localized defaults.
        UiKit.setText(labelOf(carTile), app.optString("carName", ui.pick("Carro", "Veh\u00edculo", "Car")));
        UiKit.setText(labelOf(skinTile), app.optString("skinName", ui.pick("Skin do painel", "Skin del panel", "Panel skin")));
        UiKit.setText(themeLabel, app.optString("lightNow", ui.pick("Claro / escuro", "Claro / oscuro", "Light / dark")));
        String map = app.optString("map", "");
        // The map tile is highlighted whenever the app reports any map name, and that name
        // replaces the default label.
        mark(mapTile, !map.isEmpty());
        UiKit.setText(labelOf(mapTile), map.isEmpty() ? ui.pick("Mapa no painel", "Mapa en el panel", "Map on the panel") : map);
        String adas = app.optString("adas", "");
        // ADAS is dimmed to 40% opacity instead of tinted when the app reports nothing.
        adasTile.setAlpha(adas.isEmpty() ? 0.4f : 1f);
        UiKit.setText(labelOf(adasTile), adas.isEmpty() ? "ADAS" : "ADAS \u00b7 " + adas);
        // A missing "paused" key reads as false, which leaves the tile plain and the label on
        // Pause.
        boolean paused = app.optBoolean("paused");
        mark(pauseTile, paused);
        UiKit.setText(pauseLabel, paused ? ui.pick("Retomar", "Reanudar", "Resume") : ui.pick("Pausar", "Pausar", "Pause"));
    }

    static TextView labelOf(View tile) {
        // Child 1 is the label added after the icon in shortcut's inner tile. A null tile gives
        // null.
        return tile == null ? null : (TextView) ((ViewGroup) tile).getChildAt(1);
    }

    void mark(View tile, boolean on) {
        // The last state is cached in the tag as a Boolean, so a repeat bind with the same state
        // skips the background rebuild. A tile whose tag is not yet a Boolean is always repainted.
        if (tile == null || Boolean.valueOf(on).equals(tile.getTag())) return;
        tile.setTag(on);
        Theme p = ui.theme;
        // On blends 35% of the accent into the tile colour, and off restores the plain tile
        // colour, both at the 16dp radius shortcut uses.
        tile.setBackground(Drawables.rounded(on ? Theme.blend(p.tileColor, p.accent, 0.35) : p.tileColor, ui.dp(16), 0, 0));
    }

    /** A row of shortcut tiles in the card's column. */
    public LinearLayout shortcutRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(ui.context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        // Every row after the first gets an 8dp gap, and each row takes an equal share of the
        // parent's height.
        if (parent.getChildCount() > 0) lp.topMargin = ui.dp(8);
        parent.addView(row, lp);
        return row;
    }

    /** A shortcut: the tile (icon and label, tap) and, when given, a "previous" (second) and a "more" (third) button beside it. */
    public View shortcut(LinearLayout row, String iconPath, String label, View.OnClickListener tap, View.OnClickListener second,
            View.OnClickListener third) {
        LinearLayout cell = new LinearLayout(ui.context);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        // The optional back button sits left of the tile at a fixed 30x40dp.
        if (second != null) cell.addView(ui.iconButton("S M15 6 L9 12 L15 18", ui.theme.textPrimary, 0, second),
                new LinearLayout.LayoutParams(ui.dp(30), ui.dp(40)));
        LinearLayout tile = new LinearLayout(ui.context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(Drawables.rounded(ui.theme.tileColor, ui.dp(16), 0, 0));
        tile.addView(new IconView(ui.context, iconPath, ui.theme.iconColor), new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)));
        TextView t = ui.label(14f, ui.theme.textPrimary, ui.theme.medium);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setText(label);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tp.topMargin = ui.dp(2);
        tile.addView(t, tp);
        tile.setOnClickListener(tap);
        // The tile takes whatever width the side buttons leave.
        cell.addView(tile, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        if (third != null) cell.addView(ui.iconButton("F O6 12 1.6 O12 12 1.6 O18 12 1.6", ui.theme.textPrimary, 0, third),
                new LinearLayout.LayoutParams(ui.dp(30), ui.dp(40)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
        // Cells after the first in a row get an 8dp gap, and each cell takes an equal share of the
        // row's width.
        if (row.getChildCount() > 0) lp.leftMargin = ui.dp(8);
        row.addView(cell, lp);
        // Callers read lastTile and lastLabel right after this call to keep handles on this tile;
        // the next call overwrites both.
        lastTile = tile;
        lastLabel = t;
        return cell;
    }

    /** A zone of the climate card: whose it is and its setpoint (the zone's tag). */
    public LinearLayout climateZone(LinearLayout zones, boolean driver) {
        LinearLayout z = new LinearLayout(ui.context);
        z.setOrientation(LinearLayout.VERTICAL);
        z.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView who = ui.label(14f, ui.theme.textSecondary, ui.theme.regular);
        who.setText(driver ? ui.pick("Motorista", "Conductor", "Driver") : ui.pick("Passageiro", "Pasajero", "Passenger"));
        z.addView(who);
        TextView t = ui.label(36f, ui.theme.textPrimary, ui.theme.display);
        t.setText("\u2014");
        z.addView(t);
        // The tag carries the setpoint view so update can find it from driverZone or
        // passengerZone.
        z.setTag(t);
        zones.addView(z, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        return z;
    }

    /** A climate function button (icon over label); its icon is left in lastClimateIcon. */
    public View climateButton(LinearLayout row, String iconPath, String label, View.OnClickListener onClick) {
        LinearLayout b = new LinearLayout(ui.context);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Drawables.rounded(ui.theme.tileColor, ui.dp(14), 0, 0));
        // Every call overwrites lastClimateIcon, so it must be read before the next button is
        // added.
        b.addView(lastClimateIcon = new IconView(ui.context, iconPath, ui.theme.textPrimary), new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)));
        TextView t = ui.label(13f, ui.theme.textSecondary, ui.theme.regular);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setText(label);
        b.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        b.setOnClickListener(onClick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
        // Buttons after the first get an 8dp left gap and share the row's width equally.
        if (row.getChildCount() > 0) lp.leftMargin = ui.dp(8);
        row.addView(b, lp);
        return b;
    }
}

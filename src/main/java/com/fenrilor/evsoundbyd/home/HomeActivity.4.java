package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;

import app.AppModel;
import app.AppOrderStore;
import app.BootListener;
import app.BottomSheet;
import app.CallListener;
import app.ChargeCard;
import app.ChargeCurveView;
import app.ChargeTracker;
import app.DashboardPanel;
import app.DataSource;
import app.EnergyCost;
import app.FragmentCallbacks;
import app.HomeCallbacks;
import app.IconView;
import app.PackageStore;
import app.Palette;
import app.PositionListener;
import app.QuickPanel;
import app.SettingsSource;
import app.StatusHandler;
import app.StatusHolder;
import app.SubmitCallback;
import app.TabActivityState;
import app.TyreView;
import app.UiFactory;
import format.NumberText;
import strings.TextJoin;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONObject;

public class HomeActivity extends Activity implements StatusHandler, CallListener, PositionListener,
        BootListener, TabActivityState, SubmitCallback, FragmentCallbacks, HomeCallbacks {

    public final Handler mainHandler;
    public volatile boolean loading;

    public final DataSource dataSource;

    public AppModel appStore;
    public AppOrderStore layoutHelper;
    public DashboardPanel cardBuilder;
    public QuickPanel appLauncher;

    public final PackageStore packageStore;

    public LinearLayout bottomBar;
    public FrameLayout overlayFrame;
    public BottomSheet bottomSheet;
    public boolean backVisible;

    public volatile double lastValue;

    public JSONObject configJson;
    public BydVehicle.Snapshot vehicleSnapshot;
    public BydDetails.Values bydValues;
    public UiFactory uiFactory;
    public JSONObject lastSensorJson;
    public ChargeTracker chargeSession;

    public StatusHolder climateState;

    public long lastPollTime;
    public long lastTapTime2;
    public long dragStartTime;
    public final HashMap appIndexMap;

    public TextView clockText;
    public TextView footerText;
    public TextView bannerText;
    public TextView consumptionLabel;
    public TextView currentText;

    public ChargeCard chargeCard;
    public IconView backIcon;

    // Refreshes the battery, charging, cell, tyre and consumption readouts from the latest vehicle data.
    public final void refreshDisplay() {
        if (cardBuilder == null) return;

        if (cardBuilder.socText != null) {
            // -999 marks "no reading" throughout this method. BYD values win over the snapshot,
            // and a snapshot value is used only when it lies within 0–100.
            double soc = -999;
            if (bydValues != null && DashboardPanel.isValid(bydValues.socPct))      soc = bydValues.socPct;
            else if (vehicleSnapshot != null) {
                final double v = vehicleSnapshot.socPct;
                soc = (v >= 0 && v <= 100) ? v : -999;
            }
            if (DashboardPanel.isValid(soc)) {
                SpannableString s = new SpannableString(Math.round(soc) + "%");
                int last = s.length();
                // Only the last character, the "%", is shrunk to 45% size. For "87%" the span
                // covers index 2 to 3.
                s.setSpan(new RelativeSizeSpan(0.45f), last - 1, last, 0);
                // TextUtils.equals compares characters, not spans, so the text is set again only
                // when the number changes. This avoids needless relayouts on every refresh.
                if (!TextUtils.equals(cardBuilder.socText.getText(), s)) cardBuilder.socText.setText(s);
                // The ring level is a 0–1 fraction, so 87% becomes 0.87.
                cardBuilder.socRing.setLevel((float) soc / 100f);
                // Below 10% is critical, from 10% up to just under 20% is a warning, and 20% or
                // more is good.
                int ringCol = soc < 10 ? cardBuilder.ui.palette.critical
                        : soc < 20 ? cardBuilder.ui.palette.warning : cardBuilder.ui.palette.good;
                // The ring is redrawn only when its colour actually changes.
                if (cardBuilder.socRing.color != ringCol) {
                    cardBuilder.socRing.color = ringCol;
                    cardBuilder.socRing.invalidate();
                }
            }
            // An empty string clears the BMS line when there is no valid reading.
            UiFactory.setTextSafe(cardBuilder.bmsText, bydValues != null && DashboardPanel.isValid(bydValues.socBms)
                    ? NumberText.appendFormatted(cardBuilder.numberFormat, bydValues.socBms,
                            new StringBuilder().append(cardBuilder.ui.localize("BMS ", "BMS ", "BMS ")), " %")
                    : "");

            double range = -999;
            // The snapshot range is accepted only when it is not negative. Otherwise the field
            // shows "—".
            if (bydValues != null && DashboardPanel.isValid(bydValues.rangeKm)) range = bydValues.rangeKm;
            else if (vehicleSnapshot != null) {
                final double r = vehicleSnapshot.rangeKm;
                range = (r >= 0) ? r : -999;
            }
            UiFactory.setTextSafe(cardBuilder.rangeText,
                    DashboardPanel.isValid(range) ? cardBuilder.formatNumber(range) + " km" : "—");
            UiFactory.setTextSafe(cardBuilder.energyText,
                    bydValues != null && DashboardPanel.isValid(bydValues.energyKwh)
                            ? cardBuilder.numberFormat.format(bydValues.energyKwh) + " kWh " + cardBuilder.ui.localize("restantes", "restantes", "left")
                            : "");
            UiFactory.setTextSafe(cardBuilder.lowVoltText, bydValues != null && DashboardPanel.isValid(bydValues.v12)
                    ? NumberText.appendFormatted(cardBuilder.numberFormat, bydValues.v12, new StringBuilder("12 V: "), " V")
                    : "");

            int chCol = cardBuilder.ui.palette.muted;
            String chLine;
            // Branch order sets priority: charging, then charge complete, then cable or V2L, then
            // regenerating, then live power. A car that is both plugged and charging reports as
            // charging.
            if (bydValues != null && bydValues.charging()) {
                // Remaining minutes split into hours and minutes, so 135 becomes 2 h 15 min. The
                // suffix is omitted when the value is 0 or less.
                int h = bydValues.chgRestMin / 60, mi = bydValues.chgRestMin % 60;
                String rest = bydValues.chgRestMin > 0
                        ? " · " + cardBuilder.ui.localize("faltam " + h + " h " + mi + " min", "faltan " + h + " h " + mi + " min", h + " h " + mi + " min left") : "";
                chLine = cardBuilder.ui.localize("Carregando", "Cargando", "Charging")
                        + (DashboardPanel.isValid(bydValues.chgKw) && bydValues.chgKw > 0
                                ? NumberText.appendFormatted(cardBuilder.numberFormat, bydValues.chgKw, new StringBuilder(" · "), " kW") : "")
                        + rest;
                chCol = cardBuilder.ui.palette.accent;
            } else if (bydValues != null && bydValues.chgState == 3 && bydValues.plugged()) {
                chLine = cardBuilder.ui.localize("Carga completa", "Carga completa", "Charge complete");
                chCol = cardBuilder.ui.palette.accent;
            } else if (bydValues != null && bydValues.plugged()) {
                chLine = bydValues.chgGun == 5
                        ? cardBuilder.ui.localize("Fornecendo energia (V2L)", "Suministrando energía (V2L)", "Supplying power (V2L)")
                        : cardBuilder.ui.localize("Cabo de carga conectado", "Cable de carga conectado", "Charging cable connected");
            } else if (bydValues != null && bydValues.flow >= 4 && bydValues.flow <= 6) {
                chLine = cardBuilder.ui.localize("Regenerando", "Regenerando", "Regenerating");
                chCol = cardBuilder.ui.palette.accent;
            } else if (vehicleSnapshot != null && vehicleSnapshot.powerKw > -999 && vehicleSnapshot.okInd == 1) {
                chLine = cardBuilder.ui.localize("Potência agora: ", "Potencia ahora: ", "Power now: ")
                        + cardBuilder.formatNumber(vehicleSnapshot.powerKw) + " kW";
            } else {
                chLine = cardBuilder.ui.localize("Sem carregar", "Sin cargar", "Not charging");
            }
            UiFactory.setTextSafe(cardBuilder.chargeStatusText, chLine);
            // The colour is applied only on change, which avoids extra redraws.
            if (cardBuilder.chargeStatusText.getCurrentTextColor() != chCol) cardBuilder.chargeStatusText.setTextColor(chCol);
            cardBuilder.chargeIcon.setTint(chCol);
        }

        // Battery health: state of health, cell voltages, temperatures and pack readings.
        if (cardBuilder.sohText != null && bydValues != null) {
            UiFactory.setTextSafe(cardBuilder.sohText,
                    DashboardPanel.isValid(bydValues.sohPct) ? cardBuilder.formatNumber(bydValues.sohPct) + "%" : "—");
            String cellLine;
            if (DashboardPanel.isValid(bydValues.cellMinV) && DashboardPanel.isValid(bydValues.cellMaxV)) {
                // Cell voltages use three fixed decimals, so 3.2 is shown as "3.200" in an English
                // locale.
                NumberFormat minFormat = NumberFormat.getNumberInstance(cardBuilder.ui.locale);
                minFormat.setMinimumFractionDigits(3);
                minFormat.setMaximumFractionDigits(3);
                StringBuilder builder = new StringBuilder().append(minFormat.format(bydValues.cellMinV)).append(" / ");
                NumberFormat maxFormat = NumberFormat.getNumberInstance(cardBuilder.ui.locale);
                maxFormat.setMinimumFractionDigits(3);
                maxFormat.setMaximumFractionDigits(3);
                cellLine = TextJoin.join(builder, maxFormat.format(bydValues.cellMaxV), " V");
            } else {
                cellLine = "—";
            }
            UiFactory.setTextSafe(cardBuilder.cellVoltText, cellLine);
            double cellDiff = bydValues.cellDiffMv();
            UiFactory.setTextSafe(cardBuilder.cellDiffText,
                    DashboardPanel.isValid(cellDiff) ? cardBuilder.formatNumber(cellDiff) + " mV" : "—");
            UiFactory ui = cardBuilder.ui;
            if (DashboardPanel.isValid(cellDiff)) {
                // The difference turns to the warning colour above 100 mV. When the difference is
                // invalid, the colour is not touched.
                cardBuilder.cellDiffText.setTextColor(cellDiff > 100 ? ui.palette.warning : ui.palette.text);
            }
            UiFactory.setTextSafe(cardBuilder.batTempText,
                    DashboardPanel.isValid(bydValues.batMinC) && DashboardPanel.isValid(bydValues.batMaxC)
                            ? cardBuilder.formatNumber(bydValues.batMinC) + " / " + cardBuilder.formatNumber(bydValues.batMaxC) + " °C"
                            : "—");
            StringBuilder packBuilder = new StringBuilder()
                    .append(DashboardPanel.isValid(bydValues.packV) ? cardBuilder.formatNumber(bydValues.packV) + " V" : "");
            // The " · " separator appears only when a voltage precedes the current. If both are
            // missing, the line becomes "—".
            String current = DashboardPanel.isValid(bydValues.packA)
                    ? NumberText.appendFormatted(cardBuilder.numberFormat, bydValues.packA,
                            new StringBuilder().append(DashboardPanel.isValid(bydValues.packV) ? " · " : ""), " A")
                    : "";
            String packLine = packBuilder.append(current).toString();
            UiFactory.setTextSafe(cardBuilder.packText, packLine.isEmpty() ? "—" : packLine);
            // The explanatory note appears only when none of these four readings is valid.
            boolean hasData = DashboardPanel.isValid(bydValues.sohPct) || DashboardPanel.isValid(bydValues.cellMaxV)
                    || DashboardPanel.isValid(bydValues.batMaxC) || DashboardPanel.isValid(bydValues.packV);
            UiFactory.setTextSafe(cardBuilder.batteryNoteText,
                    hasData ? ""
                            : ui.localize("A central deste carro não informa estes dados agora.",
                                    "El sistema multimedia de este vehículo no informa estos datos ahora.",
                                    "This car's head unit isn't reporting these values now."));
        }

        // Tyre pressures and temperatures, shown in the unit the car reports.
        if (cardBuilder.tyreView != null && bydValues != null) {
            String[] pressures = new String[4];
            String[] temps = new String[4];
            int[] colors = new int[4];
            int unit = bydValues.tyreUnit;
            String unitLabel;
            // Unit code 1 is bar, 3 is kPa, and any other value falls back to psi.
            if (unit == 1) {
                unitLabel = "bar";
            } else if (unit == 3) {
                unitLabel = "kPa";
            } else {
                unitLabel = "psi";
            }
            UiFactory ui = cardBuilder.ui;
            for (int i = 0; i < 4; i++) {
                int[] tyreKpa = bydValues.tyreKpa;
                String pressure;
                // Pressures are shown only when exactly four values exist, one per wheel. The same
                // rule applies to temperatures and states.
                if (tyreKpa.length == 4) {
                    int kpa = tyreKpa[i];
                    int tyreUnit = bydValues.tyreUnit;
                    // Raw values are kPa. Bar uses one decimal with a comma in every locale, so
                    // 250 becomes "2,5". Psi is rounded from kPa × 0.145038, so 250 becomes 36.
                    pressure = tyreUnit == 1 ? String.format(Locale.US, "%.1f", kpa / 100.0).replace('.', ',')
                            : tyreUnit == 3 ? String.valueOf(kpa) : String.valueOf(Math.round(kpa * 0.145038));
                } else {
                    pressure = "—";
                }
                pressures[i] = pressure;
                temps[i] = bydValues.tyreC.length == 4 ? bydValues.tyreC[i] + " °C" : "";
                int[] tyreState = bydValues.tyreState;
                // Any non-zero tyre state paints that wheel in the warning colour.
                colors[i] = tyreState.length == 4 && tyreState[i] != 0 ? ui.palette.warning : ui.palette.text;
            }
            TyreView tyreView = cardBuilder.tyreView;
            // New arrays are built each pass and compared by content, so the view is redrawn only
            // when a value, colour or unit differs.
            if (!Arrays.equals(pressures, tyreView.pressures) || !Arrays.equals(temps, tyreView.temps)
                    || !Arrays.equals(colors, tyreView.colors) || !unitLabel.equals(tyreView.unit)) {
                tyreView.pressures = pressures;
                tyreView.temps = temps;
                tyreView.colors = colors;
                tyreView.unit = unitLabel;
                tyreView.invalidate();
            }
            // The note tracks only the pressure array. Missing temperatures alone do not trigger
            // it.
            UiFactory.setTextSafe(cardBuilder.tyreNoteText,
                    bydValues.tyreKpa.length == 4 ? ""
                            : ui.localize("Sem leitura dos pneus agora.", "Sin lectura de los neumáticos ahora.",
                                    "No tyre reading right now."));
        }

        // Consumption, total energy and current power.
        if (cardBuilder.cons50Text != null) {
            if (bydValues != null) {
                NumberFormat nf = cardBuilder.numberFormat;
                UiFactory.setTextSafe(cardBuilder.cons50Text,
                        DashboardPanel.isValid(bydValues.cons50) ? nf.format(bydValues.cons50) : "—");
                UiFactory.setTextSafe(cardBuilder.consAvgText, DashboardPanel.isValid(bydValues.consAvg)
                        ? NumberText.appendFormatted(nf, bydValues.consAvg, new StringBuilder(), " kWh/100 km") : "—");
                UiFactory.setTextSafe(cardBuilder.energyTotalText, DashboardPanel.isValid(bydValues.energyTotalKwh)
                        ? cardBuilder.formatNumber(bydValues.energyTotalKwh) + " kWh" : "—");
            }
            if (vehicleSnapshot != null) {
                double powerKw = vehicleSnapshot.powerKw;
                // Power counts as valid only strictly between -999 and 1000 kW. Negative values
                // get the accent colour.
                boolean powerValid = powerKw > -999 && powerKw < 1000;
                UiFactory.setTextSafe(cardBuilder.powerText,
                        powerValid ? cardBuilder.formatNumber(vehicleSnapshot.powerKw) + " kW" : "—");
                if (powerValid) {
                    Palette palette = cardBuilder.ui.palette;
                    cardBuilder.powerText.setTextColor(vehicleSnapshot.powerKw < 0 ? palette.accent : palette.text);
                }
            }
        }

        // This runs even when bydValues or configJson is null.
        cardBuilder.bindDetails(bydValues, configJson);

        // Charging card: status, charge curve, energy added, cost and finish time.
        ChargeCard card = chargeCard;
        // Fields are read once into locals so the whole card uses one consistent session, price
        // and time. lastValue is volatile and is read only here.
        ChargeTracker session = chargeSession;
        long now = System.currentTimeMillis();
        double price = lastValue;
        if (card.socText != null) {
            // This repeats the dashboard state-of-charge choice. cardSoc, possibly -999, also
            // feeds the finish estimates below.
            double cardSoc = -999;
            if (bydValues != null && ChargeCard.isValid(bydValues.socPct)) cardSoc = bydValues.socPct;
            else if (vehicleSnapshot != null) {
                final double v = vehicleSnapshot.socPct;
                cardSoc = (v >= 0 && v <= 100) ? v : -999;
            }
            if (ChargeCard.isValid(cardSoc)) {
                SpannableString s = new SpannableString(Math.round(cardSoc) + "%");
                int last = s.length();
                s.setSpan(new RelativeSizeSpan(0.45f), last - 1, last, 0);
                if (!TextUtils.equals(card.socText.getText(), s)) card.socText.setText(s);
            }
            boolean charging = bydValues != null && bydValues.charging();
            UiFactory ui = card.ui;
            int statusCol = ui.palette.muted;
            NumberFormat nf = card.numberFormat;
            String status;
            if (charging) {
                int gun = bydValues.chgGun;
                String gunLabel;
                // Gun code 3 is labelled DC and 2 is AC. Other codes show no label or separator.
                if (gun == 3) {
                    gunLabel = "DC";
                } else if (gun == 2) {
                    gunLabel = "AC";
                } else {
                    gunLabel = "";
                }
                StringBuilder builder = new StringBuilder().append(gunLabel.isEmpty() ? "" : gunLabel.concat(" · "));
                String power = ChargeCard.isValid(bydValues.chgKw) && bydValues.chgKw > 0
                        ? NumberText.appendFormatted(nf, bydValues.chgKw, new StringBuilder(), " kW")
                        : ui.localize("Carregando", "Cargando", "Charging");
                status = builder.append(power).toString();
                statusCol = ui.palette.accent;
            } else if (bydValues != null && bydValues.chgState == 3 && bydValues.plugged()) {
                status = ui.localize("Carga completa", "Carga completa", "Charge complete");
                statusCol = ui.palette.accent;
            } else {
                // With a cable the text is V2L or "cable connected". With no data at all it is
                // empty. Otherwise it reads "not plugged in".
                status = bydValues != null && bydValues.plugged()
                        ? bydValues.chgGun == 5
                                ? ui.localize("Fornecendo energia (V2L)", "Suministrando energía (V2L)", "Supplying power (V2L)")
                                : ui.localize("Cabo conectado", "Cable conectado", "Cable connected")
                        : bydValues == null ? "" : ui.localize("Sem cabo", "Sin cable", "Not plugged in");
            }
            UiFactory.setTextSafe(card.statusText, status);
            if (card.statusText.getCurrentTextColor() != statusCol) card.statusText.setTextColor(statusCol);
            card.statusIcon.setTint(charging ? ui.palette.accent : ui.palette.muted);

            // A session with zero samples is treated as no session.
            boolean hasSession = session != null && session.count > 0;
            ChargeCurveView curve = card.curveView;
            ChargeTracker shown = hasSession ? session : null;
            int count = shown == null ? 0 : shown.count;
            // Math.max keeps the index at 0 or above. The curve is redrawn only when the session
            // object, its sample count or its last sample time changes.
            long lastTime = shown == null ? 0L : shown.times[Math.max(0, count - 1)];
            if (shown != curve.session || count != curve.sampleCount || lastTime != curve.lastSampleTime) {
                curve.session = shown;
                curve.sampleCount = count;
                curve.lastSampleTime = lastTime;
                curve.invalidate();
            }
            // INVISIBLE keeps the curve's space in the layout, so the card keeps its height when
            // there is no session.
            card.curveView.setVisibility(hasSession ? View.VISIBLE : View.INVISIBLE);

            double added = -999;
            // Only a positive added energy is shown. Zero or less is left as -999.
            if (session != null && ChargeCard.isValid(session.addedKwh) && session.addedKwh > 0) added = session.addedKwh;
            UiFactory.setTextSafe(card.addedText,
                    ChargeCard.isValid(added) ? NumberText.appendFormatted(nf, added, new StringBuilder("+"), " kWh") : "");
            // Cost stays -1 without added energy and is shown only when above zero.
            double cost = ChargeCard.isValid(added) ? EnergyCost.compute(added, price) : -1.0;
            String detail = hasSession && ChargeCard.isValid(session.startSoc) && session.startSoc >= 0
                    ? ui.localize("desde ", "desde ", "from ") + Math.round(session.startSoc) + "% · " + card.formatTime(session.startTime)
                    : "";
            if (cost > 0) {
                StringBuilder builder = new StringBuilder("R$ ");
                // The two-decimal money format is created once and cached on the card. A cost of
                // 12.5 shows as "12.50" in an English locale.
                if (card.moneyFormat == null) {
                    card.moneyFormat = NumberFormat.getNumberInstance(ui.locale);
                    card.moneyFormat.setMinimumFractionDigits(2);
                    card.moneyFormat.setMaximumFractionDigits(2);
                }
                // The cost goes first, followed by the session start when there is one.
                detail = builder.append(card.moneyFormat.format(cost)).append(detail.isEmpty() ? "" : " · ".concat(detail)).toString();
            }
            UiFactory.setTextSafe(card.detailText, detail);

            // Peak is the highest sampled power. A peak of 0 hides the line.
            float peak = 0f;
            if (hasSession) {
                for (int i = 0; i < session.count; i++) {
                    peak = Math.max(peak, session.powerKw[i]);
                }
            }
            UiFactory.setTextSafe(card.peakText,
                    peak > 0f ? NumberText.appendFormatted(nf, peak, new StringBuilder().append(ui.localize("Pico: ", "Pico: ", "Peak: ")), " kW")
                            : "");

            String eta;
            if (charging) {
                long finish = ChargeTracker.estimateFinish(now, bydValues.chgRestMin, bydValues.chgKw, bydValues.energyKwh, cardSoc);
                String finishLine;
                if (finish > 0L) {
                    String at = card.formatTime(finish);
                    // Minutes left are rounded down but never below 1, so 30 seconds shows as 1
                    // minute.
                    String left = ChargeCard.formatDuration(Math.max(1L, (finish - now) / 60000L));
                    finishLine = ui.localize("Termina por volta de " + at + " · faltam " + left,
                            "Termina alrededor de las " + at + " · faltan " + left,
                            "Done around " + at + " · " + left + " left");
                } else {
                    finishLine = ui.localize("Calculando a hora de terminar…", "Calculando la hora de terminar…",
                            "Working out the finish time…");
                }
                long at80 = ChargeTracker.estimateTime80(bydValues.chgKw, bydValues.energyKwh, cardSoc, now);
                // The 80% time is shown only when it is known and comes before the finish, or when
                // the finish is unknown.
                eta = at80 > 0L && (finish <= 0L || at80 < finish)
                        ? TextJoin.join(new StringBuilder().append(ui.localize("80% às ", "80% a las ", "80% at "))
                                .append(card.formatTime(at80)), " · ", finishLine)
                        : finishLine;
            } else if (hasSession) {
                StringBuilder builder = new StringBuilder()
                        .append(ui.localize("Última carga: terminou às ", "Última carga: terminó a las ",
                                "Last charge: finished at ")).append(card.formatTime(session.endTime));
                String socRange = "";
                if (ChargeCard.isValid(session.startSoc) && session.startSoc >= 0) {
                    int samples = session.count;
                    if (samples > 0) {
                        float[] socs = session.socPct;
                        // A negative last sample means no state of charge was recorded, so the
                        // range is left out.
                        if (socs[samples - 1] >= 0f) {
                            socRange = " · " + Math.round(session.startSoc) + "% → " + Math.round(socs[session.count - 1]) + "%";
                        }
                    }
                }
                eta = builder.append(socRange).toString();
            } else {
                eta = ui.localize("Sem carregar agora. Com o cabo, aparecem a potência, a curva da carga e a hora de terminar.",
                        "Sin cargar ahora. Con el cable, aparecen la potencia, la curva de carga y la hora de terminar.",
                        "Not charging now. With the cable in, the power, the charging curve and the finish time show up.");
            }
            UiFactory.setTextSafe(card.etaText, eta);
        }

        BydVehicle.Snapshot s = vehicleSnapshot;
        double bm = -999;
        // Outside temperature comes from the snapshot when above -100 °C. Otherwise BYD's value is
        // used, without a validity check.
        if (s != null && s.outTempC > -100) bm = s.outTempC;
        else if (bydValues != null) bm = bydValues.outC;
        cardBuilder.showStatus(climateState, bm, SettingsSource.current() != null);
    }

}

package com.fenrilor.evsoundbyd.home;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import core.ActionHost;
import core.ActivityHooks;
import core.AppModel;
import core.BackHandler;
import core.BottomSheet;
import core.Callback;
import core.CardAction;
import core.ChargeSession;
import core.ChargeTracker;
import core.DockPanel;
import core.DragController3;
import core.EditorPanel;
import core.FolderCallback;
import core.GridPanel;
import core.HomeCallbacks;
import core.HomeController;
import core.HomeState;
import core.ItemListener;
import core.LauncherSettings;
import core.LifecycleHooks;
import core.Observer;
import core.OverlayPanel;
import core.PathIcon;
import core.Pricing;
import core.RefreshTask;
import core.StatusHolder;
import core.UiFactory;
import core.VehiclePanel;
import core.VolumeCard;

import mapping.StateOrdinals;

import util.Strings;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Activity implements ActionHost, Callback, ItemListener, HomeCallbacks, Observer, LifecycleHooks, BackHandler, ActivityHooks {
    public EditorPanel editing;
    public OverlayPanel overlayPanel;
    public BydVehicle.Snapshot vehicleSnapshot;
    public LinearLayout statusRow;
    public BydDetails.Values bydValues;
    public StatusHolder climateState;
    public boolean dragEnabled;
    public DragController3 activeSheet;
    public DockPanel dockPanel;
    public boolean dragging;
    public TextView titleText;
    public ChargeTracker chargeTracker;
    public AudioManager audioManager;
    public FrameLayout rootFrame;
    public FrameLayout overlayFrame;
    public UiFactory uiFactory;
    public LauncherSettings settings;
    public VolumeCard cardBuilder;
    public PathIcon leftIcon;
    public VehiclePanel vehiclePanel;
    public AppModel appStore;
    public PathIcon rightIcon;
    public FolderCallback cardHelper;
    public LinearLayout editorLayout;
    /**
     * The card code treats this flag as "moving". It is volatile because it is read without a
     * lock.
     */
    public volatile boolean loading;
    public GridPanel gridPanel;
    public BottomSheet bottomSheet;
    public TextView subtitleText;
    public volatile boolean polling;
    public JSONObject lastSensorJson;
    public TextView statusText;
    public JSONObject lastVehicleJson;
    public JSONObject detailsJson;
    public JSONObject pendingJson;
    public LinearLayout dockRow;
    /**
     * This is used as the price per kWh for all cost lines.
     */
    public volatile double lastValue;
    public LinearLayout dateRow;
    public TextView bannerText;
    public PathIcon bannerIcon;
    public ChargeSession chargeSession;
    public final HomeController controller;
    public volatile HashSet activeModes;
    public Locale locale;
    public final Handler mainHandler;
    public String currentPackage;
    public final HashMap appIndexMap;
    public long lastPollTime;
    public long lastCharge;
    public String lastBannerState;
    public String labelText;
    public JSONObject chargeTripJson;
    public int currentVolume;
    public final RefreshTask refreshTask;

    public final void refreshStatusCard() {
        // Nothing is drawn until both the model and the settings exist.
        if (this.appStore != null && settings != null) {
            HomeState state = new HomeState();
            state.snapshot = vehicleSnapshot;
            // Details older than a minute are treated as missing
            state.details = bydValues != null && Math.abs(System.currentTimeMillis() - bydValues.timeMs) < 60000L ? bydValues : null;
            state.chargeSession = chargeSession;
            state.climate = climateState;
            ChargeTracker tracker = chargeTracker;
            state.hasActiveCharge = tracker != null && tracker.activeSession() != null;
            state.chargeJson = chargeTripJson;
            state.tripJson = lastSensorJson;
            state.navJson = lastVehicleJson;
            state.infoJson = detailsJson;
            // While loading is set, no suggestion is passed on, so the card cannot build a
            // suggestion from stale data while the car is moving.
            state.suggestionJson = this.loading ? null : pendingJson;
            state.pricePerKwh = this.lastValue;
            state.moving = this.loading;
            // One timestamp for the whole refresh, so the suggestion arrival, 80% time and finish
            // time all count from the same instant.
            state.nowMs = System.currentTimeMillis();
            String bannerLine;
            if (activeModes.contains("now")) {
                AppModel model = this.appStore;
                if (model.cardView == null) {
                    bannerLine = "";
                } else {
                    // 0 = driving, 1 = charging, 2 = plugged in, 3 = suggestion, 4 = trip ended, 5 = low battery
                    int kind = StateOrdinals.indexOf(AppModel.stateOf(state));
                    NumberFormat numberFormat = model.decimalFormat;
                    UiFactory ui = model.ui;
                    if (kind != 0) {
                        if (kind != 1) {
                            if (kind != 2) {
                                if (kind == 3) {
                                    // This branch needs a non-null suggestionJson. Nothing here
                                    // checks it, so stateOf must only yield this kind when a
                                    // suggestion was passed in.
                                    JSONObject suggestion = state.suggestionJson;
                                    String name = suggestion.optString("name", "");
                                    String target = suggestion.optString("to", "");
                                    String title = "work".equals(target)
                                            ? ui.pick("Indo para o trabalho?", "\u00bfVas al trabajo?", "Heading to work?")
                                            : "home".equals(target)
                                            ? ui.pick("Indo para casa?", "\u00bfVas a casa?", "Heading home?")
                                            : ui.pick("Indo para ", "\u00bfVas a ", "Heading to ") + name
                                            + ui.pick("?", "?", "?");
                                    long secs = suggestion.optLong("secs", -1L);
                                    String timeText = suggestion.optString("timeTxt", "");
                                    // Arrival is now plus secs. For example, secs = 90 with no
                                    // timeTxt gives formatMinutes(1) and an arrival clock 90 s
                                    // ahead. secs = 30 still shows 1 minute because of the max. A
                                    // missing or zero secs leaves timeTxt as given, with no
                                    // arrival.
                                    if (secs > 0L) {
                                        StringBuilder builder = new StringBuilder();
                                        if (timeText.isEmpty()) {
                                            timeText = AppModel.formatMinutes(Math.max(1L, secs / 60L));
                                        }
                                        timeText = builder.append(timeText).append(" \u00b7 ")
                                                .append(ui.pick("chegada ", "llegada ", "arrival "))
                                                .append(model.formatClock(secs * 1000L + state.nowMs)).toString();
                                    }
                                    String detail = suggestion.optBoolean("traffic", false)
                                            ? timeText
                                            + ui.pick(" (com tr\u00e2nsito)", " (con tr\u00e1fico)", " (with traffic)")
                                            : timeText;
                                    model.showCard(ui.pick("Sugest\u00e3o", "Sugerencia", "Suggestion"), ui.colors.navigation, title, detail, model.statusLine(state));
                                    // Actions are passed as flat groups of four: label, icon path,
                                    // a "0"/"1" flag and the CardAction. Eight entries give two
                                    // buttons, and the single-button calls below pass the same
                                    // four fields.
                                    Object[] actions = new Object[8];
                                    actions[0] = ui.pick("Ir", "Ir", "Go");
                                    actions[1] = "F M12 3 L19 20 L12 16 L5 20 Z";
                                    actions[2] = "1";
                                    CardAction goAction = new CardAction(model, 4);
                                    String notNowLabel = ui.pick("Agora n\u00e3o", "Ahora no", "Not now");
                                    CardAction dismissAction = new CardAction(model, 5);
                                    actions[3] = goAction;
                                    actions[4] = notNowLabel;
                                    actions[5] = "S M6 6 L18 18 M18 6 L6 18";
                                    actions[6] = "0";
                                    actions[7] = dismissAction;
                                    model.setActions(actions);
                                    bannerLine = "";
                                } else {
                                    if (kind != 4) {
                                        if (kind != 5) {
                                            model.showDefault(state);
                                        } else {
                                            double rangeKm = AppModel.rangeKm(state);
                                            model.showCard(ui.pick("Bateria baixa", "Bater\u00eda baja", "Low battery"), ui.colors.warning,
                                                    model.statusLine(state),
                                                    AppModel.isValid(rangeKm)
                                                    ? ui.pick("D\u00e1 para uns ", "Alcanza para unos ", "Good for about ")
                                                    + model.integerFormat.format(Math.round(rangeKm)) + " km" : "",
                                                    ui.pick("Bom momento para carregar.", "Buen momento para cargar.",
                                                    "A good time to charge."));
                                            model.setActions(ui.pick("Energia", "Energ\u00eda", "Energy"),
                                                    "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z", "0", new CardAction(model, 7));
                                        }
                                    } else {
                                        // Unlike the driving branch, tripJson is read without a
                                        // null check here. The live trip is used only while the
                                        // snapshot's gearRaw is 3. Otherwise the first entry in
                                        // "trips" is shown, and with neither, the default card is
                                        // used.
                                        JSONObject trip = state.tripJson.optJSONObject("live");
                                        JSONArray trips = state.tripJson.optJSONArray("trips");
                                        BydVehicle.Snapshot snapshot;
                                        if (trip == null || (snapshot = state.snapshot) == null || snapshot.gearRaw != 3) {
                                            trip = trips == null ? null : trips.optJSONObject(0);
                                        }
                                        if (trip == null) {
                                            model.showDefault(state);
                                        } else {
                                            String summary = numberFormat.format(trip.optDouble("km", 0.0)) + " km \u00b7 "
                                                    + AppModel.formatMinutes(trip.optLong("min", 0L));
                                            StringBuilder builder = new StringBuilder();
                                            double per100 = trip.optDouble("p100", -999.0);
                                            if (AppModel.isValid(per100) && per100 > 0.0) {
                                                builder.append(numberFormat.format(per100));
                                                builder.append(" kWh/100 km");
                                            }
                                            long startPct = trip.optLong("c0", -1L);
                                            long endPct = trip.optLong("c1", -1L);
                                            // Start and end charge percentages appear only when
                                            // both are positive. Missing values default to -1, and
                                            // 0 is treated as missing too.
                                            if (startPct > 0L && endPct > 0L) {
                                                // The separator is added only after the efficiency
                                                // text, e.g. "15.2 kWh/100 km · 80% to 62%". Without
                                                // efficiency, the line starts with the percentages.
                                                builder.append(builder.length() > 0 ? " \u00b7 " : "");
                                                builder.append(startPct);
                                                builder.append(ui.pick("% a ", "% a ", "% to "));
                                                builder.append(endPct);
                                                builder.append('%');
                                            }
                                            // Missing cost defaults to -1, and a zero cost also
                                            // produces no cost line.
                                            double cost = trip.optDouble("cost", -1.0);
                                            String costLine = cost > 0.0
                                                    ? ui.pick("Custo: ", "Costo: ", "Cost: ") + model.formatCost(cost) : "";
                                            model.showCard(ui.pick("Viagem que acabou", "Viaje que termin\u00f3", "Trip just ended"),
                                                    ui.colors.trip, summary, builder.toString(), costLine);
                                            model.setActions(ui.pick("Di\u00e1rio", "Diario", "Logbook"),
                                                    "S M4 5 C6.5 4 9.5 4 12 5.5 C14.5 4 17.5 4 20 5 V19 C17.5 18 14.5 18 12 19.5 C9.5 18 6.5 18 4 19 Z M12 5.5 V19.5",
                                                    "0", new CardAction(model, 1));
                                        }
                                    }
                                    bannerLine = "";
                                }
                            } else {
                                // state.details is dereferenced without a check. It is null
                                // whenever the details are older than a minute, so this kind must
                                // only come from stateOf when fresh details exist. The charging
                                // branch below relies on the same rule.
                                BydDetails.Values details = state.details;
                                String title;
                                String label;
                                // A chgGun of 5 is labelled V2L and wins over chgState. A chgState
                                // of 3 is shown as complete, and everything else as waiting.
                                if (details.chgGun == 5) {
                                    title = ui.pick("Fornecendo energia", "Suministrando energ\u00eda", "Supplying power");
                                    label = "V2L";
                                } else if (details.chgState == 3) {
                                    label = ui.pick("Cabo conectado", "Cable conectado", "Cable connected");
                                    title = ui.pick("Carga completa", "Carga completa", "Charge complete");
                                } else {
                                    label = ui.pick("Cabo conectado", "Cable conectado", "Cable connected");
                                    title = ui.pick("Esperando para carregar", "Esperando para cargar", "Waiting to charge");
                                }
                                ChargeSession session = state.chargeSession;
                                String lastChargeLine;
                                // The last-charge line needs at least one sample and a valid,
                                // positive addedKwh. The cost is appended only when Pricing gives
                                // a positive value, so an unknown price leaves just the energy.
                                if (session != null && session.sampleCount > 0 && AppModel.isValid(session.addedKwh) && session.addedKwh > 0.0) {
                                    StringBuilder builder = new StringBuilder()
                                            .append(ui.pick("\u00daltima carga: +", "\u00daltima carga: +",
                                            "Last charge: +"));
                                    String added = Strings.appendFormatted(numberFormat, session.addedKwh, builder, " kWh");
                                    double cost = Pricing.cost(session.addedKwh, state.pricePerKwh);
                                    lastChargeLine = cost > 0.0 ? Strings.builderOf(added, " \u00b7 ").append(model.formatCost(cost)).toString() : added;
                                } else {
                                    lastChargeLine = "";
                                }
                                model.showCard(label, ui.colors.energy, title, model.statusLine(state), lastChargeLine);
                                model.setActions(ui.pick("Energia", "Energ\u00eda", "Energy"),
                                        "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z", "0", new CardAction(model, 6));
                                bannerLine = "";
                            }
                        } else {
                            BydDetails.Values details = state.details;
                            double soc = AppModel.socPercent(state);
                            int chgGun = details.chgGun;
                            String gunType;
                            // Only chgGun 3 and 2 get a prefix. Any other value shows the plain
                            // "Charging" title without a separator.
                            if (chgGun == 3) {
                                gunType = "DC";
                            } else if (chgGun == 2) {
                                gunType = "AC";
                            } else {
                                gunType = "";
                            }
                            String headline;
                            if (AppModel.isValid(soc)) {
                                headline = Math.round(soc) + "%";
                            } else {
                                headline = "\u2014";
                            }
                            // For example, 78% at 45.5 kW gives "78% · 45.5 kW". An invalid SOC
                            // gives "— · 45.5 kW".
                            if (AppModel.isValid(details.chgKw) && details.chgKw > 0.0) {
                                StringBuilder builder = Strings.builderOf(headline, " \u00b7 ");
                                headline = Strings.appendFormatted(numberFormat, details.chgKw, builder, " kW");
                            }
                            StringBuilder builder = new StringBuilder();
                            long now = state.nowMs;
                            // Both times come from the same nowMs. A non-positive result means
                            // "unknown" and is skipped. If neither time is known, the card shows
                            // "Working out the finish time…" instead.
                            long eightyAt = ChargeSession.eightyPercentAt(details.chgKw, details.energyKwh, soc, now);
                            if (eightyAt > 0L) {
                                builder.append(ui.pick("80% \u00e0s ", "80% a las ", "80% at "));
                                builder.append(model.formatClock(eightyAt));
                            }
                            long finishAt = ChargeSession.finishAt(state.nowMs, details.chgRestMin, details.chgKw, details.energyKwh, soc);
                            if (finishAt > 0L) {
                                if (builder.length() > 0) {
                                    builder.append(" \u00b7 ");
                                }
                                builder.append(ui.pick("termina ", "termina ", "done "));
                                builder.append(model.formatClock(finishAt));
                                builder.append(" (");
                                // The remaining time is floored to whole minutes but never below
                                // 1. For example, 30 s left shows 1 minute, and 150 s shows 2.
                                builder.append(AppModel.formatMinutes(Math.max(1L, (finishAt - state.nowMs) / 60000L)));
                                builder.append(')');
                            }
                            ChargeSession session = state.chargeSession;
                            double addedKwh;
                            // Added energy prefers the tracked session while it is active, then
                            // the car's own chgKwh, then -999 as "unknown". The line is dropped
                            // unless the value is valid and positive.
                            if (session != null && session.active && AppModel.isValid(session.addedKwh)) {
                                addedKwh = state.chargeSession.addedKwh;
                            } else if (AppModel.isValid(details.chgKwh)) {
                                addedKwh = details.chgKwh;
                            } else {
                                addedKwh = -999.0;
                            }
                            String addedLine;
                            if (AppModel.isValid(addedKwh) && addedKwh > 0.0) {
                                String added = "+" + numberFormat.format(addedKwh)
                                        + ui.pick(" kWh nesta carga", " kWh en esta carga", " kWh this charge");
                                double cost = Pricing.cost(addedKwh, state.pricePerKwh);
                                addedLine = cost > 0.0 ? Strings.builderOf(added, " \u00b7 ").append(model.formatCost(cost)).toString() : added;
                            } else {
                                addedLine = "";
                            }
                            model.showCard(new StringBuilder().append(gunType.isEmpty() ? "" : gunType.concat(" \u00b7 "))
                                    .append(ui.pick("Carregando", "Cargando", "Charging")).toString(), ui.colors.energy, headline,
                                    builder.length() == 0
                                    ? ui.pick("Calculando a hora de terminar\u2026",
                                    "Calculando la hora de terminar\u2026", "Working out the finish time\u2026")
                                    : builder.toString(), addedLine);
                            model.setActions(ui.pick("Energia", "Energ\u00eda", "Energy"), "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z",
                                    "0", new CardAction(model, 0));
                            bannerLine = "";
                        }
                    } else {
                        JSONObject tripData = state.tripJson;
                        JSONObject live;
                        // The driving card tolerates missing trip data and shows an empty trip
                        // line.
                        if (tripData == null) {
                            live = null;
                        } else {
                            live = tripData.optJSONObject("live");
                        }
                        String tripLine;
                        if (live != null) {
                            StringBuilder builder = new StringBuilder()
                                    .append(ui.pick("Nesta viagem: ", "En este viaje: ", "This trip: "));
                            String distance = Strings.appendFormatted(numberFormat, live.optDouble("km", 0.0), builder, " km");
                            double per100 = live.optDouble("p100", -999.0);
                            tripLine = AppModel.isValid(per100) && per100 > 0.0
                                    ? Strings.appendFormatted(numberFormat, per100, Strings.builderOf(distance, " \u00b7 "), " kWh/100 km") : distance;
                        } else {
                            tripLine = "";
                        }
                        JSONObject nav = state.navJson;
                        String navLine;
                        // Navigation text appears only when "on" is true and etaTxt is non-empty.
                        // leftTxt is appended after a separator only when present.
                        if (nav != null && nav.optBoolean("on", false)) {
                            JSONObject navData = state.navJson;
                            bannerLine = "";
                            String eta = navData.optString("etaTxt", "");
                            String left = state.navJson.optString("leftTxt", "");
                            if (!eta.isEmpty()) {
                                navLine = new StringBuilder().append(ui.pick("Chegada ", "Llegada ", "Arrival ")).append(eta)
                                        .append(left.isEmpty() ? "" : " \u00b7 ".concat(left)).toString();
                            } else {
                                navLine = "";
                            }
                        } else {
                            bannerLine = "";
                            navLine = "";
                        }
                        BydVehicle.Snapshot snapshot = state.snapshot;
                        String portuguese;
                        String spanish;
                        String english;
                        // A gearRaw of 1 is titled as reverse. Every other gear, or no snapshot,
                        // is shown as driving.
                        if (snapshot != null && snapshot.gearRaw == 1) {
                            portuguese = "R\u00e9";
                            spanish = "Reversa";
                            english = "Reverse";
                        } else {
                            portuguese = "Dirigindo";
                            spanish = "Conduciendo";
                            english = "Driving";
                        }
                        model.showCard(ui.pick(portuguese, spanish, english), ui.colors.navigation, model.statusLine(state), tripLine, navLine);
                        model.setActions();
                    }
                }
            } else {
                bannerLine = "";
            }
            if (dateRow != null) {
                String bannerKind;
                // The banner shows only while stopped and while the "now" card is off, so the same
                // state is never shown on the card and the banner at once.
                if (!state.moving && !activeModes.contains("now")) {
                    // This is the raw AppModel.stateOf code, not the StateOrdinals index used for
                    // the card above. Here 4 reads the suggestion JSON and 2 reads charging
                    // details, so the numbers do not match the card's kinds.
                    int stateCode = AppModel.stateOf(state);
                    if (stateCode == 4) {
                        String target = state.suggestionJson.optString("to", "");
                        String timeText = state.suggestionJson.optString("timeTxt", "");
                        bannerLine = new StringBuilder()
                                .append("work".equals(target)
                                ? pickLocalized("Indo para o trabalho?", "\u00bfVas al trabajo?", "Heading to work?")
                                : "home".equals(target) ? pickLocalized("Indo para casa?", "\u00bfVas a casa?", "Heading home?")
                                : pickLocalized("Indo para ", "\u00bfVas a ", "Heading to ") + state.suggestionJson.optString("name", "") + "?")
                                .append(timeText.isEmpty() ? "" : " \u00b7 ".concat(timeText)).toString();
                        bannerKind = "sugg";
                    } else if (stateCode == 2 && !activeModes.contains("charge")) {
                        BydDetails.Values details = state.details;
                        double socPct = details.socPct;
                        // -999 marks an unknown percentage, so anything at or below -998 falls
                        // back to the snapshot. Values outside 0..100 are still left out of the
                        // banner.
                        if (!(socPct > -998.0)) {
                            BydVehicle.Snapshot snapshot = state.snapshot;
                            if (snapshot != null) {
                                socPct = snapshot.socPct;
                            } else {
                                socPct = -999.0;
                            }
                        }
                        StringBuilder builder = new StringBuilder();
                        if (socPct >= 0.0 && socPct <= 100.0) {
                            builder.append(Math.round(socPct));
                            builder.append('%');
                        }
                        // bannerLine still holds the empty string set when the "now" card is off,
                        // so it doubles as the separator here. It becomes " · " only when a
                        // percentage is already in the builder. Assigning bannerLine anywhere
                        // earlier in this branch would change that separator.
                        if (details.chgKw > 0.0) {
                            if (builder.length() > 0) {
                                bannerLine = " \u00b7 ";
                            }
                            builder.append(bannerLine);
                            // The text uses the activity locale with one decimal, e.g. 7.36 kW
                            // gives "7.4 kW", or "7,4 kW" in a comma locale.
                            builder.append(String.format(locale, "%.1f kW", Double.valueOf(details.chgKw)));
                        }
                        long now = state.nowMs;
                        long eightyAt = ChargeSession.eightyPercentAt(details.chgKw, details.energyKwh, socPct, now);
                        if (eightyAt > 0L) {
                            builder.append(" \u00b7 ");
                            builder.append(pickLocalized("80% \u00e0s ", "80% a las ", "80% at "));
                            // The clock format follows the system 24-hour setting: "HH:mm" or
                            // "h:mm a".
                            builder.append(new SimpleDateFormat(DateFormat.is24HourFormat(this) ? "HH:mm" : "h:mm a", locale)
                                    .format(new Date(eightyAt)));
                        }
                        // With no percentage, power or 80% time, the banner falls back to a plain
                        // "Charging".
                        bannerLine = builder.length() == 0 ? pickLocalized("Carregando", "Cargando", "Charging") : builder.toString();
                        bannerKind = "chg";
                    } else {
                        bannerKind = "";
                    }
                } else {
                    bannerKind = "";
                }
                boolean visible = !bannerKind.isEmpty();
                // The icon path is only reset when the banner kind changes, so repeated refreshes
                // in one state leave it alone. lastBannerState starts null, so the first call
                // always sets it. Hiding records "", so the next time the banner shows, the icon
                // is set again.
                if (!bannerKind.equals(lastBannerState)) {
                    lastBannerState = bannerKind;
                    if (visible) {
                        bannerIcon.setPath("sugg".equals(bannerKind) ? "F M12 3 L19 20 L12 16 L5 20 Z"
                                : "F M13 2 L5 13.5 H11 L10 22 L19 9.5 H13 Z");
                    }
                }
                dateRow.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    UiFactory.setText(bannerText, bannerLine);
                    View editor = editorLayout;
                    if (editor != null) {
                        // Showing the banner always hides the editor layout.
                        editor.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public final void setOverlayVisible(boolean enabled) {
        // Only turning on is refused while moving. Turning off always goes through.
        if (enabled && rejectIfMoving()) {
            return;
        }
        LauncherSettings current = settings;
        // The mode is forced off when there are no settings, the home screen is locked, or no
        // editor exists.
        if (current == null || current.homeLocked || editing == null) {
            enabled = false;
        }
        // An unchanged state returns early, so the sheet is not cleared or the panels refreshed
        // twice.
        if (enabled == dragEnabled) {
            return;
        }
        dragEnabled = enabled;
        // Pending sheet content is cleared only when leaving the mode, and before the sheet is
        // deactivated.
        if (!enabled) {
            bottomSheet.clear();
        }
        bottomSheet.setActive(enabled);
        updateEditControls();
        refreshPanels();
    }

    public final void setPopupVisible(boolean visible, boolean returnToEditor) {
        // Opening is refused while moving. Closing always goes through.
        if (visible && rejectIfMoving()) {
            return;
        }
        if (!visible) {
            activeSheet = null;
            // The icon cache is static and shared, so it is cleared under its own lock when the
            // popup closes.
            HashMap cache = DragController3.iconCache;
            synchronized (cache) {
                cache.clear();
            }
            overlayFrame.removeAllViews();
            overlayFrame.setVisibility(View.GONE);
            // The flag is reset before reopening the editor, so a later close does not reopen it
            // again.
            if (dragging) {
                dragging = false;
                showHomeEditor(true);
            }
            return;
        }
        // This remembers whether closing should return to the home editor. settings must be set
        // here. The "skin" theme passes false as the sheet's last flag.
        dragging = returnToEditor;
        (activeSheet = new DragController3(uiFactory, this, overlayFrame, !"skin".equals(settings.theme))).showPage(0);
    }

    /**
     * Returns true and shows a toast only while moving, so callers can just return.
     */
    public final boolean rejectIfMoving() {
        if (!loading) {
            return false;
        }
        showToast(pickLocalized("Dispon\u00edvel com o carro parado", "Disponible con el veh\u00edculo detenido",
                "Available when the car is stopped"));
        return true;
    }

    public final void updateVolumeDisplay() {
        int mediaVol = -1;
        int mediaMax = 0;
        // Any failure leaves mediaVol at -1 and mediaMax at 0, so the media values below are
        // skipped.
        try {
            mediaVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mediaMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignored) {}
        VolumeCard card = this.cardBuilder;
        if (card != null) {
            int evs = currentVolume;
            TextView mediaText = card.mediaValue;
            if (mediaText != null) {
                // mediaMax > 0 guards the division. For example, 7 of 15 sets the gauge to about
                // 0.47.
                if (mediaVol >= 0 && mediaMax > 0) {
                    UiFactory.setText(mediaText, String.valueOf(mediaVol));
                    card.mediaGauge.setLevel((float) mediaVol / mediaMax);
                }
                // A negative currentVolume means unknown and is not shown. For example, 40 shows
                // "40%" and a gauge of 0.4.
                if (evs >= 0) {
                    UiFactory.setText(card.evsValue, evs + "%");
                    card.evsGauge.setLevel(evs / 100.0F);
                }
            }
        }
        FolderCallback gridCard = this.cardHelper;
        if (gridCard != null) {
            int evs = currentVolume;
            UiFactory ui = gridCard.ui;
            // The grid card needs only the current media level, not the maximum.
            if (mediaVol >= 0) {
                gridCard.setValue("mediaVol", String.valueOf(mediaVol), ui.colors.value);
            }
            if (evs >= 0) {
                gridCard.setValue("evsVol", String.valueOf(evs), ui.colors.value);
            }
        }
    }
}

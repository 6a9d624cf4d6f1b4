/*
 * Turns finished trips, overall totals and an optional live trip into one JSON string, stamping
 * each trip with its local start day and time and summing the trips whose start falls on today's
 * date in the given zone.
 */
package m;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;

/** O diário de viagens que o home lê. */
public final class TripFormatter {
    private TripFormatter() {}

    /**
     * {"ready":true, "live": a viagem atual ou a que acabou (se houver), "trips": [as terminadas, a mais nova
     * primeiro, cada uma com "day" e "time" do início no fuso], "totals": todas, "today": as de hoje}
     */
    public static String format(List<JSONObject> trips, JSONObject totals, JSONObject live, ZoneId zone, long nowMs)
            throws JSONException {
        // Today is the calendar date of nowMs in the same zone used for the trips, so a trip
        // starting at 23:30 counts only for that date.
        LocalDate today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate();
        JSONArray list = new JSONArray();
        int n = 0;
        double km = 0, kwh = 0;
        long min = 0;
        for (JSONObject t : trips) {
            ZonedDateTime at = Instant.ofEpochMilli(t.optLong("start")).atZone(zone);
            // Each trip is copied through its text before fields are added, so the caller's
            // objects are not changed; the list keeps the input order. A missing start reads as 0,
            // the epoch.
            list.put(new JSONObject(t.toString()).put("day", at.toLocalDate().toString())
                .put("time", String.format(Locale.ROOT, "%02d:%02d", at.getHour(), at.getMinute())));
            if (at.toLocalDate().equals(today)) {
                n++;
                km += t.optDouble("km", 0);
                kwh += t.optDouble("kwh", 0);
                min += t.optLong("min", 0);
            }
        }
        JSONObject j = new JSONObject().put("ready", true).put("trips", list).put("totals", totals)
            .put("today", new JSONObject().put("n", n).put("km", Math.round(km * 10) / 10.0)
                .put("kwh", Math.round(kwh * 100) / 100.0).put("min", min));
        if (live != null) j.put("live", live);
        return j.toString();
    }
}

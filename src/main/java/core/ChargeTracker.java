/*
 * Owns the current or last ChargeSession and advances it from each car reading passed to update.
 * It starts a new session when charging begins with none running, feeds each reading to it, and
 * finishes it on the first reading that is not charging. If that reading comes over 2 min after
 * the last one (for example 5 min later), the session ends at the last reading's time rather than
 * now.
 */
package core;

import android.content.Context;
import android.util.Log;
import com.fenrilor.evsoundbyd.data.BydDetails;

/**
 * Follows the charging from the car's readings: a session starts when the car charges, grows while it does and
 * ends when it stops. The last session (running or done) is read back from the "home" file at the start.
 */
public class ChargeTracker {
    public ChargeSession session;

    public ChargeTracker(Context context) {
        // A saved value that does not parse leaves session null.
        session = ChargeSession.parse(context.getSharedPreferences("home", Context.MODE_PRIVATE).getString("charge", ""));
    }

    /** The running session; null when not charging. */
    public ChargeSession activeSession() {
        ChargeSession s = session;
        return s != null && s.active ? s : null;
    }

    /** A reading of the car (on the main thread): returns the session to show (the running one or the last). */
    public ChargeSession update(BydDetails.Values v, long nowMs) {
        if (v == null) return session;
        ChargeSession s = session;
        if (v.charging()) {
            // A SOC outside 0..100 is passed on as -1, unknown.
            double soc = v.socPct >= 0 && v.socPct <= 100 ? v.socPct : -1;
            if (s == null || !s.active) {
                session = s = new ChargeSession(nowMs, soc);
                Log.i("EvsHome", "carga começou: " + Math.round(soc) + "%");
            }
            s.add(nowMs, soc, v.chargeKw(), v.chgKwh);
        } else if (s != null && s.active) {
            // a session left running by an earlier run ends where its readings stopped
            s.finish(nowMs - s.endTime > 120_000L ? s.endTime : nowMs);
            Log.i("EvsHome", String.format(java.util.Locale.ROOT, "carga terminou: +%.1f kWh", s.addedKwh));
        }
        // This is null when no session was ever recorded.
        return s;
    }
}

/*
 * Bundles the Now card's inputs into one mutable holder of public fields, so the card's static
 * rules can judge a moment without reading the car themselves; nowMs is the clock that the
 * ended-trip check compares against.
 */
package core;

import com.fenrilor.evsoundbyd.data.BydDetails;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import org.json.JSONObject;

/** What the Now card is shown from (HomeActivity.refreshStatusCard fills it; NowCard reads it). */
public class HomeState {
    public BydVehicle.Snapshot snapshot;
    public BydDetails.Values details;
    public ChargeSession chargeSession;
    public ClimateState climate;
    public boolean hasActiveCharge, moving;
    public JSONObject liveTripJson, tripJson, navJson, infoJson, suggestionJson;
    public double pricePerKwh;
    public long nowMs;
}

/*
 * Every field starts at -999, so whatever read does not fill stays unknown.
 */
package core;

/** The car's climate as read (ClimateController.read): ac, defrost (front), vent 0/1, setpoints in °C; -999 = not given. */
public class ClimateState {
    public int ac = -999, defrost = -999, vent = -999;
    public double tempLeft = -999, tempRight = -999;
}

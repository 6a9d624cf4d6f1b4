/*
 * Energy cost is kWh times the price per kWh: 12.5 kWh at 0.8 costs 10.
 */
package core;

/** What energy costs: kWh times the price of a kWh. */
public final class Pricing {
    private Pricing() {}

    public static double cost(double kwh, double pricePerKwh) {
        return kwh * pricePerKwh;
    }
}

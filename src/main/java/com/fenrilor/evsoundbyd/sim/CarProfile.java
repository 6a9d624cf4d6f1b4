/*
 * Plain data carrier of one engine's sound settings, with public mutable fields that EngineDsp
 * reads and the catalogue fills. fireDeg, fireBank and fireDelayMs are parallel arrays with one
 * entry per firing, so all three must be the same length; cylinders() takes its count from fireDeg
 * alone.
 */
package com.fenrilor.evsoundbyd.sim;

/**
 * The sound of one engine for EngineDsp: firing order, exhaust and character.
 * Each car's values are in the catalogue (s.CarCatalog).
 */
public final class CarProfile {
    /**
     * The profile's key; no code in this class reads it.
     */
    public String id;
    /** crank angle of each firing within the 720° cycle, ascending */
    public double[] fireDeg;
    /** exhaust bank of each firing (0 or 1) */
    public int[] fireBank;
    /** extra delay of each firing (runner length), ms */
    public double[] fireDelayMs;
    public double cylinderTrim, bankPan;
    /** pipe delay per bank, ms; the last entry serves the other banks */
    public double[] pipeMs;
    public double pipeFeedback, formantDry;
    /** rows {Hz, Q, gain} */
    public double[][] formants;
    public double boomHz, boomGain;
    public double idleRpm, redlineRpm, limiterRpm;
    public double pulseWidthDeg, pulseMsIdle, pulseMsRedline;
    public double roughness, jitter, lope;
    /** muffler cutoff {closed, open}, Hz */
    public double[] mufflerHz;
    public double drive, intake;
    public boolean blower;
    public double whine, whineRatio;
    public boolean turbo, turboFlutter;
    public double turboWhistleHz, crackleBase, gain;

    /** One cylinder per firing in the four-stroke cycle. */
    public int cylinders() { return fireDeg.length; }
}

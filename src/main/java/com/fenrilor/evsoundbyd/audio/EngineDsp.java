package com.fenrilor.evsoundbyd.audio;

import com.fenrilor.evsoundbyd.sim.CarProfile;

import java.util.Arrays;

/**
 * Real-time engine sound synthesis. Produces interleaved stereo from live parameters
 * (RPM, load, boost, overrun, ignition cut, combustion, gear shifts) and user controls
 * (volume, intensity, character, crackle). No samples are used.
 *
 * Each firing event adds a one-sided pulse, optionally followed by decaying noise, to the
 * exhaust bank it belongs to. Every bank runs its pulses through a short damped feedback
 * pipe and a set of formant band-passes and is panned into the stereo field. The sum goes
 * through a DC block, two muffler low-pass stages and a body resonance, then a small room,
 * afterfire pops, supercharger whine, turbo whistle/hiss/flutter/blow-off, a shift clunk,
 * drive saturation, a peak compressor and the volume/fade gain.
 *
 * Parameters are mapped once per control block of SUB frames; smoothing and synthesis run
 * per sample.
 */
public final class EngineDsp {

    private static final int SUB = 64; // frames per control block

    // targets and user controls, written from other threads
    public volatile double targetRpm = 800;
    public volatile double targetLoad = 0;
    public volatile double targetBoost = 0;   // 0..1, only used by turbo profiles
    public volatile double overrun = 0;
    // ignition cut: firings become weak pulses with occasional pops
    public volatile boolean ignitionCut = false;
    // "Combustion": false -> cylinders only give soft non-combustion pulses; true -> normal firing
    public volatile boolean combustion = true;
    // incremented on every gear change: triggers the shift clunk and, after a loaded
    // stretch, may queue one or two bangs
    public volatile int shiftSeq = 0;
    public volatile double volume = 1.0;      // 0..1.5 overall loudness
    public volatile double intensity = 0.5;   // 0..1, raises load contrast and drive
    public volatile double character = 0.75;  // 0..1, roughness, lope, brightness and drive
    // crackle amount: 0 = off .. 1 = strongest pops on overrun, under ignition cut and on loaded shifts
    public volatile double crackle = 0.30;
    public volatile boolean running = false;  // fades the output in or out

    private CarProfile profile;

    // engine inputs on the audio thread after smoothing
    private double rpm = 800, load = 0, boost = 0, vol = 1.0, ch = 0.75;
    private double fade;
    private double rpmN;        // RPM normalised across the rev range
    private double pulseLen, ampBase, noiseAmt, noiseDecay, jitterK, lopeK;
    private double levelTrim;
    private double outL, outR;

    // per-power-stroke state
    private double phase;       // four-stroke cycle, 0..720
    private int nextEv;         // index of the next combustion event
    private double[] trim = new double[0];  // cylinder-to-cylinder variation, centred around 1
    private Bank[] banks = new Bank[0]; // one per exhaust bank, each with a fixed pan

    // pseudo-random number generator (xorshift)
    private final Rng rng = new Rng(0x2545F491);

    // tone and exhaust filters
    private final Biquad hpL = new Biquad(), hpR = new Biquad();     // DC block
    private final Biquad mufL = new Biquad(), mufR = new Biquad();   // muffler lowpass, cutoff follows load/rpm/character
    private final Biquad muf2L = new Biquad(), muf2R = new Biquad(); // second muffler stage
    private final Biquad bodyL = new Biquad(), bodyR = new Biquad(); // body resonance (peaking)
    private double driveNorm, drive;
    // intake noise band and turbo hiss band
    private final Biquad bpIntake = new Biquad(), bpHiss = new Biquad();
    private double intakeAmp, intakeEnv;
    // turbo flutter: overlapping noise surges
    private static final int FLUTTER = 4;
    private final double[] surgeEnv = new double[FLUTTER];      // surge envelopes
    private final double[] surgeDecay = new double[FLUTTER];    // per-sample decay, drawn when a surge starts
    private final int[] surgeAttack = new int[FLUTTER];         // remaining attack samples
    private int surgeSlot, surgeNext;       // random surge scheduler
    private final Biquad bpSurgeA = new Biquad(), bpSurgeB = new Biquad(), lpSurge = new Biquad();
    private double flutterEnv;              // flutter level, set on lift-off after boost
    private double lastLoadAtShift;         // load going into a shift: decides bang vs clean
    private double turbine;
    private double boostPeak;               // decaying boost peak, used to detect lift-off
    private int lastShiftSeq;
    private double whistlePhase;
    // shift clunk, blow-off and its low chuff
    private final Biquad lpClunk = new Biquad(), lpChuff = new Biquad(), bpBov = new Biquad();
    private double clunkEnv, bovEnv, bovChuff;
    // afterfire pops
    private final Pops pops;
    private double crackleProb;
    private boolean crackleOn;
    private int crackleTimer;
    private int pendingBangs;
    // supercharger whine
    private double whinePh, whinePh2, whinePh3, whineAmp;
    // final shape: a small peak compressor before the final soft clip
    private double compEnv;
    private final double compAtt, compRel;
    private final Room room;

    // per-block snapshot of the targets and controls
    private double tRpm, tLoad, tBoost, ovL, crackleL, intensityL, characterL, volL;
    private boolean cutL, combL, runL;

    public final int sampleRate;
    private final double inv;  // seconds per sample
    private final double rpmCoef, loadCoef, boostCoef, volCoef, fadeCoef, intakeEnvCoef;
    private final double bovDecay;     // blow-off envelope decay
    private final double clunkDecay;   // shift clunk decay
    private final double flutterDecay; // flutter level decay
    private final double turboUp;      // turbine spool-up rate
    private final double turboDown;    // turbine spool-down rate, slower than spool-up
    private final double chuffDecay;   // blow-off chuff envelope decay

    public EngineDsp(int sampleRate) {
        this.sampleRate = sampleRate;
        this.inv = 1.0 / sampleRate;
        this.rpmCoef = coef(0.030);
        this.loadCoef = coef(0.050);
        this.boostCoef = coef(0.050);
        this.volCoef = coef(0.080);     // volume glides smoothly, but kept snappy
        this.fadeCoef = coef(0.300);
        this.intakeEnvCoef = coef(0.004);
        this.bovDecay = Math.exp(-1.0 / (0.28 * sampleRate));
        this.clunkDecay = Math.exp(-1.0 / (0.025 * sampleRate));
        this.flutterDecay = Math.exp(-1.0 / (0.45 * sampleRate));
        this.turboUp = coef(0.35);
        this.turboDown = coef(1.1);
        this.chuffDecay = Math.exp(-1.0 / (0.030 * sampleRate));
        this.pops = new Pops(sampleRate);
        this.compAtt = coef(0.005);
        this.compRel = Math.exp(-1.0 / (sampleRate * 0.25));
        this.room = new Room(sampleRate);
    }

    // exponential smoothing coefficient for a time constant tau in seconds
    private double coef(double tau) { return 1.0 - Math.exp(-1.0 / (sampleRate * tau)); }

    public synchronized void setProfile(CarProfile np) { pending = np; }
    private volatile CarProfile pending;
    public CarProfile profile() { return profile; }

    public boolean isSilent() { return !running && fade < 1e-4; }

    private void applyProfile(CarProfile np) {
        profile = np;
        trim = new double[np.cylinders()];
        // OR-ing in 1 makes the seed odd and never zero, so a given profile id always gets the
        // same trims.
        Rng r = new Rng(np.id.hashCode() | 1);
        for (int i = 0; i < trim.length; i++)
            trim[i] = Math.max(0.50, 1.0 + np.cylinderTrim * r.gauss());
        // one stereo pipe bank per bank index used in the firing table
        int nb = 1;
        // The bank count is the highest bank index in the firing table plus one, and at least one.
        for (int f : np.fireBank) nb = Math.max(nb, f + 1);
        banks = new Bank[nb];
        for (int b = 0; b < nb; b++) {
            // spread banks across the stereo field
            double pan = (nb == 1) ? 0.0 : (b == 0 ? -np.bankPan : np.bankPan);
            double rate = (b == 0) ? 1.0 : 1.03;  // slightly different formant tuning per bank
            // Banks beyond the pipeMs entries reuse the last entry.
            banks[b] = new Bank(sampleRate, np.pipeMs[Math.min(b, np.pipeMs.length - 1)], np, pan, rate);
        }
        hpL.highpass(26, 0.707, sampleRate);
        hpR.highpass(26, 0.707, sampleRate);
        bodyL.peaking(np.boomHz, 0.90, 9.0 * np.boomGain, sampleRate);
        bodyR.peaking(np.boomHz, 0.90, 9.0 * np.boomGain, sampleRate);
        bpBov.bandpass(2100, 1.2, sampleRate);        // blow-off band
        bpSurgeA.bandpass(650, 2.2, sampleRate);      // two staggered surge bands
        bpSurgeB.bandpass(2400, 2.5, sampleRate);
        lpSurge.lowpass(260, 0.8, sampleRate);        // low whoosh under the surges
        lpChuff.lowpass(300, 0.8, sampleRate);        // lift-off chuff: low noise only
        lpClunk.lowpass(220, 0.9, sampleRate);        // mechanical shift thump
        // Only the firing, release and clunk state is reset here. Surges, whine phases, the room
        // and the filter states carry over.
        phase = 0; nextEv = 0; bovEnv = 0; clunkEnv = 0; flutterEnv = 0; bovChuff = 0; turbine = 0;
        pops.clear();
    }

    // pulse length in ms at idle or redline; an explicit profile value wins, otherwise it
    // follows from the pulse width in crank degrees
    private double pulseMs(boolean redline) {
        // Crank degrees per ms are rpm*6/1000. For example, 120 degrees at 6000 rpm gives
        // 120/36000*1000 = 3.33 ms. At 800 rpm idle the same width gives 25 ms, which the idle
        // branch caps at 3.2 ms.
        if (redline) return profile.pulseMsRedline > 0 ? profile.pulseMsRedline
                        : profile.pulseWidthDeg / (6.0 * profile.redlineRpm) * 1000.0;
        return profile.pulseMsIdle > 0 ? profile.pulseMsIdle
                        : Math.min(3.2, profile.pulseWidthDeg / (6.0 * profile.idleRpm) * 1000.0);
    }

    // render stereo into buf[off ..] as interleaved L,R; frames = number of stereo frames
    public void render(float[] buf, int off, int frames) {
        // take a pending profile over between blocks
        CarProfile np = pending;
        // The swap happens only here, between render calls, so applyProfile never reallocates
        // arrays while a block is being rendered.
        // Cleared only if no newer profile was set meanwhile; that one is taken on the next call.
        if (np != null) { synchronized (this) { if (pending == np) pending = null; } applyProfile(np); }
        // Until a profile arrives the output is silence: frames*2 interleaved floats.
        if (profile == null) { for (int i = 0; i < frames * 2; i++) buf[off + i] = 0f; return; }
        int done = 0;
        while (done < frames) {
            // Blocks hold at most SUB frames. For example, 150 frames render as blocks of 64, 64
            // and 22, with one controlBlock each.
            int n = Math.min(SUB, frames - done);
            controlBlock(n);
            for (int i = 0; i < n; i++) {
                sample();
                int o = off + (done + i) * 2;
                buf[o] = (float) outL;
                buf[o + 1] = (float) outR;
            }
            done += n;
        }
    }

    // control clock: the heavier parameter maps, once per block
    private void controlBlock(int n) {
        // Capped 150 rpm above the limiter.
        tRpm = clamp(targetRpm, 0, 150 + profile.limiterRpm);   // allow up to 150 rpm above the limiter
        tLoad = clamp(targetLoad, 0, 1);
        tBoost = profile.turbo ? clamp(targetBoost, 0, 1) : 0;
        ovL = clamp(overrun, 0, 1);
        cutL = ignitionCut; combL = combustion; runL = running;
        crackleL = clamp(crackle, 0, 1); intensityL = clamp(intensity, 0, 1); characterL = clamp(character, 0, 1); volL = clamp(volume, 0, 1.5);

        // Character moves 5% of the way per block rather than per sample.
        ch += (characterL - ch) * 0.05;
        rpmN = clamp((rpm - profile.idleRpm) / (profile.redlineRpm - profile.idleRpm), 0, 1);
        double l = Math.pow(load, 0.8);  // load curve
        // intensity sets how much of the level depends on load; low rpm at low load gets extra weight
        double k = Math.min(1.0, 0.55 + 0.9 * intensityL);
        // Example at intensity 0.5 (k = 1.0): load 0 and rpmN 0 give 0.28 * 0.80 * 1.70 = 0.38;
        // full load at redline gives 1.0 * 1.15 * 1.0 = 1.15.
        ampBase = (1.0 - 0.72 * k + 0.72 * k * l) * (0.80 + 0.35 * rpmN)
                  * (1.0 + 0.70 * (1.0 - clamp(rpmN * 4.0, 0, 1)) * (1.0 - load));
        // sqrt(rpmN) shortens the pulse quickly just above idle. The load factor runs from 1.12 at
        // no load to 0.82 at full load. The result is in samples.
        pulseLen = sampleRate * 1e-3 * lerp(pulseMs(false), pulseMs(true), Math.sqrt(rpmN))
                   * (1.12 - 0.30 * load);

        noiseAmt = profile.roughness * (0.3 + 0.7 * load) * (0.55 + 0.9 * ch);
        // the noise tail gets shorter as rpm rises
        noiseDecay = Math.exp(-1.0 / (sampleRate * lerp(0.0048, 0.0013, rpmN)));
        jitterK = profile.jitter * (1.0 + ch * 1.5 * (1.0 - rpmN));
        // occasional weak firing: only near idle and at part load
        lopeK = profile.lope * ch * (1.0 - clamp(rpmN * 5.0, 0, 1)) * (1.0 - load);

        // muffler opens with load, rpm and character
        double mix = clamp(ch * 0.20 + load * (0.45 * ch + 0.55) + 0.25 * rpmN, 0, 1);
        double fcHz = lerp(profile.mufflerHz[0], profile.mufflerHz[1], mix);
        // two cascaded lowpass stages
        mufL.lowpass(fcHz, 0.75, sampleRate); mufR.lowpass(fcHz, 0.75, sampleRate);
        muf2L.lowpass(fcHz * 1.15, 0.60, sampleRate); muf2R.lowpass(fcHz * 1.15, 0.60, sampleRate);

        // drive rises with load, character and intensity; driveNorm keeps the level roughly constant
        drive = (profile.drive - 1.0) * (0.25 + 0.75 * load) * (0.4 + 0.6 * ch) * (0.6 + 0.8 * intensityL) + 1.0;
        // Scales the clipped signal so an input of 0.6 comes out at 0.6 whatever the drive. This
        // keeps more drive from reading mainly as more level.
        driveNorm = 0.6 / softClip(drive * 0.6);

        // intake noise: rises with load, band centre rises with rpm
        intakeAmp = profile.intake * load * (0.25 + 0.75 * rpmN);
        bpIntake.bandpass(300 + 900 * rpmN, 1.1, sampleRate);
        // Whine fades in between loads of 0.35 and 0.85.
        whineAmp = profile.blower ? profile.whine * (smoothstep(0.35, 0.85, load) * (0.1 + 0.9 * clamp(rpm / profile.redlineRpm, 0, 1))) : 0;

        if (profile.turbo) {
            // hiss band rises with boost
            bpHiss.bandpass(3000 + boost * 2500, 2.0, sampleRate);
        }

        // crackle comes in random bursts: alternate short active and longer quiet stretches
        if ((crackleTimer -= n) <= 0) {
            crackleOn = !crackleOn;
            crackleTimer = (int) (sampleRate * (crackleOn ? (0.04 + 0.16 * rng.uni()) : (0.08 + 0.45 * rng.uni())));
        }
        // This is a per-firing probability, not a per-second one, so the crackle density rises
        // with rpm.
        crackleProb = profile.crackleBase * ovL * (0.3 + 0.7 * ch) * crackleL * 1.6 * (crackleOn ? 0.35 : 0.03);
        // gear-shift clunk fires when a new shiftSeq arrives
        int seq = shiftSeq;
        // Any change of the counter counts, including wrap-around. Several increments within one
        // block give a single clunk.
        if (seq != lastShiftSeq) {
            lastShiftSeq = seq;
            clunkEnv = 1.0;
            // a shift after real load queues one or two bangs
            if (lastLoadAtShift > 0.55 && crackleL > 0.02 && combL)
                pendingBangs = 1 + (rng.uni() < crackleL ? 1 : 0);
        }
        // Assigned after the shift check, so at the check it still holds the load from the
        // previous block, i.e. the load just before the shift.
        lastLoadAtShift = load;

        // turbo: track a slowly decaying boost peak; when boost drops well below it with the
        // throttle closed, fire one release event: flutter on flutter profiles, blow-off otherwise
        if (profile.turbo) {
            // Per-block decay of 0.9995 gives a time constant of about 2000 blocks, roughly 2.7 s
            // at 48 kHz. Resetting the peak to 0 after a release allows only one event per
            // lift-off.
            boostPeak = Math.max(boostPeak * 0.9995, tBoost);
            if (boostPeak > 0.45 && tLoad < 0.12 && tBoost < boostPeak * 0.6) {
                // An envelope still above 0.2 is not retriggered, so repeated lift-offs do not
                // restart a release that is still loud.
                if (profile.turboFlutter) { if (flutterEnv < 0.2) flutterEnv = Math.min(1.0, boostPeak * 1.2); }
                else { if (bovEnv < 0.2) bovEnv = bovChuff = Math.min(1.0, boostPeak * 1.2); }
                boostPeak = 0;
            }
        }

        // combustion off sits well below normal level
        levelTrim = profile.gain * ((combL) ? 1.00 : 0.60);
    }

    private void sample() {
        // smoothed inputs
        rpm += (tRpm - rpm) * rpmCoef;
        load += (tLoad - load) * loadCoef;
        boost += (tBoost - boost) * boostCoef;
        vol += (volL - vol) * volCoef;

        // Time constant 300 ms. Falling from full level to the isSilent threshold of 1e-4 takes
        // about 9.2 time constants, roughly 2.8 s.
        fade += ((runL ? 1.0 : 0.0) - fade) * fadeCoef;  // fade in/out with the running state

        // Phase is crank angle in degrees: rpm/60 rev/s times 360 gives rpm*6 degrees per second,
        // and a four-stroke cycle spans two revolutions (720). On wrap the events not yet fired
        // fire first and the event index restarts, so fireDeg must be ascending.
        phase += rpm * 6.0 * inv; if (phase >= 720) { while (nextEv < profile.fireDeg.length) fire(nextEv++); phase -= 720; nextEv = 0; }
        // fire every event whose angle has come around
        while (nextEv < profile.fireDeg.length && phase >= profile.fireDeg[nextEv]) fire(nextEv++);

        double bl = 0, br = 0, exc = 0;
        for (Bank b : banks) {
            double x = b.tick(rng);
            bl += b.panL * x; br += x * b.panR;
            exc += b.exc;
        }
        double l = bl * levelTrim;
        double r = br * levelTrim;
        // intake noise, modulated by the total cylinder excitation
        intakeEnv += (Math.abs(exc) - intakeEnv) * intakeEnvCoef;
        if (intakeAmp > 1e-4) { double nz = bpIntake.process(rng.next() * intakeAmp * (0.35 + intakeEnv * 2.5)); l += nz; r += nz; }

        // The DC block comes first because firing pulses are one-sided and carry a DC offset.
        // Without it the offset would run through the muffler and body stages and into the drive.
        double lE = bodyL.process(muf2L.process(mufL.process(hpL.process(l))));
        double rE = bodyR.process(muf2R.process(mufR.process(hpR.process(r))));
        // Pops are added after the room and the exhaust filters, so they are not muffled. They
        // still pass through the drive and the compressor.
        room.process(lE, rE);
        lE += room.l * 0.22;
        rE += room.r * 0.22;
        pops.process(rng);
        lE += pops.l;
        rE += pops.r;

        // supercharger whine: fundamental, a slightly detuned copy and the second harmonic
        double whine = 0;
        if (whineAmp > 1e-4) {
            // Whine frequency is rpm/60*whineRatio Hz. Phases are kept in cycles and wrapped to
            // [0, 1).
            double step = rpm / 60.0 * profile.whineRatio * inv;
            whinePh += step;
            whinePh2 += 1.006 * step;   // detuned partial, the warble
            whinePh3 += step * 2.0;
            whinePh = whinePh - Math.floor(whinePh);
            whinePh2 = whinePh2 - Math.floor(whinePh2);
            whinePh3 = whinePh3 - Math.floor(whinePh3);
            whine = whineAmp * (0.6 * Math.sin(2 * Math.PI * whinePh) + 0.4 * Math.sin(2 * Math.PI * whinePh2) + 0.25 * Math.sin(2 * Math.PI * whinePh3));
        }

        double ovrCarrier = 0;
        if (profile.turbo) {
            // turbine follows boost, faster up than down
            turbine += (boost - turbine) * (boost > turbine ? turboUp : turboDown);
            if (flutterEnv > 0.020) {
                if (--surgeNext <= 0) {
                    // Surges take the 4 slots round-robin, so a new surge replaces the oldest one.
                    int s = surgeSlot; surgeSlot = (surgeSlot + 1) % surgeEnv.length;
                    // At 48 kHz this is 72 samples.
                    surgeAttack[s] = (int) (sampleRate * 0.0015); // 1.5 ms attack: quick but no click
                    surgeEnv[s] = flutterEnv * (0.7 + 0.3 * rng.uni());
                    // variable tail length so surge beats cycle at varied rates
                    surgeDecay[s] = Math.exp(-1.0 / (sampleRate * (0.014 + 0.008 * rng.uni())));
                    // surge spacing: 9-28 Hz with jitter
                    double rateHz = lerp(9.0, 28.0, flutterEnv);
                    // At 48 kHz and 28 Hz this gives about 1714 samples between surges, ±10%.
                    surgeNext = (int) (sampleRate / rateHz * (0.9 + 0.2 * rng.uni()));
                }
                flutterEnv *= flutterDecay;
            }
            double smix = 0;
            for (int s = 0; s < surgeEnv.length; s++) {
                if (surgeEnv[s] < 1e-4) continue;
                // The level ramps linearly from 0 to the full envelope over the attack, then
                // decays.
                if (surgeAttack[s] > 0) { smix += surgeEnv[s] * (1.0 - surgeAttack[s] / (sampleRate * 0.0015)); surgeAttack[s]--; }
                else { smix += surgeEnv[s]; surgeEnv[s] *= surgeDecay[s]; }
            }
            // one shared noise sample feeds the surge bands and the hiss
            double nz = rng.next();
            if (smix > 1e-4) ovrCarrier += (0.75 * bpSurgeA.process(nz) + 0.30 * bpSurgeB.process(nz) + 0.90 * lpSurge.process(nz)) * smix * 0.6;
            // Pitch runs from 30% of turboWhistleHz with the turbine stopped to 100% at full
            // spool.
            double wRate = (2 * Math.PI * profile.turboWhistleHz) * (0.3 + 0.7 * turbine); // spool-proportional pitch
            whistlePhase += wRate * inv;
            if (whistlePhase > 2 * Math.PI) whistlePhase -= 2 * Math.PI;

            // whistle ducks under the surges
            double duck = 1.0 - Math.min(1.0, smix * 2.0) * 0.7;
            // Squaring turbine keeps the whistle near silent until the turbine has spooled up.
            double whistle = (Math.sin(whistlePhase) + 0.35 * Math.sin(whistlePhase * 2.0)) * turbine * turbine * (0.35 + 0.65 * boost) * duck;
            ovrCarrier += whistle * 0.006 + bpHiss.process(nz) * boost * (0.25 + load) * 0.03;
            // blow-off noise
            if (bovEnv > 1e-4) { ovrCarrier += bpBov.process(rng.next()) * bovEnv * 0.28; bovEnv *= bovDecay; }
            // lift-off chuff: short low noise burst
            if (bovChuff > 1e-4) { ovrCarrier += lpChuff.process(rng.next()) * bovChuff * 0.50; bovChuff *= chuffDecay; }
        }
        // mechanical shift thump
        if (clunkEnv > 1e-4) { ovrCarrier += lpClunk.process(rng.next()) * clunkEnv * 0.20; clunkEnv *= clunkDecay; }
        double wL = softClip(lE * drive) * driveNorm + whine + ovrCarrier;
        double wR = softClip(rE * drive) * driveNorm + whine + ovrCarrier;
        // peak compressor: fast attack, slow release, above 0.3
        double peak = Math.max(Math.abs(wL), Math.abs(wR));
        // Attack follows a 5 ms time constant and release a 250 ms one. Above 0.3 the gain is
        // (0.3/env)^0.6; for example, env 0.6 gives about 0.66.
        compEnv = peak > compEnv ? compEnv + (peak - compEnv) * compAtt : compEnv * compRel;
        double comp = compEnv > 0.3 ? Math.pow(0.3 / compEnv, 0.6) : 1.0;
        double finalGain = 1.9 * comp;   // makeup gain after compression
        double g = vol * fade * 0.92;     // volume and fade, with a small trim for headroom
        outL = softClip(wL * finalGain) * g;
        outR = softClip(wR * finalGain) * g;
    }

    private void fire(int i) {
        // no firing until the engine is actually turning
        if (rpm < 60) return;
        Bank b = banks[profile.fireBank[i]];
        int delay = (int) (profile.fireDelayMs[i] * 1e-3 * sampleRate);

        if (!combL) {
            // no combustion: a soft, longer pulse keeps the rhythm
            b.add(delay, pulseLen * 1.4, trim[i] * 0.18, 0, 0);
            return;
        }
        // ignition cut: weak pulse, occasionally a pop
        if (cutL) {
            b.add(delay, pulseLen, ampBase * 0.18, 0, 0);
            if (rng.uni() < profile.crackleBase * 0.12 * (0.4 + ch) * crackleL) pop(b, delay, 0.4 + 0.6 * sq(rng.uni()));
            return;
        }
        double amp = ampBase * trim[i] * (1.0 + jitterK * rng.gauss());
        if (lopeK > 0 && rng.uni() < lopeK) amp *= 0.35 + 0.3 * rng.uni();
        // The gaussian jitter can push the amplitude negative. The clamp keeps every firing pulse
        // one-sided.
        if (amp < 0) amp = 0;
        double panned = amp;
        double nz = panned * noiseAmt;
        b.add(delay, pulseLen * (0.85 + 0.3 * rng.uni()), panned, nz, noiseDecay);
        // queued shift bangs drain here, one per firing
        if (pendingBangs > 0) { pendingBangs--; pop(b, delay, 1.0 + 0.4 * rng.uni()); }
        // random overrun crackle, mostly small pops
        else if (crackleProb > 0 && rng.uni() < crackleProb) {
            // Cubing the uniform skews the strength toward the low end of 0.15..1.25.
            double u = rng.uni(); pop(b, delay, 0.15 + 1.1 * u * u * u);
        }
    }

    // a backfire: a short loud pulse with a noise tail in the bank, plus a pop in the pop layer
    private void pop(Bank b, int delay, double strength) {
        int d = delay + (int) (sampleRate * 0.002 * rng.uni());                 // up to 2 ms later
        double base = 0.0012 * sampleRate;                                         // 1.2 ms pulse
        double nzAmp = strength * 0.6;
        b.add(d, base, strength * 0.9, nzAmp, Math.exp(-1.0 / (sampleRate * (0.002 + 0.004 * rng.uni()))));
        // Crackle adds a scale of 0.55..1 to the pop layer only.
        pops.trigger(d, strength * (0.55 + 0.45 * crackleL), rpmN, rng);
    }

    static double smoothstep(double a, double b, double x) { double t = clamp((x - a) / (b - a), 0, 1); return t * t * (3 - 2 * t); }
    static double clamp(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }
    static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    // rational tanh approximation, saturating to ±1 beyond ±3
    static double softClip(double x) {
        if (x >  3) return  1;
        if (x < -3) return -1;
        double x2 = x * x;
        return x * (x2 + 27) / (9 * x2 + 27);
    }
    private static double sq(double u) { return u * u; }

    /** One exhaust bank: the cylinders that share a pipe. Pulses run through a damped feedback
     *  delay (the pipe) and formant band-passes; the bank has a fixed equal-power stereo pan. */
    static final class Bank {
        private final float[] pipe;                  // power-of-two ring
        private final int mask, pipeD;
        private final double refl, damp, dry;
        private double pipeLp;                       // lowpass state of the feedback path
        private int w;
        // formant bandpasses on the pipe output
        private final Biquad[] formant;
        private final double[] formantGain;
        // pulse slots, reused round-robin
        private static final int MAX = 48;
        private final int[] dly = new int[MAX];
        private final double[] age = new double[MAX], len = new double[MAX], amp = new double[MAX], noise = new double[MAX], decay = new double[MAX];
        private int slot;
        double exc;                                   // summed excitation of the last tick (for the intake envelope)
        final double panL, panR;                      // equal-power stereo pan

        Bank(int sr, double pipeMs, CarProfile p, double pan, double rateMul) {
            // pipe delay in samples, at least 2
            pipeD = Math.max(2, (int) Math.round(pipeMs * sr / 1000.0));
            // The ring is the smallest power of two above pipeD+2 (pipeD 100 gives 128), so the &
            // mask wraps indices and a pipeD-sample tap never reads the slot being written.
            int size = 1; while (size <= pipeD + 2) size <<= 1;
            pipe = new float[size]; mask = size - 1;
            // Always the negation of pipeFeedback, so a positive profile value gives an inverting
            // reflection.
            refl = -Math.abs(p.pipeFeedback) * (p.pipeFeedback < 0 ? -1 : 1);
            damp = 0.45;  // high-frequency loss in the feedback path
            dry = p.formantDry;
            formant = new Biquad[p.formants.length]; formantGain = new double[p.formants.length];
            for (int f = 0; f < formant.length; f++) { formant[f] = new Biquad(); formant[f].bandpass(p.formants[f][0] * rateMul, p.formants[f][1], sr); formantGain[f] = p.formants[f][2]; }
            // Equal-power pan: L^2 + R^2 = 1. Pan -1 gives L = 1, R = 0; pan 0 gives 0.707 on both
            // sides.
            panL = Math.sqrt((1 - pan) * 0.5); panR = Math.sqrt((1 + pan) * 0.5);
        }

        void add(int d, double length, double a, double ns, double nd) {
            // Slots are reused round-robin. A 49th pulse overwrites the oldest slot even if that
            // slot is still sounding.
            int s = slot; slot = (slot + 1) % MAX;
            // The minimum length of 4 samples keeps len == 0 free to mean an unused slot.
            dly[s] = d; age[s] = 0; len[s] = Math.max(4, length); amp[s] = a;
            noise[s] = ns; decay[s] = nd;
        }

        double tick(Rng rng) {
            double sum = 0;
            for (int i = 0; i < MAX; i++) {
                if (len[i] == 0) continue;                        // inactive slot (len==0 after finish)
                if (dly[i] > 0) { dly[i]--; continue; }
                // squared parabola lobe over the pulse length
                if (age[i] < len[i]) { double x = age[i] / len[i]; sum += amp[i] * (4.0 * x * (1.0 - x)) * (4.0 * x * (1.0 - x)); }
                if (noise[i] > 1e-4) { sum += rng.next() * noise[i]; noise[i] *= decay[i]; }
                age[i]++;
                // A slot is freed only when both its pulse and its noise tail have ended.
                if (age[i] >= len[i] && noise[i] <= 1e-4) len[i] = 0; // finished, recycle
            }
            exc = sum;
            // feedback pipe: damped delayed tap fed back into the input
            double tap = pipe[(w - pipeD) & mask];
            pipeLp += damp * (tap - pipeLp);
            double s = sum + refl * pipeLp;
            pipe[w] = (float) s; w = (w + 1) & mask;
            // dry signal plus the formant bank
            double y = dry * s;
            for (int b = 0; b < formant.length; b++) y += formant[b].process(s) * formantGain[b];
            return y;
        }
    }

    /** xorshift RNG with gaussian variate (sum of four uniforms, unit variance after scale). */
    static final class Rng {
        private int s;
        /**
         * A zero seed would keep xorshift at zero forever, so it is replaced by 1.
         */
        Rng(int seed) { s = seed == 0 ? 1 : seed; }
        /**
         * Xorshift with shifts 13/17/5 never leaves a nonzero state. Dividing by 2^31 maps the int
         * to [-1, 1).
         */
        double next() { int x = s; x ^= x << 13; x ^= x >>> 17; x ^= x << 5; s = x; return s * (1.0 / 2147483648.0); }
        double uni() { return (next() + 1.0) * 0.5; }          // uniform [0,1)
        /**
         * Four uniforms have variance 4/12 = 1/3; multiplying by sqrt(3) gives unit variance,
         * bounded at about ±3.46.
         */
        double gauss() { return (uni() + uni() + uni() + uni() - 2.0) * 1.7320508; }
    }

    /** Second-order filter in transposed direct form II. */
    static final class Biquad {
        private double b0 = 1, b1, b2, a1, a2, z1, z2;

        void lowpass(double fc, double q, double sr) {
            // Cutoffs are clamped to 10 Hz .. 0.45*sr to keep them below Nyquist.
            double w = 2 * Math.PI * clamp(fc, 10, 0.45 * sr) / sr, cw = Math.cos(w), al = Math.sin(w) / (2 * q);
            double a0 = 1 + al;
            b0 = ((1 - cw) / 2) / a0; b1 = (1 - cw) / a0; b2 = b0;
            a1 = -2 * cw / a0; a2 = (1 - al) / a0;
        }
        void highpass(double fc, double q, double sr) {
            double w = 2 * Math.PI * clamp(fc, 10, 0.45 * sr) / sr, cw = Math.cos(w), al = Math.sin(w) / (2 * q);
            double a0 = 1 + al;
            b0 = ((1 + cw) / 2) / a0; b1 = (-(1 + cw)) / a0; b2 = b0;
            a1 = -2 * cw / a0; a2 = (1 - al) / a0;
        }
        void bandpass(double fc, double q, double sr) { // constant-0-dB-peak bandpass
            double w = 2 * Math.PI * clamp(fc, 10, 0.45 * sr) / sr, cw = Math.cos(w), al = Math.sin(w) / (2 * q);
            double a0 = 1 + al;
            b0 = al / a0; b1 = 0; b2 = -al / a0;
            a1 = -2 * cw / a0; a2 = (1 - al) / a0;
        }
        void peaking(double fc, double q, double gainDb, double sr) {
            // A = 10^(dB/40) is the amplitude square root used by the peaking form; the body boost
            // is boomGain*9 dB.
            double A = Math.pow(10, gainDb / 40.0), w = 2 * Math.PI * clamp(fc, 10, 0.45 * sr) / sr, cw = Math.cos(w), al = Math.sin(w) / (2 * q);
            double a0 = 1 + al / A;
            b0 = (1 + al * A) / a0; b1 = (-2 * cw) / a0; b2 = (1 - al * A) / a0;
            a1 = b1; a2 = (1 - al / A) / a0;
        }
        double process(double x) { double y = b0 * x + z1; z1 = b1 * x - a1 * y + z2; z2 = b2 * x - a2 * y; return y; }
    }

    /** Afterfire pops: each is a decaying low thump, a short two-sided crack and band-passed
     *  noise, panned randomly, with a short cross-fed stereo echo. */
    static final class Pops {
        private static final int N = 12;
        private final boolean[] act = new boolean[N];
        private final int[] dly = new int[N], t = new int[N];
        private final double[] thumpAmp = new double[N], thumpW = new double[N], thumpDec = new double[N], thumpEnv = new double[N];
        private final double[] crackAmp = new double[N];
        private final int[] crackLen = new int[N];
        private final double[] noiseEnv = new double[N], noiseDec = new double[N];
        private final double[] panL = new double[N], panR = new double[N];
        private final Biquad[] bp = new Biquad[N];
        private final Biquad hpCrack = new Biquad();
        private final int sr;
        private final float[] echoL, echoR; // short echo lines, 58 ms and 71 ms
        private int echoPos, slot;
        private double echoLpL, echoLpR;
        double l, r;

        Pops(int sampleRate) {
            sr = sampleRate;
            for (int i = 0; i < N; i++) bp[i] = new Biquad();
            hpCrack.highpass(700, 0.7, sr);
            // At 48 kHz these hold 2784 and 3408 samples.
            echoL = new float[(int) (0.058 * sr)];
            echoR = new float[(int) (0.071 * sr)];
        }

        void clear() { for (int i = 0; i < N; i++) act[i] = false;
                        Arrays.fill(echoL, 0f); Arrays.fill(echoR, 0f); }

        // strength sets size and depth; higher rpm gives a brighter crack and a lighter thump
        void trigger(int delay, double strength, double rpmN, Rng rng) {
            int s = slot; slot = (slot + 1) % N;
            // Strength is capped at 1.6. The thump frequency falls from 220 Hz toward 85 Hz as k
            // reaches 1, then ±15%.
            double k = Math.min(1.6, strength); act[s] = true;
            dly[s] = delay; t[s] = 0;
            // bigger pops have a deeper thump
            double f = (220.0 - 135.0 * Math.sqrt(Math.min(1.0, k))) * (0.85 + 0.3 * rng.uni());
            thumpW[s] = 2 * Math.PI * f / sr;
            thumpAmp[s] = (0.45 + 0.35 * (1 - rpmN)) * k;
            thumpEnv[s] = 1.0; thumpDec[s] = Math.exp(-1.0 / (sr * (0.012 + 0.025 * Math.min(1.0, k))));
            // very brief crack (0.25-0.5 ms per half)
            crackAmp[s] = (0.25 + 0.55 * rpmN) * k * (0.7 + 0.6 * rng.uni());
            // At least 2 samples per half, so the crack always has a positive and a negative half.
            crackLen[s] = Math.max(2, (int) (sr * (0.00025 + 0.00025 * rng.uni())));
            // turbulent noise burst
            noiseEnv[s] = k * (0.2 + 0.35 * rpmN);
            noiseDec[s] = Math.exp(-1.0 / (sr * (0.004 + 0.010 * rng.uni())));
            bp[s].bandpass(1500 + 2500 * rng.uni(), 0.9, sr);
            double pan = (rng.uni() - 0.5) * 0.7; panL[s] = Math.sqrt((1 - pan) * 0.5); panR[s] = Math.sqrt((1 + pan) * 0.5);
        }

        void process(Rng rng) {
            double crackSum = 0, accL = 0, accR = 0;
            for (int i = 0; i < N; i++) {
                if (!act[i]) continue;
                if (dly[i] > 0) { dly[i]--; continue; }
                int n = t[i]++;
                // decaying sinusoid gated by a short attack so the onset has no click
                double att = Math.min(1.0, n / (sr * 0.0003));
                double thump = thumpAmp[i] * thumpEnv[i] * att * Math.sin(thumpW[i] * n);
                thumpEnv[i] *= thumpDec[i];
                // positive crack followed by a weaker negative half
                if (n < crackLen[i]) crackSum += crackAmp[i] * panL[i];
                else if (n < crackLen[i] * 2) crackSum -= crackAmp[i] * 0.7 * panL[i];
                double nz = bp[i].process(rng.next() * noiseEnv[i]); // turbulent texture
                noiseEnv[i] *= noiseDec[i];
                double val = thump + nz;
                accL += panL[i] * val; accR += val * panR[i];
                // A pop slot frees only after its thump, noise and both crack halves are done.
                if (thumpEnv[i] < 1e-3 && noiseEnv[i] < 1e-4 && n > crackLen[i] * 2) act[i] = false;
            }
            crackSum = hpCrack.process(crackSum);
            double dryL = accL + crackSum, dryR = accR + crackSum;
            // cross-fed echo: each side hears the other side's delayed dry signal, lowpassed, at x0.22
            double dl = echoL[echoPos % echoL.length], dr = echoR[echoPos % echoR.length];
            echoLpL += (dl - echoLpL) * 0.25; echoLpR += (dr - echoLpR) * 0.25; // soften the echo
            // The line read as the left echo is written with the right dry signal, and vice versa.
            // This is the cross-feed.
            echoL[echoPos % echoL.length] = (float) dryR;
            echoR[echoPos % echoR.length] = (float) dryL;
            // Wrapping at the product of both lengths keeps each echoPos % length sequence
            // continuous across the wrap.
            echoPos = (echoPos + 1) % (echoL.length * echoR.length);
            l = dryL + echoLpL * 0.22; r = dryR + echoLpR * 0.22;
        }
    }

    /** Four short damped feedback delays: even lines take the left input, odd lines the right;
     *  lines 0-1 feed the left output, lines 2-3 the right. */
    static final class Room {
        private final float[][] buf = new float[4][];
        private final int[] pos = new int[4];
        private final double[] lp = new double[4];   // damping in the feedback path
        double l, r;
        Room(int sr) {
            double[] ms = {7.1, 10.9, 9.5, 13.3};        // delay lengths in ms
            // For example, 7.1 ms at 48 kHz is 340 samples.
            for (int i = 0; i < 4; i++) buf[i] = new float[(int) (ms[i] * 1e-3 * sr)];
        }
        void process(double inL, double inR) {
            l = 0; r = 0;
            for (int i = 0; i < 4; i++) {
                double in = (i & 1) == 0 ? inL : inR;    // inputs: alternate lines
                double out = buf[i][pos[i]];
                lp[i] += (out - lp[i]) * 0.35;           // LP the feedback path
                // Loop gain is at most 0.4 through a lowpass, so every line decays.
                buf[i][pos[i]] = (float) (in + lp[i] * 0.4);   // feedback below unity stays stable
                if (++pos[i] >= buf[i].length) pos[i] = 0;
                if (i < 2) l += lp[i]; else r += lp[i];       // mix the wet taps to stereo
            }
        }
    }
}

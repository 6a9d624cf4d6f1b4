package com.fenrilor.evsoundbyd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.fenrilor.evsoundbyd.audio.EngineDsp;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import com.fenrilor.evsoundbyd.sim.CarProfile;

import java.util.Locale;

import l.LocaleStrings;
import l.PrefsHelper;
import l.TripTracker;
import m.AudioUsage;
import m.CallState;
import n.CameraVideo;
import s.CarInfo;
import s.CarCatalog;

/**
 * O som do motor: lê a velocidade e a potência do carro (ou a velocidade do GPS), passa-as por
 * um câmbio virtual ao EngineDsp do carro escolhido e escreve o som num AudioTrack no canal
 * AudioUsage.usage. Cede às ligações e à fala da navegação.
 */
public class EngineService extends Service {
    static final String TAG = "EvsPerf";
    static final int RATE = 48000;
    static final int TICK_MS = 20;                  // a cada volta escreve o áudio que venceu
    static final int LEAD_FRAMES = RATE * 120 / 1000; // áudio escrito à frente do relógio
    static final int POLL_MS = 100;                 // leitura do carro
    static final int LOG_MS = 2000;                 // linha de desempenho
    static final double FULL_KW = 120;              // potência de carga total
    static final double REGEN_KW = 40;              // regeneração de freio-motor total
    static final double MASS_KG = 1800;             // para a potência pelo GPS
    /** km/h a cada 1000 rpm, da 1ª à 6ª */
    static final double[] KMH_PER_1000 = {8, 13, 19, 25, 31, 38};
    public static final int SOURCE_CAR = 0, SOURCE_GPS = 1;

    public static volatile EngineService instance;

    /** "off", "starting", "on", "stopping" */
    public volatile String status = "off";
    /** o áudio está sendo escrito (até o fim do desligamento) */
    public volatile boolean running;
    /** o som foi ligado (turnOn) e não desligado */
    public volatile boolean engineSoundOn;
    /** o carro, ou null sem a API da BYD */
    public BydVehicle vehicle;
    public Handler handler;
    public SharedPreferences preferences;
    /** de onde vêm velocidade e potência: SOURCE_CAR ou SOURCE_GPS */
    public volatile int source;
    public final CarHolder carHolder = new CarHolder();
    /** 0..100 */
    public volatile int volume = 80;
    /** as viagens, das leituras do carro */
    public TripTracker trips;

    /** O carro escolhido. */
    public static final class CarHolder {
        public volatile CarInfo info;
    }

    final EngineDsp dsp = new EngineDsp(RATE);
    private HandlerThread thread;
    private AudioTrack track;
    private long startMs, written;
    private final float[] buf = new float[LEAD_FRAMES * 2];
    private final byte[] pcm = new byte[LEAD_FRAMES * 4];
    private long nextPollMs, nextLogMs;
    private double sumSq;
    private long sumN;
    // o que a fonte leu
    private double kmh, kw;
    private int gearRaw, gear;
    // GPS
    private LocationListener gps;
    private double gpsKmh, gpsKw;
    private long gpsMs;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PrefsHelper.get(this);
        source = preferences.getInt("source", SOURCE_CAR);
        thread = new HandlerThread("EvsEngine", Process.THREAD_PRIORITY_URGENT_AUDIO);
        thread.start();
        handler = new Handler(thread.getLooper());
        if (hasByd()) vehicle = new BydVehicle(this);
        trips = new TripTracker(preferences);
        refresh();
        instance = this;
        CallState.service = this;
        handler.post(this::openSource);
    }

    private static boolean hasByd() {
        try {
            Class.forName("android.hardware.bydauto.speed.BYDAutoSpeedDevice");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!preferences.getBoolean("paused", false) && "off".equals(status)) turnOn();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        engineSoundOn = false;
        if (instance == this) instance = null;
        if (CallState.service == this) CallState.service = null;
        trips.save();
        handler.post(() -> {
            closeOutput();
            closeGps();
            running = false;
            status = "off";
        });
        thread.quitSafely();
        super.onDestroy();
    }

    /** Liga o som do motor. */
    public void turnOn() {
        engineSoundOn = true;
        status = "starting";
        handler.post(this::start);
    }

    /** Desliga: o som some aos poucos e a saída fecha quando ficar em silêncio. */
    public void turnOff() {
        engineSoundOn = false;
        dsp.running = false;
        status = running ? "stopping" : "off";
    }

    private void start() {
        if (!engineSoundOn) return;
        dsp.running = true;
        if (!running) {
            running = true;
            buildTrack();
            nextPollMs = nextLogMs = SystemClock.uptimeMillis();
            handler.post(tick);
        }
        status = "on";
        Log.i(TAG, "som do motor ligado: " + carHolder.info.code + " volume " + volume + " canal " + AudioUsage.usage);
    }

    /** O carro do código (o padrão quando não existe ou não está liberado), salvo nos ajustes. */
    public void switchCar(String code) {
        CarInfo car = CarCatalog.findCar(code, preferences.getBoolean("update_test", false),
                LocaleStrings.isPro(this));
        carHolder.info = car;
        dsp.setProfile(car.profile);
        preferences.edit().putString("car", car.code).apply();
        Log.i(TAG, "carro do motor = " + car.code);
    }

    /** Relê o volume dos ajustes (0..100, padrão 80). */
    public void refreshVolume() {
        volume = Math.max(0, Math.min(100, preferences.getInt("volume", 80)));
    }

    /** Relê os ajustes: o carro e o volume do motor, e reabre o vídeo da câmera com os dele. */
    public void refresh() {
        switchCar(preferences.getString("car", ""));
        refreshVolume();
        CameraVideo.open(this);
    }

    /** Passa a ler da fonte em {@link #source}. No handler. */
    public void openSource() {
        closeGps();
        if (source == SOURCE_GPS) {
            gpsKmh = 0;
            gpsKw = 0;
            gpsMs = 0;
            gps = this::onLocation;
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200, 0, gps, handler.getLooper());
            } catch (RuntimeException e) {
                Log.w(TAG, "fonte GPS: " + e);
            }
        }
        Log.i(TAG, "fonte do motor = " + (source == SOURCE_GPS ? "GPS" : vehicle != null ? "carro" : "carro (sem BYD)"));
    }

    private void closeGps() {
        if (gps == null) return;
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gps);
        gps = null;
    }

    /** Velocidade do GPS; a potência vem da aceleração (massa × v × a). */
    private void onLocation(Location loc) {
        double v = loc.hasSpeed() ? loc.getSpeed() : 0;   // m/s
        long t = SystemClock.elapsedRealtime();
        if (gpsMs > 0 && t > gpsMs) {
            double a = (v - gpsKmh / 3.6) / ((t - gpsMs) / 1000.0);
            gpsKw = MASS_KG * v * a / 1000;
        }
        gpsKmh = v * 3.6;
        gpsMs = t;
    }

    /** Refaz a saída de áudio no canal AudioUsage.usage, se estiver tocando. No handler. */
    public void openOutput() {
        if (running) buildTrack();
    }

    private void buildTrack() {
        closeOutput();
        try {
            AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioUsage.usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            AudioFormat format = new AudioFormat.Builder().setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build();
            int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(format)
                    .setBufferSizeInBytes(Math.max(min, LEAD_FRAMES * 2 * 4))
                    .setTransferMode(AudioTrack.MODE_STREAM).build();
            track.play();
        } catch (RuntimeException e) {
            track = null;
            Log.w(TAG, "saída de áudio no canal " + AudioUsage.usage + ": " + e);
        }
        startMs = SystemClock.uptimeMillis();
        written = 0;
    }

    private void closeOutput() {
        if (track == null) return;
        try { track.stop(); } catch (IllegalStateException ignored) {}
        track.release();
        track = null;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            if (now >= nextPollMs) {
                read();
                drive();
                nextPollMs = now + POLL_MS;
            }
            write(now);
            if (now >= nextLogMs) {
                Log.i(TAG, String.format(Locale.ROOT, "motor: %.0f km/h %.0f kW marcha %d %.0f rpm nível %.3f%s",
                        kmh, kw, gear, dsp.targetRpm, sumN == 0 ? 0 : Math.sqrt(sumSq / sumN),
                        CallState.inCall ? " (ligação)" : CallState.speaking ? " (fala)" : ""));
                sumSq = 0;
                sumN = 0;
                nextLogMs = now + LOG_MS;
            }
            if (!engineSoundOn && dsp.isSilent()) {
                closeOutput();
                running = false;
                status = "off";
                Log.i(TAG, "som do motor desligado");
                return;
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** Velocidade, potência e marcha da fonte; -999 (sem leitura) vale 0. */
    private void read() {
        if (source == SOURCE_GPS) {
            kmh = gpsKmh;
            kw = gpsKw;
            gearRaw = 4;
        } else if (vehicle != null) {
            BydVehicle.Snapshot s = vehicle.poll();
            trips.feed(s);
            kmh = s.speedKmh >= 0 ? s.speedKmh : 0;
            kw = s.powerKw > -999 && s.powerKw < 1000 ? s.powerKw : 0;
            gearRaw = s.gearRaw;
        } else {
            kmh = 0;
            kw = 0;
            gearRaw = 0;
        }
    }

    /** O câmbio virtual: da velocidade, potência e marcha aos alvos do EngineDsp. */
    private void drive() {
        CarProfile p = carHolder.info.profile;
        double load = clamp(kw / FULL_KW, 0, 1);
        double rpm;
        if (gearRaw == 1) {                       // ré: a 1ª
            gear = -1;
            rpm = kmh / KMH_PER_1000[0] * 1000;
        } else if (gearRaw == 2 || gearRaw == 3 || kmh < 2) {
            gear = 0;
            rpm = p.idleRpm;
        } else {
            int g = Math.max(gear, 1);
            double up = p.idleRpm + (p.redlineRpm - p.idleRpm) * (0.3 + 0.55 * load);
            while (g < KMH_PER_1000.length && rpmAt(g) > up) g++;
            while (g > 1 && rpmAt(g - 1) < up * 0.75) g--;
            if (gear > 0 && g != gear) dsp.shiftSeq++;
            gear = g;
            rpm = rpmAt(g);
        }
        dsp.targetRpm = Math.max(p.idleRpm, rpm);
        dsp.targetLoad = load;
        dsp.targetBoost = load * clamp(rpm / 3000, 0, 1);
        dsp.overrun = clamp(-kw / REGEN_KW, 0, 1);
        boolean yields = CallState.update();
        dsp.volume = volume / 100.0 * (CallState.inCall ? 0 : yields ? 0.3 : 1);
    }

    private double rpmAt(int g) { return kmh / KMH_PER_1000[g - 1] * 1000; }

    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

    /** Escreve o áudio que o relógio venceu, mais LEAD_FRAMES à frente, em PCM de 16 bits. */
    private void write(long now) {
        long due = (now - startMs) * RATE / 1000 + LEAD_FRAMES - written;
        while (due > 0) {
            int n = (int) Math.min(due, LEAD_FRAMES);
            dsp.render(buf, 0, n);
            for (int i = 0; i < n * 2; i++) {
                float x = Math.max(-1f, Math.min(1f, buf[i]));
                sumSq += x * x;
                int v = Math.round(x * 32767);
                pcm[2 * i] = (byte) v;
                pcm[2 * i + 1] = (byte) (v >> 8);
            }
            sumN += n * 2;
            if (track != null) track.write(pcm, 0, n * 4);
            written += n;
            due -= n;
        }
    }
}

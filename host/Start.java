/*
 * Drives the app under Robolectric from a list of steps. main stores the program arguments in a
 * system property and runs the one JUnit method. That method sets up the system side (installed
 * system activities, the navigation provider, a second display), splits each step into a verb and
 * words, and calls that verb's handler. After every step it does what the system would: it runs
 * the main looper, brings up activities the app started, ends a finishing activity, and starts or
 * stops services. State carried from step to step includes the current activity, services by class
 * name, posted notifications, media sessions, the last GPS fix and background process threads.
 */
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadata;
import android.media.projection.MediaProjectionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import system.CaptureToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app's host here is Robolectric. Each step (one argument of ./run) runs in order in
 * one sandbox on a 1920x1080 landscape head-unit screen; every log line goes to stdout. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = {Compositor.Displays.class, Compositor.Queue.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    // Class names that begin with a dot are resolved against this package by cls.
    static final String PKG = "com.fenrilor.evsoundbyd";
    // The provider URI that the call step targets.
    static final String AUTHORITY = "content://" + PKG + ".home";

    // The runner builds the test instance itself, so the steps travel through a system property,
    // joined by newlines, instead of through arguments. The exit code is 0 only if the run passed;
    // each failure's trace is printed first.
    public static void main(String[] args) {
        System.setProperty("start.steps", String.join("\n", args));
        Result r = new JUnitCore().run(Start.class);
        for (Failure f : r.getFailures()) System.out.println("start failed: " + f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    // Every system service and the package manager are reached through this application context.
    private final Context ctx = RuntimeEnvironment.getApplication();
    // Services by class name. service and startedServices fill it, stoppedServices empties it, and
    // key and event look services up in it through cls(name).
    private final Map<String, Service> services = new HashMap<>();
    // Threads reading background processes, joined at the end of run so their output is printed
    // before main calls System.exit.
    private final List<Thread> background = new ArrayList<>();
    // The last activity that came up without finishing. click, press, drag, touch and shot all act
    // on it, so any of them before a start throws a NullPointerException.
    private Activity activity;
    // The previous fix, kept so the next one can be given a speed.
    private Location fix;
    // Every notification posted so far. Its number is its position counting from 1, and a
    // notification listener connected later gets them all replayed.
    private final List<Notification> posted = new ArrayList<>();
    // One controller per package; a second media step for the same package replaces the first.
    private final Map<String, MediaController> sessions = new HashMap<>();
    private ActivityController<? extends Activity> controller;

    @Test
    public void run() throws Exception {
        // Robolectric's log output, and so the app's, is sent to stdout together with the step
        // output.
        ShadowLog.stream = System.out;
        // The window manager's and renderer's part: windows get real surfaces (a drag's start asks for them).
        ShadowView.setUseRealDrawTraversals(true);
        // As the system does, an activity that isn't installed isn't started; the capture prompt's (SystemUI's) is.
        shadowOf((Application) ctx).checkActivities(true);
        // With checkActivities on, only resolvable activities start, so the media-projection
        // prompt's component is registered for the app's capture request to succeed.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(
            ((MediaProjectionManager) ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent().getComponent());
        // The system's settings screens that the app opens by action; with EVS_PICK, its picture picker.
        answer("com.android.settings/.Settings$NotificationAccessSettingsActivity", new IntentFilter("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        answer("com.android.permissioncontroller/.role.ui.HomeSettingsActivity", new IntentFilter(Settings.ACTION_HOME_SETTINGS));
        // Matches a GET_CONTENT request for images with the openable category. answer adds the
        // default category to it.
        IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // Without EVS_PICK, no activity answers a picture pick.
        if (System.getenv("EVS_PICK") != null) answer("com.android.documentsui/.picker.PickActivity", pick);
        // The navigation provider is created under its authority before any step, so the app can
        // query it.
        Robolectric.buildContentProvider(navapp.NavApp.class).create(navapp.NavApp.AUTHORITY);
        // The head unit's panel (the instrument cluster): a second display, from the start, with a cluster's size.
        org.robolectric.shadows.ShadowDisplayManager.addDisplay("w1920dp-h720dp-land-mdpi");
        // Blank steps are skipped. With no property set, the single empty step does nothing.
        for (String step : System.getProperty("start.steps", "").split("\n")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step);
            List<String> w = new ArrayList<>(Arrays.asList(step.trim().split("\\s+")));
            // A word that is literally "" or '' becomes an empty string, so a step can pass an
            // empty value, for example call NAME "".
            w.replaceAll(a -> a.equals("\"\"") || a.equals("''") ? "" : a);
            // The verb is taken off, so each handler gets only its own words.
            String verb = w.remove(0);
            switch (verb) {
                case "start": start(w); break;
                case "broadcast": broadcast(w); break;
                case "call": call(w); break;
                case "service": service(w.get(0)); break;
                case "key": key(w.get(0), w.get(1)); break;
                case "event": event(w.get(0)); break;
                case "main": main(w); break;
                case "click": click(String.join(" ", w)); break;
                case "shot": shot(w.get(0)); break;
                case "wait": pass(Long.parseLong(w.get(0))); break;
                case "car": car(w.get(0), w.get(1), w.subList(2, w.size())); break;
                case "gps": gps(Double.parseDouble(w.get(0)), Double.parseDouble(w.get(1))); break;
                case "app": app(w); break;
                case "media": media(w.get(0), w.get(1), w.get(2), w.get(3).equals("playing")); break;
                case "notify": notify(w.get(0), String.join(" ", w.subList(1, w.size()))); break;
                case "press": press(String.join(" ", w)); break;
                case "drag": drag(w); break;
                case "touch": touch(Float.parseFloat(w.get(0)), Float.parseFloat(w.get(1)), 0); break;
                default: throw new IllegalArgumentException("unknown step: " + verb);
            }
            // The order matters. Idling first lets the step's posted work run. Only then are the
            // activity starts and service starts it queued collected and acted on.
            idle();
            launched();
            // As the system does, a finishing activity goes on to its end.
            if (activity != null && activity.isFinishing() && !activity.isDestroyed()) controller.pause().stop().destroy();
            startedServices();
            stoppedServices();
        }
        // Waits until every background process has exited and its output has been read.
        for (Thread t : background) t.join();
    }

    static String cls(String name) {
        // For example ".Main" becomes PKG + ".Main", while a fully qualified name is kept as it
        // is.
        return name.startsWith(".") ? PKG + name : name;
    }

    /** Extras as am writes them: --es, --ez, --ei, --el, --ef, --ed KEY VALUE. */
    static Bundle extras(List<String> w, int from) {
        Bundle b = new Bundle();
        for (int i = from; i + 2 < w.size(); i += 3) {
            String k = w.get(i + 1), v = w.get(i + 2);
            switch (w.get(i)) {
                case "--es": b.putString(k, v); break;
                case "--ez": b.putBoolean(k, Boolean.parseBoolean(v)); break;
                case "--ei": b.putInt(k, Integer.parseInt(v)); break;
                case "--el": b.putLong(k, Long.parseLong(v)); break;
                case "--ef": b.putFloat(k, Float.parseFloat(v)); break;
                case "--ed": b.putDouble(k, Double.parseDouble(v)); break;
                default: throw new IllegalArgumentException("unknown extra: " + w.get(i));
            }
        }
        return b;
    }

    /** [-a ACTION] [-d URI] [CLASS] [extras]: a component, an action, or both, as am takes them. */
    private Intent intent(List<String> w) {
        // The parts are read in a fixed order: -a, then -d, then the class, then the extras. A -d
        // written before -a is not taken as data.
        Intent i = new Intent();
        if (!w.isEmpty() && w.get(0).equals("-a")) {
            i.setAction(w.get(1));
            w = w.subList(2, w.size());
        }
        // the data URI, as am's -d (e.g. package:com.waze for PACKAGE_ADDED)
        if (!w.isEmpty() && w.get(0).equals("-d")) {
            i.setData(Uri.parse(w.get(1)));
            w = w.subList(2, w.size());
        }
        // The first remaining word that does not begin with "--" is taken as a class in PKG.
        // Without one, the intent names only an action.
        if (!w.isEmpty() && !w.get(0).startsWith("--")) {
            i.setClassName(PKG, cls(w.get(0)));
            w = w.subList(1, w.size());
        }
        return i.putExtras(extras(w, 0));
    }

    @SuppressWarnings("unchecked")
    private void start(List<String> w) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls(w.get(0)));
        // setup takes the activity through create, start, resume and its first layout before shown
        // handles what the system adds.
        shown(Robolectric.buildActivity(c, intent(w)).setup());
    }

    /** What the system does for an activity that came up: its TextureViews' surfaces, then its capture prompt answered. */
    private void shown(ActivityController<? extends Activity> started) {
        // Idling first lets the work the activity posted while coming up run, including any
        // capture request, before the textures and the prompt are handled.
        idle();
        Activity a = started.get();
        textures(a.getWindow().getDecorView());
        // The system's capture prompt: allowed (or refused with EVS_CAPTURE=refuse), answered at once.
        ShadowActivity.IntentForResult asked = shadowOf(a).peekNextStartedActivityForResult();
        // Only the media-projection prompt is answered here; any other start for a result stays
        // queued.
        if (asked != null && String.valueOf(asked.intent.getComponent()).contains(".MediaProjectionPermissionActivity")) {
            shadowOf(a).getNextStartedActivityForResult();
            boolean refuse = "refuse".equals(System.getenv("EVS_CAPTURE"));
            System.out.println("started " + asked.intent.getComponent().flattenToShortString() + (refuse ? ": refused" : ": allowed"));
            // The result goes to the activity as if the prompt had returned. A refusal carries no
            // data, and an allowance carries CaptureToken.grant().
            shadowOf(a).receiveResult(asked.intent, refuse ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                refuse ? null : CaptureToken.grant());
            idle();
        }
        // An activity that finished while handling the prompt is ended at once. Otherwise it
        // becomes the current activity.
        if (a.isFinishing()) {
            started.pause().stop().destroy();
        } else {
            controller = started;
            activity = a;
        }
    }

    /** As the system does, an activity that the app started comes up (one of the app's; others are only named). */
    @SuppressWarnings("unchecked")
    private void launched() throws Exception {
        // Takes every start queued on the application, including starts made while earlier ones
        // were coming up, until none are left.
        for (ShadowActivity.IntentForResult r; (r = shadowOf((Application) ctx).getNextStartedActivityForResult()) != null; ) {
            Intent i = r.intent;
            // A null component means nothing installed resolves the intent, and only the intent is
            // printed.
            ComponentName c = i.resolveActivity(ctx.getPackageManager());
            // on the display that the start's options name (ActivityOptions.setLaunchDisplayId), else the screen
            int display = r.options == null ? 0 : r.options.getInt("android.activity.launchDisplayId");
            System.out.println("started " + (c == null ? i.toString() : c.flattenToShortString()) + (display > 0 ? " on display " + display : ""));
            // The picked file is sent back to the current activity as the result of its pick
            // request.
            if (Intent.ACTION_GET_CONTENT.equals(i.getAction())) {
                // the picture picker: the file that EVS_PICK names, picked at once
                Uri picked = Uri.fromFile(new File(System.getenv("EVS_PICK")));
                System.out.println("picked " + picked);
                shadowOf(activity).receiveResult(i, Activity.RESULT_OK, new Intent().setData(picked));
                idle();
            }
            // Activities of other packages are only logged; only PKG's own activities are built
            // and brought up.
            if (c == null || !PKG.equals(c.getPackageName())) continue;
            shown(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(c.getClassName()), i).setup());
        }
    }

    private void broadcast(List<String> w) {
        ctx.sendBroadcast(intent(w));
    }

    private void call(List<String> w) {
        String method = w.get(0);
        // The second word is the argument unless it begins with "--". For example call status
        // gives a null argument and no extras, while call set x --ei n 1 gives the argument "x"
        // and extras read from index 2.
        String arg = w.size() > 1 && !w.get(1).startsWith("--") ? w.get(1) : null;
        int from = arg == null ? 1 : 2;
        // no extras: null, as a caller without extras passes
        Bundle b = ctx.getContentResolver().call(Uri.parse(AUTHORITY), method, arg, w.size() > from ? extras(w, from) : null);
        StringBuilder s = new StringBuilder("result:");
        if (b != null) for (String k : b.keySet()) {
            Object v = b.get(k);
            // A byte array is printed as its length, for example byte[512], rather than as its
            // contents.
            s.append(' ').append(k).append('=').append(v instanceof byte[] ? "byte[" + ((byte[]) v).length + "]" : v);
        }
        System.out.println(s);
    }

    @SuppressWarnings("unchecked")
    private void service(String name) throws Exception {
        Class<? extends Service> c = (Class<? extends Service>) Class.forName(cls(name));
        Service s = Robolectric.buildService(c).create().get();
        if (s instanceof AccessibilityService) {
            // onServiceConnected is not public, so it is reached by reflection with access forced.
            Method m = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
            m.setAccessible(true);
            m.invoke(s);
        } else if (s instanceof NotificationListenerService) {
            ((NotificationListenerService) s).onListenerConnected();
            // Each replayed notification is filed under the package stored in its "pkg" extra,
            // with its number as its id.
            for (Notification n : posted) shadowOf((NotificationListenerService) s).addActiveNotification(n.extras.getString("pkg"), n.number, n);
        } else {
            s.onStartCommand(new Intent(ctx, c), 0, 1);
        }
        // Stored by class name, so a start the app sends later reuses this instance rather than
        // creating a second one.
        services.put(c.getName(), s);
    }

    /** As the system does, a service the app started is created (once) and gets the start command. */
    @SuppressWarnings("unchecked")
    private void startedServices() throws Exception {
        // Drains the starts the app queued. A service that already exists is reused, so onCreate
        // runs once and onStartCommand runs for each start.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            Service s = services.get(name);
            if (s == null) services.put(name, s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create().get());
            s.onStartCommand(i, 0, 1);
            idle();
        }
    }

    /** As the system does, a service that stopped itself is destroyed. */
    private void stoppedServices() {
        // Removing through the values view removes the entry from the map, so a destroyed service
        // is created again if it is started later.
        services.values().removeIf(s -> {
            if (!shadowOf(s).isStoppedBySelf()) return false;
            s.onDestroy();
            idle();
            return true;
        });
    }

    /** A window change, as the system hands it to an accessibility service. */
    private void event(String name) {
        ((AccessibilityService) services.get(cls(name))).onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
    }

    private void key(String name, String code) throws Exception {
        Service s = services.get(cls(name));
        Method m = AccessibilityService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
        m.setAccessible(true);
        // Digits or a KEYCODE_ name are passed as they are, and any other word gets the prefix:
        // ENTER becomes KEYCODE_ENTER.
        int k = KeyEvent.keyCodeFromString(code.matches("\\d+") || code.startsWith("KEYCODE_") ? code : "KEYCODE_" + code);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // used is the service's onKeyEvent result for that action, printed for the press and
            // again for the release.
            Object used = m.invoke(s, new KeyEvent(action, k));
            System.out.println("key " + KeyEvent.keyCodeToString(k) + (action == KeyEvent.ACTION_DOWN ? " down" : " up") + ": " + used);
            idle();
        }
    }

    /**
     * As app_process runs it: a process of its own, with stubs/ on its class path and, first, stubs/app_process
     * (the framework's native-backed parts). Ending in "&" it runs on in the background once it printed a line.
     */
    private void main(List<String> w) throws Exception {
        // A final "&" runs the process in the background and is not passed on as an argument.
        boolean bg = w.get(w.size() - 1).equals("&");
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", "target/app_process-classes" + File.pathSeparator + System.getProperty("java.class.path"), cls(w.get(0))));
        cmd.addAll(w.subList(1, w.size() - (bg ? 1 : 0)));
        // Standard error is merged into standard output, so a single reader sees every line in
        // order.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Runnable rest = () -> {
            try (r) {
                for (String line; (line = r.readLine()) != null; ) System.out.println(line);
                System.out.println("exit " + p.waitFor());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        // In the foreground, all output and the exit code are printed before the step ends.
        if (!bg) { rest.run(); return; }
        // In the background, the step blocks until the first line, so later steps start only once
        // the process has printed something; a thread then prints the rest.
        System.out.println(r.readLine());
        Thread t = new Thread(rest);
        t.start();
        background.add(t);
    }

    /**
     * Sets the stand-in car (stubs/android/hardware/bydauto): the device BYDAuto{dev}Device, then a method of it with as
     * many values as it has parameters, or a field (or an element, FIELD[i]). For example `car Speed setCurrentSpeed 60`,
     * `car Statistic set 8194 3412`, `car Engine enginePower 40`.
     */
    private void car(String dev, String member, List<String> values) throws Exception {
        // The device class is built from DEV: lowercased as the package segment and kept as it is
        // in the class name.
        Class<?> c = Class.forName("android.hardware.bydauto." + dev.toLowerCase() + ".BYDAuto" + dev + "Device");
        Object d = c.getMethod("getInstance", Context.class)
            .invoke(null, new com.fenrilor.evsoundbyd.data.BydVehicle.PermissionBypassContext(ctx));
        // The first public method with that name and as many parameters as there are values is
        // called, with each value converted to its parameter's type.
        for (Method m : c.getMethods()) {
            if (m.getName().equals(member) && m.getParameterCount() == values.size()) {
                Object[] a = new Object[values.size()];
                for (int i = 0; i < a.length; i++) a[i] = value(values.get(i), m.getParameterTypes()[i]);
                m.invoke(d, a);
                return;
            }
        }
        // When no method fits, MEMBER is a public field and only the first value is used.
        String value = values.get(0);
        // FIELD[i]: an element of an array field, e.g. `car Ac temprature[1] 22`
        String[] fi = member.split("[\\[\\]]");
        Field f = c.getField(fi[0]);
        if (fi.length > 1) java.lang.reflect.Array.set(f.get(d), Integer.parseInt(fi[1]), value(value, f.getType().getComponentType()));
        else f.set(d, value(value, f.getType()));
    }

    /** A fix of the head unit's GPS, as its location service hands it on: its times, and its speed since the last fix. */
    private void gps(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        if (fix != null && l.getElapsedRealtimeNanos() > fix.getElapsedRealtimeNanos()) {
            // The speed is distance in metres divided by elapsed nanoseconds times 1e9. 100 m
            // covered in 5 s of the elapsed clock gives 20 m/s. The first fix, or one with no
            // elapsed time since the last, has no speed.
            l.setSpeed(fix.distanceTo(l) * 1e9f / (l.getElapsedRealtimeNanos() - fix.getElapsedRealtimeNanos()));
        }
        fix = l;
        // The fix is handed to the location manager, which passes it to the app's registered
        // listeners.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /**
     * Another app on the head unit, as the package manager lists it: PKG with a launcher activity PKG.Main named LABEL;
     * or PKG/CLASS (as am writes it) with that activity answering ACTION_MAIN (and -a ACTION, -c CATEGORY), not one of
     * the launcher's. Ending in "running", its process runs too.
     */
    private void app(List<String> w) {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        // Each option is a flag and a value: -a adds an action and any other flag adds a category.
        // Options stop at the first word without a dash.
        for (; w.get(0).startsWith("-"); w = w.subList(2, w.size())) {
            if (w.get(0).equals("-a")) f.addAction(w.get(1)); else f.addCategory(w.get(1));
        }
        boolean launcher = !w.get(0).contains("/");
        String pkg = w.get(0).split("/")[0];
        // running needs more than two words, so app pkg running takes "running" as the label and
        // does not start a process.
        boolean running = w.size() > 2 && w.get(w.size() - 1).equals("running");
        String label = String.join(" ", w.subList(1, w.size() - (running ? 1 : 0)));
        android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ctx.getPackageManager()).installPackage(p);
        if (launcher) f.addCategory(Intent.CATEGORY_LAUNCHER);
        // The label is set on the installed activity as well as on the application, so both list
        // it.
        answer(launcher ? pkg + "/.Main" : w.get(0), f).nonLocalizedLabel = label;
        if (running) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> ps = new ArrayList<>(am.getRunningAppProcesses());
            // The new process gets the pid 1000 plus the number of processes already listed.
            ps.add(new ActivityManager.RunningAppProcessInfo(pkg, 1000 + ps.size(), new String[] {pkg}));
            shadowOf(am).setProcesses(ps);
        }
    }

    /** Installs the activity C (PKG/CLASS) answering F with the default category, as the system matches a start. */
    private android.content.pm.ActivityInfo answer(String c, IntentFilter f) {
        // An implicit start only matches activities whose filter has the default category, so
        // every answered filter gets it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName n = ComponentName.unflattenFromString(c);
        // If the activity is already installed, the existing entry is returned and gets the new
        // filter too.
        android.content.pm.ActivityInfo a = shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(n);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(n, f);
        return a;
    }

    /** A media session of another app, as the system's session manager lists it to the app's notification reader. */
    private void media(String pkg, String title, String artist, boolean playing) {
        MediaSessionManager msm = (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
        MediaController m = new MediaController(ctx, new MediaSession(ctx, pkg).getSessionToken());
        shadowOf(m).setPackageName(pkg);
        shadowOf(m).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build());
        shadowOf(m).setPlaybackState(new PlaybackState.Builder()
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1f).build());
        sessions.put(pkg, m);
        // The session manager's list is rebuilt from every session, so a package's latest
        // controller replaces its earlier one.
        shadowOf(msm).clearControllers();
        for (MediaController s : sessions.values()) shadowOf(msm).addController(s);
    }

    /** A notification of another app, as the system posts it to the connected notification readers. */
    private void notify(String pkg, String text) {
        Notification n = new Notification.Builder(ctx, "default").setContentText(text).build();
        // The number doubles as the notification's id for listeners and counts up from 1 in order
        // of posting.
        n.number = posted.size() + 1;
        n.extras.putString("pkg", pkg);
        posted.add(n);
        for (Service s : services.values()) {
            if (s instanceof NotificationListenerService) shadowOf((NotificationListenerService) s).addActiveNotification(pkg, n.number, n);
        }
    }

    // Types other than the five listed get the string itself.
    private static Object value(String v, Class<?> t) {
        if (t == int.class) return Integer.parseInt(v);
        if (t == double.class) return Double.parseDouble(v);
        if (t == float.class) return Float.parseFloat(v);
        if (t == long.class) return Long.parseLong(v);
        if (t == boolean.class) return Boolean.parseBoolean(v);
        return v;
    }

    /** A finger's tap on the view showing TEXT, at its centre: the app's views decide who takes it. */
    private void click(String text) {
        // A tap has no hold, so the up follows the down at the same clock time.
        Rect r = reach(text);
        touch(r.exactCenterX(), r.exactCenterY(), 0);
    }

    /** A long press: the finger held on the view showing TEXT past the long-press timeout. */
    private void press(String text) {
        Rect r = reach(text);
        // The hold runs 100 ms past the timeout, so the view's long-press check has fired before
        // the finger lifts.
        touch(r.exactCenterX(), r.exactCenterY(), ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** As a finger reaches it: the part on the screen of the topmost view showing TEXT. */
    private Rect reach(String text) {
        // Throws when no visible view shows the text, so a step never taps an empty spot.
        Rect r = find(activity.getWindow().getDecorView(), text);
        if (r == null) throw new IllegalArgumentException("no view on the screen shows: " + text);
        return r;
    }

    /**
     * A drag of the view showing TEXT onto the one showing ONTO (the words after "onto"), as the system carries it:
     * the long press that starts it, then started, a location and the drop at the target's centre, and the end.
     */
    private void drag(List<String> w) {
        // The words before "onto" name the dragged view and the words after it name the target.
        int on = w.indexOf("onto");
        press(String.join(" ", w.subList(0, on)));
        View root = activity.getWindow().getDecorView();
        Rect target = reach(String.join(" ", w.subList(on + 1, w.size())));
        float x = target.exactCenterX(), y = target.exactCenterY();
        boolean dropped = false;
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            // All four events go to the root's view root at the target's centre. The result flag
            // is false for the first three and true only for the end event, since a drop has
            // happened.
            root.getViewRootImpl().dispatchDragEvent(DragEvent.obtain(action, x, y, 0f, 0f, 0, null, null, null, null, null, dropped));
            idle();
            if (action == DragEvent.ACTION_DROP) dropped = true;
        }
        System.out.println("drag ended");
    }

    /** A finger on a point of the resumed window, as its touch reaches it: down, held HOLD ms, up. */
    private void touch(float x, float y, long hold) {
        // Down and up share the down time t, and the up carries the clock after the hold, which is
        // how the views measure how long the finger stayed.
        long t = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for the hold lets delayed runnables such as the long-press check
        // run while the finger is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The hardware renderer's part, which Robolectric lacks: a laid-out TextureView gets its surface. */
    private static void textures(View v) {
        // Only a TextureView with a listener is handed a new surface texture of its laid-out size;
        // the search continues only through view groups.
        if (v instanceof TextureView && ((TextureView) v).getSurfaceTextureListener() != null) {
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), v.getWidth(), v.getHeight());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textures(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The part on the screen of the topmost view showing TEXT; one in a scrolling list is scrolled into view first. */
    private static Rect find(View v, String text) {
        // Views that are not visible, and everything under them, are never matched.
        if (v.getVisibility() != View.VISIBLE) return null;
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        // A view matches by its text or by its content description, and the whole text must be
        // equal.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())
            || v.getContentDescription() != null && text.contentEquals(v.getContentDescription())) {
            // Asking for the rectangle at once scrolls the enclosing scrolling views.
            // getGlobalVisibleRect then gives its on-screen part, or false if it is clipped off
            // entirely, in which case the search carries on into its children.
            v.requestRectangleOnScreen(r, true);
            if (v.getGlobalVisibleRect(r)) return r;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {   // the topmost first, as a finger finds it
                Rect f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void shot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, 1920x1080 for the configured screen.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    /** Advances the clock in slices, giving real threads the same time. */
    private void pass(long ms) throws InterruptedException {
        // The clock moves in slices of at most 50 ms, for example 120 as 50, 50 and 20. After each
        // slice the thread sleeps as long, so background threads and processes keep pace, and
        // compose gets its chance to draw.
        for (long done = 0; done < ms; done += 50) {
            long slice = Math.min(50, ms - done);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
            Thread.sleep(slice);
            Compositor.compose();
        }
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; the clock does not advance.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

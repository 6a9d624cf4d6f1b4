/*
 * Runs debug and tuning commands sent from the shell as broadcast extras, choosing exactly one
 * action per broadcast: the first recognised extra in a fixed order wins. Most commands need the
 * persisted "update_test" boolean, while gear, usage, src, set, car, camid, camcalib, gpu, sharp,
 * fit, camfront, skin, ping, data, perf, adas and clean_slate run without it. Work is done inline
 * on the receiver thread, posted to main-looper or service handlers, or started on new threads
 * through task objects whose integer argument selects the job. Results are reported through Log or
 * DebugText.log under Evs* tags, and dumpBundle is a separate helper.
 */
package com.fenrilor.evsoundbyd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.fenrilor.evsoundbyd.data.BydVehicle;
import com.fenrilor.evsoundbyd.nav.ProjectionGrantActivity;

import d.DebugText;

import g.AppTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import k.IntentTask;

import l.ActionTask;
import l.AccessGate;
import l.AmapWidgetTask;
import l.CarPlayState;
import l.CleanupHelper;
import l.ClusterState;
import l.AppFiles;
import l.EngineTask;
import l.FreezeTask;
import l.GuardTask;
import l.LocaleStrings;
import l.MapFitter;
import l.MirrorLauncher;
import l.PanelMapper;
import l.PrefsHelper;
import l.ProbeTask;
import l.ProjectionController;
import l.SkinPanel;
import l.ControlHub;
import l.WheelStepTask;
import l.WifiDirect;

import m.AudioProbe;
import m.AudioUsage;
import m.CallState;

import n.CalibrationResult;
import n.CameraCalibrator;
import n.CameraConfig;
import camera.CameraPatterns;
import n.CameraVideo;
import n.VideoTuning;

import q.AmapSurface;
import q.AmapWidgetState;
import q.AndroidAutoState;
import q.CaptureState;

/**
 * Debug/test commands sent from the shell as broadcast extras; most of them only run
 * while the "update_test" setting is on.
 */
public class CarPowerTestReceiver extends BroadcastReceiver {
   /**
    * Fallback source id for a "src" extra that is present but not an int; the static initializer
    * sets it to 0.
    */
   public static final int DEFAULT_SOURCE;

   static {
      DEFAULT_SOURCE = 0;
   }

   /**
    * One long if/else chain, so when a broadcast carries several command extras only the earliest
    * one in this order runs; a broadcast with none of them reaches the cleanup at the very end.
    */
   @Override
   public final void onReceive(Context context, Intent intent) {
      SharedPreferences prefs = PrefsHelper.get(context.getApplicationContext());
      // With update_test off, every test-mode branch is skipped and evaluation continues down the
      // chain to the commands that are not gated.
      boolean testMode = prefs.getBoolean("update_test", false);
      // crash_test posts GuardTask 13 to the main looper instead of running it here, so it runs
      // only after onReceive has returned.
      if (testMode && intent.getBooleanExtra("crash_test", false)) {
         (new Handler(Looper.getMainLooper())).post(new GuardTask(13));
      } else if (testMode && intent.getBooleanExtra("freeze_test", false)) {
         // freeze_ms defaults to 40000 when absent and is widened to long for FreezeTask's second
         // argument.
         long freezeMs = (long)intent.getIntExtra("freeze_ms", 40000);
         (new Handler(Looper.getMainLooper())).post(new FreezeTask(0, freezeMs));
      } else {
         String value = intent.getStringExtra("panel_stall");
         if (testMode && value != null) {
            String script;
            // panel_stall=js injects a script that starts an endless loop 100 ms later; any other
            // value replaces requestAnimationFrame with a stub that returns 0 and never calls its
            // callback, so animation frames stop being scheduled.
            if ("js".equals(value)) {
               script = "setTimeout(function(){for(;;){}},100)";
            } else {
               script = "window.requestAnimationFrame=function(){return 0;}";
            }

            SkinPanel.evaluate(script);
            StringBuilder message = (new StringBuilder("teste: skin no painel parada (")).append(value).append(")");
            String suffix;
            // The suffix records that no skin was loaded on the panel when the script was sent.
            if (SkinPanel.hasSkin()) {
               suffix = "";
            } else {
               suffix = " — sem a skin no painel";
            }

            DebugText.log(message, suffix, "EvsCrash");
         } else {
            value = intent.getStringExtra("wheel");
            if (testMode && value != null) {
               ControlHub wheel = ControlHub.get(context);
               // wheel is a comma-separated key list; for example "a, b" becomes two WheelStepTask
               // posts on the ControlHub handler, at 0 ms and 400 ms, with each key trimmed first.
               String[] keys = value.split(",");
               // one key press every 400 ms
               for (int i = 0; i < keys.length; i++) {
                  String key = keys[i].trim();
                  wheel.handler.postDelayed(new WheelStepTask(wheel, key, 6), i * 400L);
               }
            } else if (intent.getBooleanExtra("gear", false)) {
               // gear is not gated by test mode; AppTask job 2 runs on a new thread with the
               // application context, which is not tied to this receiver call.
               Context appContext = context.getApplicationContext();
               (new Thread(new AppTask(appContext, 2))).start();
            } else {
               value = intent.getStringExtra("audioprobe");
               if (testMode && value != null) {
                  // The running flag is checked and set here, before the thread starts, so a
                  // second audioprobe broadcast during a probe only logs a warning.
                  if (AudioProbe.running) {
                     Log.w("EvsProbe", "já rodando");
                  } else {
                     AudioProbe.running = true;
                     (new Thread(new ProbeTask(context, value, 7), "EvsProbe")).start();
                  }
               } else {
                  value = intent.getStringExtra("appdisplay");
                  if (testMode && value != null) {
                     String status;
                     // grant opens ProjectionGrantActivity and returns at once;
                     // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                     // activity.
                     if ("grant".equals(value)) {
                        context.startActivity((new Intent(context, ProjectionGrantActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return;
                     }

                     // on reports the capture display info; values other than on, shot and grant
                     // leave the status empty.
                     if ("on".equals(value)) {
                        status = "display " + CaptureState.displayInfo(context);
                     } else if ("shot".equals(value)) {
                        // The frame is read and compressed while holding the CaptureState class
                        // lock, so no other code synchronized on that class runs in between.
                        synchronized (CaptureState.class) {
                           Bitmap frame = CaptureState.frame;
                           if (frame == null) {
                              status = "nenhum quadro ainda (quadros: " + CaptureState.frameCount + ")";
                           } else {
                              // The PNG is written to the app's external files directory;
                              // try-with-resources closes the stream, and any failure becomes the
                              // status text instead of propagating.
                              File file = new File(context.getExternalFilesDir(null), "appdisplay.png");
                              try (FileOutputStream stream = new FileOutputStream(file)) {
                                 frame.compress(Bitmap.CompressFormat.PNG, 90, stream);
                                 status = file.getAbsolutePath() + " (quadros: " + CaptureState.frameCount + ")";
                              } catch (Exception e) {
                                 status = "não gravou: " + e;
                              }
                           }
                        }
                     } else {
                        status = "";
                     }

                     // off clears the capture state after its (empty) status was built, so its log
                     // line reads "appdisplay off: ".
                     if ("off".equals(value)) {
                        CaptureState.clear();
                     }

                     StringBuilder message = new StringBuilder("appdisplay ");
                     message.append(value);
                     message.append(": ");
                     message.append(status);
                     Log.i("EvsAppDisplay", message.toString());
                  } else if (testMode && intent.getBooleanExtra("bydunits", false)) {
                     // bydunits reports one of three levels: no running EngineService, a service
                     // without a vehicle, or the vehicle's unitsReport text.
                     EngineService service = EngineService.instance;
                     StringBuilder message = new StringBuilder("unidades:");
                     String report;
                     if (service == null) {
                        report = " sem serviço";
                     } else {
                        BydVehicle vehicle = service.vehicle;
                        if (vehicle == null) {
                           report = "sem BYD";
                        } else {
                           report = vehicle.unitsReport();
                        }
                     }

                     DebugText.log(message, report, "EvsPerf");
                  } else if (testMode && intent.hasExtra("drl")) {
                     Context appContext = context.getApplicationContext();
                     // drl defaults to -1 when the extra is not an int; ActionTask gets that level
                     // with third argument 0 and runs on a new thread.
                     int level = intent.getIntExtra("drl", -1);
                     (new Thread(new ActionTask(appContext, level, 0))).start();
                  } else if (testMode && intent.getBooleanExtra("seatapps", false)) {
                     PackageManager packageManager = context.getPackageManager();
                     StringBuilder apps = new StringBuilder();

                     // seatapps scans every launcher activity and keeps those whose label matches
                     // SeatNames.seatPattern with a positive seat digit or contains seat, banco or
                     // posi in any case.
                     for (ResolveInfo info : packageManager.queryIntentActivities((new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.LAUNCHER"), 0)) {
                        CharSequence label = info.loadLabel(packageManager);
                        String name;
                        if (label == null) {
                           name = "";
                        } else {
                           name = label.toString();
                        }

                        int seatNumber;
                        if (name == null) {
                           seatNumber = 0;
                        } else {
                           Matcher matcher = o.SeatNames.seatPattern.matcher(name);
                           if (matcher.matches()) {
                              // Subtracting 48 turns the ASCII digit into its value, e.g. a group
                              // 2 starting with '3' gives seat 3; a '0' gives 0 and is then
                              // handled like no match.
                              seatNumber = matcher.group(2).charAt(0) - 48;
                           } else {
                              seatNumber = 0;
                           }
                        }

                        // Without a seat number the label must contain one of the keywords,
                        // compared in Locale.ROOT lower case, or the activity is skipped.
                        if (seatNumber <= 0) {
                           Locale locale = Locale.ROOT;
                           if (!name.toLowerCase(locale).contains("seat")) {
                              if (!name.toLowerCase(locale).contains("banco")) {
                                 if (!name.toLowerCase(locale).contains("posi")) {
                                    continue;
                                 }
                              }
                           }
                        }

                        // Each hit adds " | label = package/activity exported=flag", so all hits
                        // end up in a single log entry.
                        apps.append(" | ");
                        apps.append(name);
                        apps.append(" = ");
                        apps.append(info.activityInfo.packageName);
                        apps.append('/');
                        apps.append(info.activityInfo.name);
                        apps.append(" exported=");
                        apps.append(info.activityInfo.exported);
                     }

                     StringBuilder header = new StringBuilder("apps do banco:");
                     Object found;
                     // An empty builder means no launcher activity qualified, which is reported as
                     // " nenhum".
                     if (apps.length() == 0) {
                        found = " nenhum";
                     } else {
                        found = apps;
                     }

                     Log.i("EvsPerf", header.append(found).toString());
                  } else {
                     value = intent.getStringExtra("bydmethods");
                     // bydmethods takes a regex applied with find(), so it matches anywhere in a
                     // method name; e.g. "get" lists every method whose name contains get. An
                     // invalid pattern logs the exception and ends the broadcast.
                     if (testMode && value != null) {
                        Pattern pattern;
                        try {
                           pattern = Pattern.compile(value);
                        } catch (PatternSyntaxException e) {
                           Log.i("EvsPerf", "métodos: " + e);
                           return;
                        }
                        // bydtypes switches each entry from a parameter count, e.g. name(2), to
                        // simple type names, e.g. name(int,int).
                        boolean withTypes = intent.getBooleanExtra("bydtypes", false);
                        // Each device is loaded by reflection as android.hardware.bydauto plus
                        // this suffix; if a class is missing, the per-device catch logs the error
                        // and the loop moves on to the next device.
                        String[] devices = new String[]{"instrument.BYDAutoInstrumentDevice", "setting.BYDAutoSettingDevice", "statistic.BYDAutoStatisticDevice", "speed.BYDAutoSpeedDevice", "energy.BYDAutoEnergyDevice", "bodywork.BYDAutoBodyworkDevice", "adas.BYDAutoADASDevice", "ac.BYDAutoAcDevice", "light.BYDAutoLightDevice"};

                        for (int index = 0; index < devices.length; index++) {
                           String device = devices[index];
                           try {
                              Class<?> deviceClass = Class.forName("android.hardware.bydauto." + device);
                              StringBuilder methods = new StringBuilder();
                              // getMethods returns public methods including inherited ones, in no
                              // guaranteed order, so the listing order can vary.
                              for (Method method : deviceClass.getMethods()) {
                                 if (pattern.matcher(method.getName()).find()) {
                                    methods.append(' ');
                                    methods.append(method.getName());
                                    methods.append('(');
                                    if (withTypes) {
                                       Class<?>[] parameterTypes = method.getParameterTypes();
                                       for (int i = 0; i < parameterTypes.length; i++) {
                                          methods.append(i > 0 ? "," : "");
                                          methods.append(parameterTypes[i].getSimpleName());
                                       }
                                    } else {
                                       methods.append(method.getParameterTypes().length);
                                    }

                                    methods.append(')');
                                    // parameterless getters are called to show their current value
                                    if (method.getParameterTypes().length == 0 && method.getName().startsWith("get")) {
                                       try {
                                          // Every getter call fetches the device again through its
                                          // static getInstance(Context), given a
                                          // BydVehicle.PermissionBypassContext that wraps the
                                          // application context, then invokes the getter with no
                                          // arguments.
                                          Object result = method.invoke(deviceClass.getMethod("getInstance", Context.class).invoke(null, new BydVehicle.PermissionBypassContext(context.getApplicationContext())), (Object[]) null);
                                          methods.append('=');
                                          // int arrays are expanded with Arrays.toString; any
                                          // other array type would print as its default identity
                                          // string.
                                          if (result instanceof int[]) {
                                             result = Arrays.toString((int[]) result);
                                          }

                                          methods.append(result);
                                       } catch (Throwable ignored) {
                                          // a getter that fails is listed without a value
                                       }
                                    }
                                 }
                              }

                              // One log line per device; an exception from class loading or
                              // getMethods is caught below and logged for that device instead.
                              Log.i("EvsPerf", "métodos " + device + ":" + methods);
                           } catch (Throwable e) {
                              Log.i("EvsPerf", "métodos " + device + ": " + e);
                           }
                        }

                     } else if (intent.hasExtra("usage")) {
                        // usage is not gated by test mode and defaults to 1 if present but not an
                        // int; EngineTask 18 is posted to the service handler only when a service
                        // is running.
                        AudioUsage.usage = intent.getIntExtra("usage", 1);
                        EngineService service = EngineService.instance;
                        if (service != null) {
                           service.handler.post(new EngineTask(service, 18));
                        }

                        StringBuilder message = (new StringBuilder("canal do motor = ")).append(AudioUsage.usage);
                        String suffix;
                        if (service == null) {
                           suffix = " (sem serviço)";
                        } else {
                           suffix = "";
                        }

                        DebugText.log(message, suffix, "EvsPerf");
                     } else {
                        value = intent.getStringExtra("call_test");
                        String guide = intent.getStringExtra("guide_test");
                        // The branch runs when call_test, guide_test or call_status is present,
                        // and one broadcast can set both overrides.
                        if (testMode && (value != null || guide != null || intent.getBooleanExtra("call_status", false))) {
                           if (value != null) {
                              Boolean forced;
                              // on maps to true, off to false and any other value to null, which
                              // is stored as the override; guide_test and carplay below use the
                              // same mapping.
                              if ("on".equals(value)) {
                                 forced = true;
                              } else {
                                 forced = null;
                                 if ("off".equals(value)) {
                                    forced = false;
                                 }
                              }

                              CallState.callForced = forced;
                           }

                           if (guide != null) {
                              Boolean forced;
                              if ("on".equals(guide)) {
                                 forced = true;
                              } else {
                                 forced = null;
                                 if ("off".equals(guide)) {
                                    forced = false;
                                 }
                              }

                              CallState.guideForced = forced;
                           }

                           EngineService service = EngineService.instance;
                           String report;
                           // call_status reports the live call state with markers appended for
                           // inCall and speaking, or a fixed message when CallState has no
                           // service; without it the forced overrides are reported.
                           if (intent.getBooleanExtra("call_status", false)) {
                              if (CallState.service == null) {
                                 report = "sem o serviço do motor";
                              } else {
                                 report = new StringBuilder().append(CallState.state()).append(CallState.inCall ? " => ligação" : "").append(CallState.speaking ? " => fala" : "").toString();
                              }
                           } else {
                              report = CallState.forcedState();
                           }

                           StringBuilder message = (new StringBuilder("teste: ")).append(report);
                           String suffix;
                           // The suffix notes a missing EngineService or that the engine sound is
                           // off, which can explain why a forced state has no audible effect.
                           if (service == null) {
                              suffix = " (sem serviço)";
                           } else if (service.engineSoundOn) {
                              suffix = "";
                           } else {
                              suffix = " (som do motor desligado)";
                           }

                           DebugText.log(message, suffix, "EvsCall");
                        } else if (intent.hasExtra("src")) {
                           EngineService service = EngineService.instance;
                           if (service != null) {
                              service.source = intent.getIntExtra("src", DEFAULT_SOURCE);
                              SharedPreferences.Editor editor = service.preferences.edit();
                              int source = service.source;
                              editor.putInt("source", source).apply();
                              service.handler.post(new EngineTask(service, 6));
                           }

                           (new Handler(Looper.getMainLooper())).postDelayed(new IntentTask(intent, 2), 3000L);
                        } else {
                           value = intent.getStringExtra("carplay");
                           if (testMode && value != null) {
                              Boolean forced;
                              if ("on".equals(value)) {
                                 forced = true;
                              } else {
                                 forced = null;
                                 if ("off".equals(value)) {
                                    forced = false;
                                 }
                              }

                              CarPlayState.forced = forced;
                              // The log line shows the forced value, whether AccessGate allows
                              // access, and the current CarPlayState.status.
                              StringBuilder message = (new StringBuilder("forced=")).append(CarPlayState.forced).append(" liberado=").append(AccessGate.isAllowed(context)).append(" | ");
                              DebugText.log(message, CarPlayState.status, "EvsCarPlay");
                           } else {
                              value = intent.getStringExtra("amapsurface");
                              if (testMode && value != null) {
                                 // inspect calls apply with enabled true and its last flag true;
                                 // on and off call it with that state and the flag false; any
                                 // other value only logs describe(). mode defaults to 1.
                                 if ("inspect".equals(value)) {
                                    AmapSurface.apply(context, true, intent.getIntExtra("mode", 1), true);
                                 }

                                 if ("on".equals(value) || "off".equals(value)) {
                                    AmapSurface.apply(context, "on".equals(value), intent.getIntExtra("mode", 1), false);
                                 }

                                 Log.i("EvsAmapSurface", AmapSurface.describe());
                              } else if (testMode && intent.hasExtra("amapwidget")) {
                                 int mode = intent.getIntExtra("amapwidget", 0);
                                 // The class lock makes the running check and set one step, so two
                                 // amapwidget broadcasts cannot start two workers; nothing starts
                                 // without AccessGate permission.
                                 synchronized (AmapWidgetState.class) {
                                    if (!AmapWidgetState.running) {
                                       if (AccessGate.isAllowed(context)) {
                                          AmapWidgetState.running = true;
                                          AmapSurface.apply(context, false, mode, false);
                                          // A new HandlerThread is created for each run, and both
                                          // it and its handler are passed to AmapWidgetTask job 5.
                                          HandlerThread thread = new HandlerThread("EvsAmapWidget");
                                          thread.start();
                                          Handler handler = new Handler(thread.getLooper());
                                          handler.post(new AmapWidgetTask(context, mode, handler, thread, 5));
                                       }
                                    }
                                 }
                              } else if (testMode && intent.hasExtra("centraldisplay")) {
                                 // full defaults to false; the display value is passed exactly as
                                 // given by the extra.
                                 MirrorLauncher.launch(context, intent.getStringExtra("centraldisplay"), intent.getBooleanExtra("full", false));
                              } else if (testMode && intent.hasExtra("projection")) {
                                 // projection passes its string value and a null third argument to
                                 // ProjectionController.start.
                                 ProjectionController.start(context, intent.getStringExtra("projection"), null);
                              } else if (testMode && intent.getBooleanExtra("navcheck", false)) {
                                 Context appContext = context.getApplicationContext();
                                 (new Thread(new AppTask(appContext, 3))).start();
                              } else if (testMode && "fast".equals(intent.getStringExtra("mapfit"))) {
                                 MapFitter.fit(context);
                              } else {
                                 value = intent.getStringExtra("diplay");
                                 if (testMode && value != null) {
                                    // The "diplay" value is passed with the application context to
                                    // a ProbeTask on a new thread.
                                    Context appContext = context.getApplicationContext();
                                    (new Thread(new ProbeTask(value, appContext))).start();
                                 } else {
                                    value = intent.getStringExtra("panelmap");
                                    if (testMode && value != null) {
                                       Context appContext = context.getApplicationContext();
                                       // off and edit act on PanelMapper, status only reports, and
                                       // any other value goes to PanelMapper.apply with freeform
                                       // defaulting to false; every case then logs the combined
                                       // status line.
                                       if ("off".equals(value)) {
                                          PanelMapper.turnOff("teste pelo shell", appContext);
                                       } else if ("edit".equals(value)) {
                                          PanelMapper.openEditor(appContext);
                                       } else if (!"status".equals(value)) {
                                          PanelMapper.apply(appContext, value, intent.getBooleanExtra("freeform", false));
                                       }

                                       StringBuilder message = new StringBuilder();
                                       StringBuilder skinPart = message.append("liberado=").append(AccessGate.isAllowed(appContext)).append(" skin=");
                                       String skin;
                                       if (SkinPanel.hasSkin()) {
                                          skin = "true";
                                       } else {
                                          skin = "false";
                                       }

                                       // One entry gathers AccessGate, skin presence, current
                                       // panel app, CarPlay, Wi-Fi Direct and Android Auto state.
                                       skinPart.append(skin).append(" | app: ").append(PanelMapper.currentApp()).append(" | carplay: ").append(CarPlayState.status).append(" | wi-fi direct: ").append(WifiDirect.status).append(" | android auto: ").append(AndroidAutoState.summary());
                                       Log.i("EvsPanelMap", message.toString());
                                    } else {
                                       value = intent.getStringExtra("set");
                                       if (value != null) {
                                          // set writes a boolean preference named by its value; on
                                          // defaults to true, so set=key alone turns that key on.
                                          PrefsHelper.get(context.getApplicationContext()).edit().putBoolean(value, intent.getBooleanExtra("on", true)).apply();
                                          StringBuilder message = new StringBuilder("ajuste ");
                                          message.append(value);
                                          message.append(" = ");
                                          message.append(intent.getBooleanExtra("on", true));
                                          Log.i("EvsPerf", message.toString());
                                       } else {
                                          value = intent.getStringExtra("car");
                                          if (value != null) {
                                             EngineService service = EngineService.instance;
                                             if (service != null) {
                                                // car switches the running service directly; without
                                                // a service the value is only saved under "car".
                                                service.switchCar(value);
                                             } else {
                                                PrefsHelper.get(context.getApplicationContext()).edit().putString("car", value).apply();
                                             }

                                             StringBuilder message = (new StringBuilder("motor = ")).append(value);
                                             String suffix;
                                             if (service == null) {
                                                suffix = " (sem serviço)";
                                             } else {
                                                suffix = "";
                                             }

                                             DebugText.log(message, suffix, "EvsPerf");
                                          } else if (intent.hasExtra("camid")) {
                                             Context appContext = context.getApplicationContext();
                                             // camid defaults to -1 when not an int; the log reads
                                             // the value back from CameraPatterns and says it
                                             // takes effect at the next camera open.
                                             CameraPatterns.setAvmCamera(appContext, intent.getIntExtra("camid", -1));
                                             StringBuilder message = (new StringBuilder("câmera AVM: ")).append(CameraPatterns.getAvmCamera(appContext)).append(" (vale na próxima abertura)");
                                             Log.i("EvsPerf", message.toString());
                                          } else {
                                             value = intent.getStringExtra("camcalib");
                                             if (value != null) {
                                                Context appContext = context.getApplicationContext();
                                                String calibration;
                                                // A lone "-" means an empty calibration string,
                                                // which clears it; any other value is trimmed.
                                                if (value.trim().equals("-")) {
                                                   calibration = "";
                                                } else {
                                                   calibration = value.trim();
                                                }

                                                StringBuilder errors = new StringBuilder();
                                                // Validation calls calibrate with a null first
                                                // argument and -1; any text appended to errors
                                                // rejects the value and nothing is saved, so only an
                                                // accepted value reaches cam_calib.
                                                CalibrationResult result = CameraCalibrator.calibrate(null, -1, calibration, errors);
                                                if (errors.length() > 0) {
                                                   Log.i("EvsPerf", "camcalib recusado: " + errors.toString().trim());
                                                } else {
                                                   PrefsHelper.get(appContext).edit().putString("cam_calib", calibration).apply();
                                                   StringBuilder message = new StringBuilder("camcalib = ");
                                                   String description;
                                                   if (result.isEmpty()) {
                                                      description = "nenhum";
                                                   } else {
                                                      description = result.describe();
                                                   }

                                                   Log.i("EvsPerf", message.append(description).append(" (vale na próxima abertura)").toString());
                                                }
                                             } else if (!intent.hasExtra("gpu") && !intent.hasExtra("sharp")) {
                                                value = intent.getStringExtra("fit");
                                                // A string fit saves cam_front_fit and bumps
                                                // VideoTuning.changeCount only when setFit reports a
                                                // change; a boolean fit yields null here and reaches
                                                // the AppTask branch further down.
                                                if (value != null) {
                                                   PrefsHelper.get(context.getApplicationContext()).edit().putString("cam_front_fit", value).apply();
                                                   boolean changed = CameraConfig.setFit(value);
                                                   if (changed) {
                                                      VideoTuning.changeCount += 1;
                                                   }

                                                   DebugText.log((new StringBuilder("encaixe da frente = ")).append(value), changed ? " (trocado)" : " (igual)", "EvsPerf");
                                                } else {
                                                   value = intent.getStringExtra("camfront");
                                                   if (value != null) {
                                                      // camfront needs six comma-separated values in the
                                                      // order width, height, x scale, y scale, x padding,
                                                      // y padding, e.g. "1280,720,1.0,1.0,0,0". Parsing
                                                      // stops at the first bad or missing part and returns
                                                      // before apply, while fields assigned before it keep
                                                      // their new values.
                                                      String[] parts = value.split(",");

                                                      try {
                                                         CameraConfig.frontW = Integer.parseInt(parts[0].trim());
                                                         CameraConfig.frontH = Integer.parseInt(parts[1].trim());
                                                         CameraConfig.frontScaleX = Double.parseDouble(parts[2].trim());
                                                         CameraConfig.frontScaleY = Double.parseDouble(parts[3].trim());
                                                         VideoTuning.frontPadX = Integer.parseInt(parts[4].trim());
                                                         VideoTuning.frontPadY = Integer.parseInt(parts[5].trim());
                                                      } catch (Exception e) {
                                                         Log.i("EvsPerf", "camfront inválido: " + value);
                                                         return;
                                                      }

                                                      // After apply, GuardTask 5 is posted 6 s later on
                                                      // the main looper, matching the reopen delay given
                                                      // in the log message.
                                                      VideoTuning.apply();
                                                      (new Handler(Looper.getMainLooper())).postDelayed(new GuardTask(5), 6000L);
                                                      DebugText.log((new StringBuilder("camfront = ")).append(value), " (a câmera reabre em ~6 s)", "EvsPerf");
                                                   } else {
                                                      intent.getStringExtra("wazelocal");
                                                      value = intent.getStringExtra("skin");
                                                      // skin only saves cluster_skin; nothing in this
                                                      // receiver reacts to it further.
                                                      if (value != null) {
                                                         PrefsHelper.get(context.getApplicationContext()).edit().putString("cluster_skin", value).apply();
                                                      } else if (intent.getBooleanExtra("ping", false)) {
                                                         MirrorLauncher.sendPing(PrefsHelper.get(context.getApplicationContext()));
                                                      } else if (intent.getBooleanExtra("fit", false)) {
                                                         // A boolean fit starts AppTask job 4 and data starts
                                                         // job 5, each on its own thread with the application
                                                         // context.
                                                         Context appContext = context.getApplicationContext();
                                                         (new Thread(new AppTask(appContext, 4))).start();
                                                      } else if (intent.getBooleanExtra("data", false)) {
                                                         Context appContext = context.getApplicationContext();
                                                         (new Thread(new AppTask(appContext, 5))).start();
                                                      } else if (intent.getBooleanExtra("perf", false)) {
                                                         SkinPanel.dumpPerf();
                                                      } else if (intent.getBooleanExtra("adas", false)) {
                                                         Context appContext = context.getApplicationContext();
                                                         SharedPreferences settings = PrefsHelper.get(appContext);
                                                         // adas logs the skin name with everything from '#'
                                                         // on removed, e.g. "name#x" prints as name, followed
                                                         // by theme, drawing state, LocaleStrings value,
                                                         // channel, full-cluster and enable flags.
                                                         StringBuilder message = (new StringBuilder("adas: skin=")).append(settings.getString("cluster_skin", "").replaceAll("#.*", "")).append(" tema=").append(settings.getString("skin_theme", "")).append(" desenha=").append(PrefsHelper.isDrawing(settings)).append(" pro=").append(LocaleStrings.get(appContext)).append(" canal=").append(settings.getBoolean("pixel_channel", true)).append(" inteiro=").append(settings.getBoolean("cluster_full", false)).append(" liga=").append(ClusterState.enabled(appContext)).append(" painel=");
                                                         String panelShown;
                                                         if (SkinPanel.hasSkin()) {
                                                            panelShown = "true";
                                                         } else {
                                                            panelShown = "false";
                                                         }

                                                         message = message.append(panelShown).append(" lendo=");
                                                         boolean reading = true;
                                                         // reading is true only if ClusterState.reader is
                                                         // non-null when checked under the ClusterState class
                                                         // lock.
                                                         synchronized (ClusterState.class) {
                                                            if (ClusterState.reader == null) {
                                                               reading = false;
                                                            }
                                                         }

                                                         message = message.append(reading).append(" erro=").append(ClusterState.error).append(" | ");
                                                         // Newlines in the ClusterState dump become spaces so
                                                         // the whole report stays in one log entry.
                                                         Log.i("EvsPerf", message.append(ClusterState.dump(appContext).replace('\n', ' ')).toString());
                                                      } else if (intent.getBooleanExtra("clean_slate", false)) {
                                                         AppFiles.cleanSlate(context.getApplicationContext());
                                                      } else {
                                                         // A broadcast that matched no command ends here:
                                                         // CleanupHelper.cleanup runs inline and GuardTask 4
                                                         // is posted to CleanupHelper's handler.
                                                         CleanupHelper.cleanup(context.getApplicationContext());
                                                         CleanupHelper.handler.post(new GuardTask(4));
                                                      }
                                                   }
                                                }
                                             } else {
                                                // gpu and sharp share one editor and one apply; gpu
                                                // defaults to true when not a boolean, sharp to 60
                                                // when not an int.
                                                SharedPreferences.Editor editor = PrefsHelper.get(context.getApplicationContext()).edit();
                                                if (intent.hasExtra("gpu")) {
                                                   editor.putBoolean("cam_gpu", intent.getBooleanExtra("gpu", true));
                                                }

                                                if (intent.hasExtra("sharp")) {
                                                   int sharp = intent.getIntExtra("sharp", 60);
                                                   editor.putInt("cam_sharp", sharp);
                                                   // Sharpness is stored as a percentage and used as a
                                                   // fraction, e.g. sharp=60 gives 0.6.
                                                   CameraVideo.sharpness = (float)sharp / 100.0F;
                                                }

                                                editor.apply();
                                                EngineService service = EngineService.instance;
                                                if (service != null) {
                                                   // refresh runs only with a live service; the report
                                                   // reads cam_gpu back from prefs, which apply has
                                                   // already updated in memory.
                                                   service.refresh();
                                                }

                                                StringBuilder message = (new StringBuilder("vídeo direto: gpu=")).append(PrefsHelper.get(context.getApplicationContext()).getBoolean("cam_gpu", true)).append(" sharp=").append(CameraVideo.sharpness).append(" | ");
                                                DebugText.log(message, CameraVideo.status, "EvsPerf");
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   // Lists the map and cluster inset entries of a bundle as "key=value " pairs.
   public static String dumpBundle(Bundle bundle) {
      StringBuilder builder = new StringBuilder();

      for (String key : bundle.keySet()) {
         // Only keys starting with map_ or cluster_inset, or exactly reused, are kept; each is
         // written as key=value plus a space, so a non-empty result ends with a trailing space,
         // and a null bundle throws at keySet.
         if (key.startsWith("map_") || key.startsWith("cluster_inset") || key.equals("reused")) {
            builder.append(key);
            builder.append('=');
            builder.append(bundle.get(key));
            builder.append(' ');
         }
      }

      return builder.toString();
   }
}

package com.privolor.keyboard.start;

import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.privolor.server.ContentServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: the manifest's Application, then the launcher activity or the activity
 * named on the command line, with intent extras as `adb shell am start` takes them. Prints the visible texts of each
 * window and writes target/start.png. Not a test: the README's start command runs it.
 *
 * <pre>
 * args: [Activity] [--es key value] [--ez key true|false] [--ei key 1] [-d uri] [--for seconds] [--click id-name | --away]...
 * </pre>
 */
public class StartApp {
    public static void main(String[] args) {
        // Robolectric loads Host in its own class loader: the arguments cross over as a system property.
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Host.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws Exception {
            android.content.Context app = RuntimeEnvironment.getApplication();
            // the remote config defaults that Main sets first, for a screen started without Main
            com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
                    .setDefaultsAsync(com.privolor.keyboard.theme.supercolor.R.xml.remote_config_defaults);
            // the app's servers: the content server stand-in on a free localhost port
            ContentServer server = ContentServer.start(new File("stubs/content"));
            server.pointAppAt(app);
            System.out.println("== content server " + server.getUrl());
            // as on a phone, the store (and the browser) take the links that the app opens
            ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
            android.content.IntentFilter links = new android.content.IntentFilter(Intent.ACTION_VIEW);
            links.addCategory(Intent.CATEGORY_DEFAULT);
            links.addDataScheme("market");
            links.addDataScheme("https");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, links);
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
            // as Android does, the manifest's content providers are made before any activity (Picasso's starts Picasso)
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
            // the app is installed with its renderer split (the renderer stand-in is in the build)
            info.splitNames = new String[]{"LibgdxModule"};
            shadowOf(app.getPackageManager()).installPackage(info);
            String joined = System.getProperty("start.args", "");
            String[] args = joined.isEmpty() ? new String[0] : joined.split("\n");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            String activity = null;
            long seconds = 10;
            List<String> clicks = new ArrayList<>();
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                switch (a) {
                    case "--es": intent.putExtra(args[++i], args[++i]); break;
                    case "--ez": intent.putExtra(args[++i], Boolean.parseBoolean(args[++i])); break;
                    case "--ei": intent.putExtra(args[++i], Integer.parseInt(args[++i])); break;
                    case "-d": intent.setData(Uri.parse(args[++i])); break;
                    case "--for": seconds = Long.parseLong(args[++i]); break;
                    case "--click": clicks.add(args[++i]); break;
                    case "--away": clicks.add(null); break;
                    default: activity = a;
                }
            }
            intent.setComponent(resolve(app, activity));
            System.out.println("== start " + intent.getComponent().getClassName() + " " + intent.getExtras());
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            run(seconds);
            for (int i = 0; i < 5 && returnFromStarted(controller, seconds); i++) {
            }
            for (String click : clicks) {
                if (click == null) {
                    System.out.println("== away and back");
                    controller.pause().stop().restart().resume();
                    run(seconds);
                    continue;
                }
                View target = find(click);
                System.out.println("== click " + click + (target == null ? " (not shown)" : ""));
                // as a touch does, a tap on a view that takes no clicks goes to its nearest parent that does
                while (target != null && !target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                if (target != null) {
                    // as a person taps: Main counts home taps closer than two seconds once
                    Thread.sleep(2000);
                    target.performClick();
                    run(seconds);
                    for (int i = 0; i < 5 && returnFromStarted(controller, seconds); i++) {
                    }
                }
            }
            Activity shown = controller.get();
            System.out.println("== shown " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (root.isShown()) {
                    System.out.println("-- window " + root.getClass().getSimpleName());
                    printTexts(root);
                }
            }
            writePng(new File("target/start.png"));
        }

        /** Runs the services that the app started, as Android would. */
        static void startServices() throws Exception {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
        }

        static ComponentName resolve(android.content.Context app, String name) throws Exception {
            PackageManager pm = app.getPackageManager();
            if (name == null) {
                return pm.getLaunchIntentForPackage(app.getPackageName()).getComponent();
            }
            for (ActivityInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.equals(name) || info.name.endsWith("." + name)) {
                    return new ComponentName(app.getPackageName(), info.name);
                }
            }
            throw new IllegalArgumentException("No activity " + name + " in the manifest");
        }

        /**
         * A screen outside the app (system settings, the store) that the activity opened is left at once, as with the
         * back key: the activity stops and comes back to the front. An app screen that it opened is started over it; one
         * started for a result that finishes by itself (a full-screen ad) hands its result back and the activity returns.
         * True when the activity came back, so the next one it starts is looked at.
         */
        static boolean returnFromStarted(ActivityController<? extends Activity> controller, long seconds)
                throws Exception {
            Activity activity = controller.get();
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next == null) {
                return false;
            }
            // each start is listed twice, as started and with its request code (-1 when no result is asked for)
            org.robolectric.shadows.ShadowActivity.IntentForResult forResult =
                    shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).getNextStartedActivity();
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
                System.out.println("== left " + next.getAction() + (next.getData() == null ? "" : " " + next.getData()));
                controller.pause().stop().restart().resume();
                run(seconds);
                return true;
            }
            // the activity itself (single top) gets the intent
            if (next.getComponent().getClassName().equals(activity.getClass().getName())) {
                controller.newIntent(next);
                run(seconds);
                return true;
            }
            // an app screen comes over it; one started for a result that finishes by itself (a full-screen ad)
            // hands its result back
            ActivityController<? extends Activity> startedController = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            Activity started = startedController.get();
            run(1);
            System.out.println("== opened " + next.getComponent().getShortClassName() + " " + next.getExtras()
                    + (started.isFinishing() ? " (finished)" : ""));
            if (forResult == null || forResult.requestCode < 0 || !started.isFinishing()) {
                return false;
            }
            startedController.pause().stop().destroy();
            shadowOf(activity).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
            controller.pause().stop().restart().resume();
            run(seconds);
            return true;
        }

        /** Lets app time pass in steps, with real time for the app's background threads and the stand-in servers. */
        static void run(long seconds) throws Exception {
            for (long step = 0; step < seconds * 10; step++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                startServices();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        static View find(String idName) {
            android.content.Context app = RuntimeEnvironment.getApplication();
            int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
            List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = findShown(roots.get(i), id);
                if (v != null) {
                    return v;
                }
            }
            return null;
        }

        /** The first shown view with that id (list items share their ids). */
        static View findShown(View view, int id) {
            if (!view.isShown()) {
                return null;
            }
            if (view.getId() == id) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findShown(((ViewGroup) view).getChildAt(i), id);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }

        static void writePng(File file) throws Exception {
            List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
            View base = roots.get(0);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            for (View root : roots) {
                if (!root.isShown()) {
                    continue;
                }
                int[] at = new int[2];
                root.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                root.draw(canvas);
                canvas.restore();
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== wrote " + file.getPath());
        }
    }
}

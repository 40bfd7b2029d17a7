package com.privolor.keyboard.start;

import android.app.Activity;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: the manifest's Application, then the launcher activity or the activity
 * named on the command line, with intent extras as `adb shell am start` takes them. Each step acts on the screen in
 * front, as a person at the phone would. Prints the visible texts of the screen in front and writes target/start.png.
 * Not a test: the README's start command runs it.
 *
 * <pre>
 * args: [Activity] [--es key value] [--ez key true|false] [--ei key 1] [-d uri] [--for seconds] [--allow]
 *       [--click id-name | --tap text | --away | --back | --ring number | --idle]...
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
    @Config(shadows = Host.InputMethodPicker.class)
    public static class Host {
        /** With --allow the user says yes on the system's screens; without it they are left, refused. */
        static boolean allow;
        static long seconds = 10;
        /** The app's screens, the one in front last. */
        static final List<Screen> stack = new ArrayList<>();
        static final List<Activity> created = new ArrayList<>();
        static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        static int toasts;
        /** The system's permission dialog, as Activity.requestPermissions starts it, and its extras. */
        static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
        static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

        /** An app screen, with the request code under which the one below it waits for its result (-1 for none). */
        static class Screen {
            final ActivityController<? extends Activity> controller;
            final Intent intent;
            final int requestCode;
            boolean stopped;

            Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
                this.controller = controller;
                this.intent = intent;
                this.requestCode = requestCode;
                created.add(controller.get());
            }
        }

        @Test
        public void start() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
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
            List<String[]> steps = new ArrayList<>();
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                switch (a) {
                    case "--es": intent.putExtra(args[++i], args[++i]); break;
                    case "--ez": intent.putExtra(args[++i], Boolean.parseBoolean(args[++i])); break;
                    case "--ei": intent.putExtra(args[++i], Integer.parseInt(args[++i])); break;
                    case "-d": intent.setData(Uri.parse(args[++i])); break;
                    case "--for": seconds = Long.parseLong(args[++i]); break;
                    case "--allow": allow = true; break;
                    case "--click": case "--tap": case "--ring": steps.add(new String[]{a, args[++i]}); break;
                    case "--away": case "--back": case "--idle": steps.add(new String[]{a}); break;
                    default: activity = a;
                }
            }
            System.setProperty("start.allow", String.valueOf(allow));
            intent.setComponent(resolve(app, activity));
            System.out.println("== start " + intent.getComponent().getClassName() + " " + intent.getExtras());
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(new Screen(Robolectric.buildActivity(cls, intent).setup(), intent, -1));
            run(seconds);
            follow();
            for (String[] step : steps) {
                if (stack.isEmpty()) {
                    break;
                }
                Screen front = front();
                switch (step[0]) {
                    case "--away":
                        System.out.println("== away and back");
                        front.controller.pause().stop().restart().resume();
                        break;
                    case "--back":
                        System.out.println("== back");
                        pressBack();
                        break;
                    case "--ring":
                    case "--idle":
                        System.out.println("== phone " + (step.length > 1 ? "ringing from " + step[1] : "idle"));
                        Intent state = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(
                                TelephonyManager.EXTRA_STATE, step.length > 1 ? TelephonyManager.EXTRA_STATE_RINGING
                                        : TelephonyManager.EXTRA_STATE_IDLE);
                        if (step.length > 1) {
                            state.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, step[1]);
                        }
                        app.sendBroadcast(state);
                        break;
                    default:
                        View target = "--tap".equals(step[0]) ? findText(step[1]) : find(step[1]);
                        System.out.println("== " + step[0].substring(2) + " " + step[1]
                                + (target == null ? " (not shown)" : ""));
                        if (target == null) {
                            continue;
                        }
                        // as a person taps: Main counts home taps closer than two seconds once
                        Thread.sleep(2000);
                        tap(target);
                }
                run(seconds);
                follow();
            }
            if (stack.isEmpty()) {
                System.out.println("== shown no app screen (the app finished)");
            } else {
                Activity shown = front().controller.get();
                System.out.println("== shown " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
            }
            for (View root : frontWindows()) {
                System.out.println("-- window " + root.getClass().getSimpleName());
                printTexts(root);
            }
            writePng(new File("target/start.png"));
        }

        static Screen front() {
            return stack.get(stack.size() - 1);
        }

        /**
         * As a touch does, a tap on a view that takes no clicks goes to its nearest parent that does; a list row that
         * takes none gets its list's item click.
         */
        static void tap(View target) {
            while (!target.isClickable() && target.getParent() instanceof View) {
                View parent = (View) target.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                    return;
                }
                target = parent;
            }
            target.performClick();
        }

        /** The back key, on the window in front: a dialog or sheet gets it before its activity. */
        static void pressBack() {
            List<View> windows = frontWindows();
            View root = windows.get(windows.size() - 1);
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }

        /** Runs the services that the app started, as Android would: one instance each, started again on each call. */
        static void startServices() throws Exception {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
        }

        static ComponentName resolve(Context app, String name) throws Exception {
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

        /** Follows what the screen in front does until it rests: its finish and its starts. */
        static void follow() throws Exception {
            for (int i = 0; i < 20 && !stack.isEmpty() && next(); i++) {
            }
        }

        /**
         * One thing the screen in front did. A screen that finished is closed and hands its result to the one below,
         * which is in front again. A screen outside the app (the permission dialog, system settings, the store, the
         * wallpaper chooser) is left at once, as with the back key, and hands back its result; with --allow the user
         * first says yes there, which takes a moment while the app goes on behind it. An app screen comes over the
         * front. True when something happened.
         */
        static boolean next() throws Exception {
            Screen front = front();
            Activity activity = front.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                stack.remove(front);
                System.out.println("== closed " + activity.getComponentName().getShortClassName());
                front.controller.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Screen below = front();
                    if (below.stopped) {
                        below.controller.restart();
                        below.stopped = false;
                    }
                    if (front.requestCode >= 0) {
                        shadowOf(below.controller.get()).receiveResult(front.intent,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    below.controller.resume();
                    run(seconds);
                }
                return true;
            }
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next == null) {
                return false;
            }
            // each start is listed twice, as started and with its request code (-1 when no result is asked for)
            int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
            shadowOf(activity).getNextStartedActivity();
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
                System.out.println("== left " + next.getAction() + (next.getData() == null ? "" : " " + next.getData()));
                // the permission dialog only pauses the screen under it; left unanswered, it hands back an empty result
                boolean dialog = PERMISSIONS.equals(next.getAction());
                front.controller.pause();
                if (!dialog) {
                    front.controller.stop();
                }
                int result = Activity.RESULT_CANCELED;
                if (allow) {
                    result = allowOn(next);
                    // saying yes there takes the user a moment, while the app goes on behind that screen
                    run(seconds);
                }
                if (!dialog) {
                    front.controller.restart();
                }
                if (requestCode >= 0) {
                    shadowOf(activity).receiveResult(next, result, dialog && allow ? granted(next) : null);
                }
                // a start of this screen meanwhile (single top, as the app's wait for a grant does) brings it back over
                // the system screen with its new intent
                Intent back = shadowOf(activity).peekNextStartedActivity();
                if (back != null && activity.getComponentName().equals(back.getComponent())) {
                    shadowOf(activity).getNextStartedActivityForResult();
                    front.controller.newIntent(shadowOf(activity).getNextStartedActivity());
                }
                front.controller.resume();
                run(seconds);
                return true;
            }
            // the activity itself (single top) gets the intent
            if (next.getComponent().getClassName().equals(activity.getClass().getName())) {
                front.controller.newIntent(next);
                run(seconds);
                return true;
            }
            // an app screen comes over the front, which stops once the new one stays
            front.controller.pause();
            Screen opened = new Screen(Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup(),
                    next, requestCode);
            stack.add(opened);
            run(1);
            System.out.println("== opened " + next.getComponent().getShortClassName() + " " + next.getExtras());
            if (!opened.controller.get().isFinishing()) {
                front.controller.stop();
                front.stopped = true;
                run(seconds);
            }
            return true;
        }

        /** What the permission dialog hands back once the user allowed all that it asked (all results granted). */
        static Intent granted(Intent request) {
            String[] names = request.getStringArrayExtra(PERMISSIONS_NAMES);
            return new Intent(PERMISSIONS).putExtra(PERMISSIONS_NAMES, names)
                    .putExtra(PERMISSIONS_RESULTS, new int[names.length]);
        }

        /** The user says yes on a system screen; the result that screen hands back. */
        static int allowOn(Intent intent) {
            Context app = RuntimeEnvironment.getApplication();
            switch (String.valueOf(intent.getAction())) {
                case PERMISSIONS:
                    String[] names = intent.getStringArrayExtra(PERMISSIONS_NAMES);
                    System.out.println("== allowed " + String.join(", ", names));
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                    return Activity.RESULT_OK;
                case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
                    System.out.println("== allowed drawing over other apps");
                    ShadowSettings.setCanDrawOverlays(true);
                    break;
                case Settings.ACTION_INPUT_METHOD_SETTINGS:
                    System.out.println("== allowed the app's keyboard");
                    shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .setEnabledInputMethodInfoList(Collections.singletonList(keyboard(app)));
                    break;
                case WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER:
                    System.out.println("== allowed the live wallpaper");
                    return Activity.RESULT_OK;
                default:
            }
            return Activity.RESULT_CANCELED;
        }

        /** The app's keyboard as the system lists it (its typing engine is not in this code). */
        static InputMethodInfo keyboard(Context app) {
            return new InputMethodInfo(app.getPackageName(), "Keyboard", "Keyboard", null);
        }

        /** The system's input method picker: with --allow the user picks the app's keyboard, once it is enabled. */
        @Implements(InputMethodManager.class)
        public static class InputMethodPicker extends ShadowInputMethodManager {
            @Implementation
            protected void showInputMethodPicker() {
                Context app = RuntimeEnvironment.getApplication();
                boolean enabled = false;
                for (InputMethodInfo info : getEnabledInputMethodList()) {
                    enabled |= info.getId().equals(keyboard(app).getId());
                }
                boolean picked = Boolean.getBoolean("start.allow") && enabled;
                System.out.println("== input method picker" + (picked ? ": the app's keyboard picked" : " left"));
                if (picked) {
                    String id = keyboard(app).getId();
                    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
                    app.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED).putExtra("input_method_id", id));
                }
            }
        }

        /** Lets app time pass in steps, with real time for the app's background threads and the stand-in servers. */
        static void run(long seconds) throws Exception {
            for (long step = 0; step < seconds * 10; step++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                startServices();
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("== toast " + ShadowToast.getTextOfLatestToast());
                }
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * The shown windows of the screen in front, the top one last: its activity's own, its dialogs and sheets, and
         * the windows of no activity (a service's overlay).
         */
        static List<View> frontWindows() {
            Activity activity = stack.isEmpty() ? null : front().controller.get();
            List<View> windows = new ArrayList<>();
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                Activity owner = owner(root);
                if (root.isShown() && (owner == null || owner == activity)) {
                    // as Android stacks them, an activity's own window is below its dialogs, even those shown before it
                    boolean own = activity != null && root == activity.getWindow().peekDecorView();
                    windows.add(own ? 0 : windows.size(), root);
                }
            }
            return windows;
        }

        static Activity owner(View root) {
            for (Activity activity : created) {
                if (activity.getWindow().peekDecorView() == root) {
                    return activity;
                }
            }
            Context context = root.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            return context instanceof Activity ? (Activity) context : null;
        }

        /**
         * The first shown view with that id (list items share their ids), in the windows in front, top one first; in a
         * window, one with its middle on the screen before one beside it.
         */
        static View find(String idName) {
            Context app = RuntimeEnvironment.getApplication();
            int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
            return find(view -> view.getId() == id);
        }

        /** The first shown view that shows that text. */
        static View findText(String text) {
            return find(view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
        }

        static View find(java.util.function.Predicate<View> match) {
            List<View> roots = frontWindows();
            for (int i = roots.size() - 1; i >= 0; i--) {
                // as a person taps, one with its middle on the screen first (a carousel's side pages lie beside it)
                View v = findShown(roots.get(i), match.and(Host::middleOnScreen));
                if (v == null) {
                    v = findShown(roots.get(i), match);
                }
                if (v != null) {
                    return v;
                }
            }
            return null;
        }

        static boolean middleOnScreen(View view) {
            android.util.DisplayMetrics screen = view.getResources().getDisplayMetrics();
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            int x = at[0] + view.getWidth() / 2;
            int y = at[1] + view.getHeight() / 2;
            return x >= 0 && x < screen.widthPixels && y >= 0 && y < screen.heightPixels;
        }

        static View findShown(View view, java.util.function.Predicate<View> match) {
            if (!view.isShown()) {
                return null;
            }
            if (match.test(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findShown(((ViewGroup) view).getChildAt(i), match);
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
            android.util.DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            for (View root : frontWindows()) {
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

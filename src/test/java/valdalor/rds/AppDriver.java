/*
 * Runs the app under Robolectric in real time, acting as both the device's system and its user.
 * The run loop repeatedly calls step, which moves the shadow main looper up to the wall clock and
 * then turns what the app asked for into real work: activity and service controllers, fired
 * alarms, WebView page callbacks, language changes and stick mount broadcasts. Timed script lines
 * become clicks, typing and other input through input, with a step after each one. About once a
 * second, look prints the front screen and any dialog over it when their texts change, and saves a
 * PNG each time. The stack list's last entry is the front activity, and the paused and stopped
 * sets record which lifecycle calls have already been made.
 */
package valdalor.rds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the app as a device would, against the server given in rds.server (the stand-in in
 * stubs/), for rds.seconds of real time: this is the host's part only. It starts the launcher
 * activity, runs the main looper with the clock, starts the activities and services the app
 * asks for, fires the alarms that fall due, and prints each screen's texts as it appears, with
 * a PNG of it in rds.out. Not a test: its name keeps it out of the normal `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDriver {

    /**
     * Activity controllers in start order, with the front one last; step removes those that are
     * finishing and startActivity moves a reused one to the end.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One controller per service class, so starting the same class again only sends another start
     * command; the entry is removed and destroyed when the app stops that service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Controllers that are currently paused or stopped; because Set.add and Set.remove return
     * whether anything changed, hide and toFront issue each lifecycle call once and undo it once,
     * never twice in a row.
     */
    private final Set<Object> paused = new HashSet<>(), stopped = new HashSet<>();
    /**
     * Last printed line for each activity or dialog, so show skips screens that have not changed;
     * look also puts permission requests here with an empty value, only to mark them as already
     * reported.
     */
    private final Map<Object, String> shown = new HashMap<>();
    /**
     * Folder that show writes its numbered PNG files into.
     */
    private File out;
    /**
     * Wall-clock milliseconds when the loop starts; script times and the timestamps in say count
     * from this point.
     */
    private long t0;
    /**
     * pictures numbers the PNG files, toasts counts toasts already reported, and startId grows by
     * one for every service start command.
     */
    private int pictures, toasts, startId;
    /** rds.mount: a stick's mount point; the system's mount broadcast is sent when it comes or goes. */
    private final File stick = System.getProperty("rds.mount") == null ? null : new File(System.getProperty("rds.mount"));
    /**
     * Whether the stick was last reported as mounted; step compares it with whether the mount
     * folder now has any entries.
     */
    private boolean stickIn;
    /** rds.script: the person at the device, a line each: SECONDS click|type|back|popup|notify|permission [ARG]. */
    private final List<String[]> script = new ArrayList<>();
    /**
     * Permission requests already answered, so a later permission line does not answer the same
     * request a second time.
     */
    private final Set<Object> asked = new HashSet<>();
    /**
     * Last URL handed to the page callbacks for each WebView, so each new URL is loaded once.
     */
    private final Map<WebView, String> pages = new HashMap<>();
    /**
     * Locales the app was last seen using; an empty list means the system's language.
     */
    private android.os.LocaleList appLocales = android.os.LocaleList.getEmptyLocaleList();

    /**
     * The whole run is one test so that Robolectric sets up the application and its shadows.
     */
    @Test
    public void run() throws Exception {
        String server = System.getProperty("rds.server");
        // Without a server the run is skipped rather than failed.
        Assume.assumeTrue("rds.server not given", server != null);
        out = new File(System.getProperty("rds.out", "target/run"));
        out.mkdirs();
        // The default qualifiers describe a 1280x720 dp landscape screen at mdpi.
        RuntimeEnvironment.setQualifiers(System.getProperty("rds.qualifiers", "w1280dp-h720dp-land-mdpi"));
        // Robolectric's clock starts near zero; a device's runs at the wall time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Application app = RuntimeEnvironment.getApplication();
        // A TV's UiModeManager reports the television mode the qualifiers set.
        if (RuntimeEnvironment.getQualifiers().contains("-television")) {
            // Robolectric's UiModeManager does not read the qualifiers, so its mode type is set by
            // hand here.
            shadowOf((android.app.UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                    .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // The device's storage is the disk its files are on.
        File disk = app.getFilesDir();
        // The shadow StatFs reports the host's total, free and usable space, converted to block
        // counts by blocks.
        ShadowStatFs.registerStats("/", blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()),
                blocks(disk.getUsableSpace()));
        // The server is the one given; the IP geolocation service the app asks is out of reach here
        // (the panel's ip_geolocation switch, off).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", server)
                .putBoolean("ip_geolocation", false).commit();

        // The launcher activity is looked up from the manifest, not named in code.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first matching activity is used; get(0) throws if the package declares no launcher
        // activity.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // Under Robolectric this only records the intent; the first step picks it up and builds
        // the controller.
        app.startActivity(main.setClassName(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        if (System.getProperty("rds.script") != null) {
            for (String line : java.nio.file.Files.readAllLines(new File(System.getProperty("rds.script")).toPath())) {
                // The split keeps at most three parts so that ARG may contain spaces: "12.5 type
                // hello world" gives ["12.5", "type", "hello world"]. Only the head of the list is
                // checked against the clock, so lines must be in time order.
                if (!line.isBlank() && !line.startsWith("#")) script.add(line.trim().split("\\s+", 3));
            }
        }
        t0 = Instant.now().toEpochMilli();
        // The run lasts rds.seconds of wall time, 60 by default.
        long end = t0 + Long.getLong("rds.seconds", 60) * 1000L;
        // Zero makes the first pass look at the screen at once.
        long nextLook = 0;
        while (Instant.now().toEpochMilli() < end) {
            try {
                step(app);
                // Every line whose time has passed is played now, with a step after each one so
                // that what the app does in reply, such as a new activity, is in the stack before
                // the next line acts on it.
                while (!script.isEmpty() && Instant.now().toEpochMilli() - t0 >= Double.parseDouble(script.get(0)[0]) * 1000) {
                    input(app, script.remove(0));
                    step(app);
                }
                // Screens are checked at most once a second, not on every 100 ms pass.
                if (Instant.now().toEpochMilli() >= nextLook) {
                    look();
                    nextLook = Instant.now().toEpochMilli() + 1000;
                }
            } catch (Throwable t) {
                say("app failed: " + t);
                t.printStackTrace(System.out);
            }
            // Sleeping 100 ms gives about ten steps for each second of real time.
            Thread.sleep(100);
        }
        say("end of run");
    }

    /** One turn of the host: the clock and the looper, then what the app asked for. */
    private void step(Application app) {
        // The shadow uptime is moved forward by the gap between it and the wall clock. The first
        // step closes nearly the whole epoch (wall 1,000,000 and uptime 100 idles 999,900 ms);
        // after that each step idles about the 100 ms that passed. Math.max keeps the value from
        // going negative.
        long behind = Instant.now().toEpochMilli() - SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
        ShadowApplication sa = shadowOf(app);
        Intent i;
        while ((i = sa.getNextStartedActivity()) != null) startActivity(i);
        while ((i = sa.getNextStartedService()) != null) startService(i);
        // A stop for a service that has no controller is ignored.
        while ((i = sa.getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(classOf(i));
            if (c != null) c.destroy();
        }
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            // RTC alarms are compared with the wall clock and the rest with elapsedRealtime, which
            // the idleFor above has also moved forward.
            boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            if (a.triggerAtTime <= (wall ? Instant.now().toEpochMilli() : SystemClock.elapsedRealtime())
                    && am.getScheduledAlarms().contains(a)) {
                say("alarm fires: " + (a.operation != null ? shadowOf(a.operation).getSavedIntent() : a.onAlarmListener));
                am.fireAlarm(a);
            }
        }
        // Finished activities go, and the one below comes back to the front.
        for (int k = stack.size() - 1; k >= 0; k--) {
            ActivityController<? extends Activity> c = stack.get(k);
            if (!c.get().isFinishing()) continue;
            // Worked out before the removal, because removing the entry changes the list's size.
            boolean wasTop = k == stack.size() - 1;
            stack.remove(k);
            // Pause and stop come before destroy, as the lifecycle requires; hide skips either
            // call if it was already made.
            hide(c, true);
            c.destroy();
            paused.remove(c);
            stopped.remove(c);
            say("closed " + c.get().getClass().getSimpleName());
            // Only when the removed activity was the front one does the new last entry restart and
            // resume.
            if (wasTop && !stack.isEmpty()) toFront(stack.get(stack.size() - 1), null);
        }
        // Every activity's views are searched, not only the front one, so pages in background
        // screens also load.
        for (ActivityController<? extends Activity> c : stack) pagesLoad(c.get().getWindow().getDecorView());
        // The system's part of the app's own language: its configuration follows and its screens are made again.
        android.os.LocaleList lang = app.getSystemService(android.app.LocaleManager.class).getApplicationLocales();
        // LocaleList equality is by contents, so this runs only when the app's locales change.
        if (!lang.equals(appLocales)) {
            appLocales = lang;
            say("app language: " + (lang.isEmpty() ? "the system's" : lang.toLanguageTags()));
            // A "+" qualifier adds the language to the current qualifiers; an empty list falls
            // back to the JVM's default language.
            RuntimeEnvironment.setQualifiers(lang.isEmpty() ? "+" + java.util.Locale.getDefault().getLanguage() : "+" + lang.get(0).getLanguage());
            // Each activity is recreated so its screen is built again in the new language.
            for (ActivityController<? extends Activity> c : stack) c.recreate();
        }
        String[] onStick = stick == null ? null : stick.list();
        // The stick counts as present when the mount folder exists and has entries, because list
        // returns null for a missing folder. A broadcast is sent only when this changes.
        if (stick != null && (onStick != null && onStick.length > 0) != stickIn) {
            stickIn = !stickIn;
            say((stickIn ? "stick mounted: " : "stick removed: ") + stick);
            app.sendBroadcast(new Intent(stickIn ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED,
                    android.net.Uri.fromFile(stick)));
        }
        // Runs what this step posted, such as the receivers of the mount broadcast, before the
        // next look or input.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No web engine runs here: for each page that a WebView of the app starts loading, the host asks
     * the app's client for it (shouldInterceptRequest, off the main thread, as an engine does) and
     * then reports it started and finished. Nothing is drawn.
     */
    private void pagesLoad(View v) {
        // pages is updated before the thread starts, so later steps do not start a second load of
        // the same URL.
        if (v instanceof WebView && ((WebView) v).getUrl() != null && !((WebView) v).getUrl().equals(pages.get(v))) {
            WebView w = (WebView) v;
            String url = w.getUrl();
            pages.put(w, url);
            android.webkit.WebViewClient client = shadowOf(w).getWebViewClient();
            if (client != null) {
                // The intercept call runs on its own thread, and the start and finish callbacks
                // are posted to the main looper; they run during a later idle in step.
                new Thread(() -> {
                    client.shouldInterceptRequest(w, mainFrame(url));
                    new android.os.Handler(Looper.getMainLooper()).post(() -> {
                        client.onPageStarted(w, url, null);
                        client.onPageFinished(w, url);
                    });
                }).start();
            }
        }
        // Searches the whole view tree depth first.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pagesLoad(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * The smallest request that can be built for a top-level page: a GET to the main frame, not a
     * redirect, with no gesture and an empty header map.
     */
    private static android.webkit.WebResourceRequest mainFrame(String url) {
        return new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private void startActivity(Intent intent) {
        // An implicit intent has no component and is resolved against no other app here.
        if (intent.getComponent() == null) {
            // another app's screen (system settings, a permission request): only told
            say("opens outside the app: " + intent);
            return;
        }
        // classOf throws IllegalStateException if the named class is not on the classpath.
        Class<? extends Activity> cls = classOf(intent).asSubclass(Activity.class);
        say("start " + cls.getSimpleName() + " " + intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // These are only marked as finishing; the next step's sweep closes them, and the reuse
            // loop below skips them, so a new instance always starts.
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        int mode = launchMode(intent);
        // singleTask, singleInstance, CLEAR_TOP and REORDER_TO_FRONT may reuse a matching instance
        // anywhere in the stack, but singleTop reuses one only if it is already in front.
        boolean single = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (ActivityController<? extends Activity> c : stack) {
            // An activity already running gets the intent and comes to the front, as its launch mode
            // and the intent's flags say; otherwise a new one starts over it.
            if (c.get().getClass() == cls && !c.get().isFinishing() && (single || singleTop && c == top)) {
                // The old front activity is paused, and it is also stopped unless it is the same
                // one coming back. In the singleTop case it is paused here and then resumed by
                // toFront after onNewIntent.
                hide(top, c != top);
                stack.remove(c);
                stack.add(c);
                // Restarts the activity if it was stopped, then delivers the intent, then resumes
                // it.
                toFront(c, intent);
                return;
            }
        }
        // The old front activity is paused before the new one is created, as on a device.
        hide(top, false);
        // setup takes the new activity through create, start and resume.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        // The one below stays started (visible) under a see-through window, as on a device.
        TypedArray see = c.get().getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        // Indexes 0 and 1 follow the order of the attribute array above; an opaque window stops
        // the one below, while a translucent or floating one leaves it only paused.
        if (!see.getBoolean(0, false) && !see.getBoolean(1, false)) hide(top, true);
        // TypedArray instances are pooled and must be recycled after use.
        see.recycle();
    }

    private int launchMode(Intent intent) {
        try {
            // The launch mode comes from the manifest entry for the intent's component.
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown component is treated as the standard launch mode.
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** Pauses an activity that leaves the front, and stops it when it is no longer seen. */
    private void hide(ActivityController<? extends Activity> c, boolean stop) {
        // top is null when the stack is empty.
        if (c == null) return;
        if (paused.add(c)) c.pause();
        if (stop && stopped.add(c)) c.stop();
    }

    private void toFront(ActivityController<? extends Activity> c, Intent intent) {
        // The order matches a device: restart and start, then onNewIntent, then resume.
        if (stopped.remove(c)) c.restart().start();
        if (intent != null) c.newIntent(intent);
        if (paused.remove(c)) c.resume();
    }

    private void startService(Intent intent) {
        Class<? extends Service> cls = classOf(intent).asSubclass(Service.class);
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            say("start service " + cls.getSimpleName());
            // create runs only once per service class; later starts reuse the same controller.
            services.put(cls, c = Robolectric.buildService(cls, intent).create());
        }
        // Start ids begin at 1 and are shared across all service classes.
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /** One line of rds.script: what the person at the device does. */
    private void input(Application app, String[] line) throws Exception {
        // A line with only a time gives an empty verb, which is reported as unknown input.
        String verb = line.length > 1 ? line[1] : "", arg = line.length > 2 ? line[2] : "";
        Activity a = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        Dialog d = dialogOf(a);
        // Input goes to a dialog showing over the front activity if there is one, otherwise to the
        // activity's window.
        View root = d != null ? d.getWindow().getDecorView() : a == null ? null : a.getWindow().getDecorView();
        // Stays as the report when there is no window to act on or when the target cannot be
        // found.
        String done = "nothing to do it on";
        switch (verb) {
            case "click": {
                View v = root == null ? null : find(root, arg);
                // performClick on a list item does not reach the list's item listener, so the item
                // is clicked through the AdapterView at its position and id.
                if (v != null && v.getParent() instanceof android.widget.AdapterView) { // a list's item, as a dialog's choices
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int at = list.getPositionForView(v);
                    if (list.performItemClick(v, at, list.getItemIdAtPosition(at))) done = "chose item " + at;
                    break;
                }
                while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (v != null && v.performClick()) done = "clicked " + v.getClass().getSimpleName();
                break;
            }
            case "type": {
                View v = root == null ? null : root.findFocus();
                // If the focused view is not an EditText, the first visible EditText in the tree
                // is used instead.
                if (!(v instanceof android.widget.EditText) && root != null) v = firstField(root);
                if (v != null) {
                    ((android.widget.EditText) v).append(arg);
                    done = "typed into " + name(v);
                }
                break;
            }
            case "back":
                // Back goes to the dialog first, as on a device, and otherwise to the activity.
                if (d != null) d.onBackPressed(); else if (a != null) a.onBackPressed();
                done = "back";
                break;
            case "popup": {
                org.robolectric.shadows.ShadowPopupMenu p = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu() == null
                        ? null : shadowOf(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu());
                // ARG is the menu item's id resource name; an unknown name gives 0.
                int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                android.view.MenuItem item = p == null ? null : org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
                if (item != null) {
                    // The popup's listener is called directly, with no real touch on a menu.
                    p.getOnMenuItemClickListener().onMenuItemClick(item);
                    done = "chose " + item.getTitle();
                }
                break;
            }
            case "notify":
                for (android.service.notification.StatusBarNotification n : ((android.app.NotificationManager)
                        app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                    if (n.getNotification().actions == null) continue;
                    for (android.app.Notification.Action act : n.getNotification().actions) {
                        // Every action whose title equals ARG is sent, across all active
                        // notifications.
                        if (arg.contentEquals(act.title)) {
                            act.actionIntent.send();
                            done = "sent " + act.title;
                        }
                    }
                }
                break;
            case "permission":
                for (ActivityController<? extends Activity> c : stack) {
                    org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
                    // Skips activities with no request and requests already answered by an earlier
                    // permission line.
                    if (r == null || !asked.add(r)) continue;
                    int[] results = new int[r.requestedPermissions.length];
                    // Any word other than "grant" denies every permission in the request.
                    java.util.Arrays.fill(results, "grant".equals(arg) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    // Granting also records the permissions in the shadow application, so the
                    // app's later permission checks pass.
                    if ("grant".equals(arg)) shadowOf(app).grantPermissions(r.requestedPermissions);
                    c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                    done = arg + " " + String.join(", ", r.requestedPermissions);
                }
                break;
            default:
                done = "unknown input";
        }
        say("input: " + String.join(" ", line) + " -> " + done);
    }

    /** The latest dialog, while it shows over the given activity. */
    private static Dialog dialogOf(Activity a) {
        // Only the most recent dialog is checked; one that is shut or belongs to another activity
        // counts as none.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c == a ? d : null;
    }

    /** The view whose text is the given one, else the one with that id name. */
    private static View find(View root, String textOrId) {
        // A visible view with exactly that text wins; otherwise the word is read as an id name,
        // first in the app's package and then in the platform's.
        View byText = findText(root, textOrId);
        if (byText != null) return byText;
        int id = root.getResources().getIdentifier(textOrId, "id", root.getContext().getPackageName());
        if (id == 0) id = root.getResources().getIdentifier(textOrId, "id", "android"); // a dialog's button1..3
        // findViewById does not check visibility, unlike the text search.
        return id == 0 ? null : root.findViewById(id);
    }

    private static View findText(View v, String text) {
        // Hidden subtrees are skipped; the search is depth first and returns the first match in
        // child order.
        if (!v.isShown()) return null;
        // contentEquals compares characters only, so styled text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View firstField(View v) {
        // Returns the first shown EditText, depth first in child order, or null if there is none.
        if (v.isShown() && v instanceof android.widget.EditText) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = firstField(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String name(View v) {
        // Prefers the id's entry name and falls back to the class name for a view with no id.
        return v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
    }

    private static int blocks(long bytes) {
        // Bytes are divided by the shadow's block size and capped at Integer.MAX_VALUE, so a very
        // large disk cannot wrap into a negative int.
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    private Class<?> classOf(Intent intent) {
        try {
            // Loads the class named by the intent's component; a missing class becomes an
            // IllegalStateException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the front screen's texts (and a dialog's, and new toasts) when they change, with a picture. */
    private void look() throws Exception {
        int n = ShadowToast.shownToastCount();
        // Only the latest toast's text is printed; if several came since the last look, the line
        // says how many.
        if (n > toasts) {
            say("toast: " + ShadowToast.getTextOfLatestToast() + (n - toasts > 1 ? " (latest of " + (n - toasts) + ")" : ""));
            toasts = n;
        }
        for (ActivityController<? extends Activity> c : stack) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
            // put returns null only the first time a request is stored, so each request is
            // reported once.
            if (r != null && shown.put(r, "") == null) say("asks for permission: " + String.join(", ", r.requestedPermissions));
        }
        if (!stack.isEmpty()) {
            Activity a = stack.get(stack.size() - 1).get();
            show(a, a.getClass().getSimpleName(), a.getWindow().getDecorView());
        }
        // The dialog is kept under its own key, so its line and picture are separate from the
        // activity's.
        Dialog d = dialogOf(stack.isEmpty() ? null : stack.get(stack.size() - 1).get());
        if (d != null) show(d, "dialog", d.getWindow().getDecorView());
    }

    private void show(Object owner, String name, View root) throws Exception {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        String line = name + ": " + String.join(" | ", texts);
        // Only the text line is compared, so a change that affects only the picture does not
        // produce a new PNG.
        if (line.equals(shown.get(owner))) return;
        shown.put(owner, line);
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        // Measures and lays out the decor view at the display's full size so the drawing covers
        // the whole screen; native graphics mode gives real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // Files are numbered in order of appearance, for example "03-MainActivity.png"; past 99
        // the number takes three digits.
        File png = new File(out, String.format("%02d-%s.png", ++pictures, name));
        try (FileOutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        say("screen " + line + "  [" + png.getPath() + "]");
    }

    private static void collect(View v, List<String> texts) {
        // Hidden views and their children add nothing.
        if (!v.isShown()) return;
        // A WebView draws nothing here, so its URL stands in the line as "[page URL]".
        if (v instanceof WebView && ((WebView) v).getUrl() != null) texts.add("[page " + ((WebView) v).getUrl() + "]");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines are turned into spaces so each screen prints on a single line.
            texts.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    private void say(String s) {
        // Prints seconds since t0 to one decimal place, for example "[  12.3s] ..."; Locale.ROOT
        // keeps the decimal point the same on any host.
        System.out.printf(java.util.Locale.ROOT, "[%6.1fs] %s%n", (Instant.now().toEpochMilli() - t0) / 1000.0, s);
    }
}

/*
 * Leaves this app for a home screen. On a TV where this app is not the default home, a confirm
 * dialog sends the user to the system home. Otherwise the user picks one of the other home
 * activities, or the default-home settings, from a list. exitPlaylist runs only once another
 * screen has actually been started. If nothing can be opened, a toast is shown instead.
 */
package valdalor.rds;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public final class ExitToLauncher {

    private static final String TAG = "ExitToLauncher";

    /**
     * On the legacy path, exitPlaylist runs this long after App Info has opened instead of right
     * away.
     */
    static final long LEGACY_EXIT_DELAY_MS = 3600L;

    private ExitToLauncher() {
    }

    /**
     * The TV confirm dialog leads here.
     */
    static void runExitToHome(Activity activity, Runnable exitPlaylist) {
        exitToSystemHome(activity, exitPlaylist);
    }

    private static void handleLauncherPick(Activity activity, ResolveInfo pick,
                                           Runnable exitPlaylist) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent go = new Intent(Intent.ACTION_MAIN);
            go.addCategory(Intent.CATEGORY_HOME);
            // The chosen launcher is named explicitly, so the default-home choice is not used.
            go.setComponent(new ComponentName(pick.activityInfo.packageName,
                    pick.activityInfo.name));
            // CLEAR_TASK starts the launcher in a fresh task.
            go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                activity.startActivity(go);
            } catch (Throwable t) {
                AppLogger.e(TAG, "Failed to launch "
                        + pick.activityInfo.packageName + ": " + t.getMessage());
                Toast.makeText(activity, activity.getString(R.string.exit_app_launch_failed),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Reached only when startActivity did not throw.
            if (exitPlaylist != null) exitPlaylist.run();
        } else {
            // Before API 24 another launcher can't be started directly; the user has to clear our defaults
            CharSequence lbl = pick.loadLabel(activity.getPackageManager());
            String label = lbl != null ? lbl.toString() : pick.activityInfo.packageName;
            Toast.makeText(activity,
                    activity.getString(R.string.exit_app_clear_defaults_legacy, label),
                    Toast.LENGTH_LONG).show();
            // exitPlaylist is scheduled only if App Info actually opened; otherwise this app keeps
            // running.
            if (openOurAppInfo(activity)) {
                AppLogger.i(TAG, "legacy exit (API " + Build.VERSION.SDK_INT
                        + "): App Info opened, stopping the service");
                if (exitPlaylist != null) {
                    new Handler(Looper.getMainLooper()).postDelayed(exitPlaylist,
                            LEGACY_EXIT_DELAY_MS);
                }
            }
        }
    }

    private static void exitToSystemHome(Activity activity, Runnable exitPlaylist) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the home screen start from any activity context.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(home);
        } catch (Throwable t) {
            AppLogger.e(TAG, "TV: could not open the system home: " + t);
            Toast.makeText(activity, activity.getString(R.string.exit_app_launch_failed),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AppLogger.i(TAG, "TV: exiting to the system home screen");
        if (exitPlaylist != null) exitPlaylist.run();
    }

    private static void openDefaultHomePicker(Activity activity) {
        Intent[] tries;
        // Intents are listed in order of preference, and older API levels get fewer options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tries = new Intent[]{
                    new Intent(Settings.ACTION_HOME_SETTINGS),
                    new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tries = new Intent[]{
                    new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            };
        } else {
            Toast.makeText(activity,
                    activity.getString(R.string.exit_app_clear_defaults_hint_legacy),
                    Toast.LENGTH_LONG).show();
            openOurAppInfo(activity);
            return;
        }
        // The first intent that starts ends the method; if every one throws, App Info is the last
        // resort.
        for (Intent t : tries) {
            try {
                t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(t);
                return;
            } catch (Throwable ignored) {
            }
        }
        openOurAppInfo(activity);
    }

    /**
     * Returns true only if the settings screen was started; a failure is logged and shown as a
     * toast.
     */
    private static boolean openOurAppInfo(Activity activity) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            return true;
        } catch (Throwable t) {
            AppLogger.e(TAG, "openOurAppInfo failed: " + t);
            Toast.makeText(activity, activity.getString(R.string.exit_app_launch_failed),
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static void show(Activity activity, Runnable exitPlaylist) {
        // On a TV where this app is not the default home, the plain home intent reaches another
        // home screen, so no launcher list is needed.
        if (TvSupport.isTv(activity) && !OnboardingPrompts.isDefaultHomeApp(activity)) {
            AlertDialog exit = new AlertDialog.Builder(activity)
                    .setTitle(R.string.exit_app_confirm_title)
                    .setMessage(R.string.exit_app_confirm_body)
                    .setPositiveButton(R.string.exit_app,
                            (d, w) -> runExitToHome(activity, exitPlaylist))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            TvFocus.watch(exit);
            return;
        }

        PackageManager pm = activity.getPackageManager();
        Intent homeQuery = new Intent(Intent.ACTION_MAIN);
        homeQuery.addCategory(Intent.CATEGORY_HOME);
        // Flag 0 returns every activity that handles HOME, including this app's own.
        List<ResolveInfo> all = pm.queryIntentActivities(homeQuery, 0);

        String self = activity.getPackageName();
        List<ResolveInfo> others = new ArrayList<>();
        // Null entries and this app's own home activity are left out.
        for (ResolveInfo ri : all) {
            if (ri == null || ri.activityInfo == null) continue;
            if (self.equals(ri.activityInfo.packageName)) continue;
            others.add(ri);
        }

        // With no other launcher there is nothing to pick, so the default-home settings are opened
        // directly.
        if (others.isEmpty()) {
            openDefaultHomePicker(activity);
            Toast.makeText(activity, activity.getString(R.string.exit_app_no_other_launcher),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Example: with two other launchers, names has three entries; indices 0 and 1 are
        // launchers and 2 is the settings entry.
        String[] names = new String[others.size() + 1];
        for (int i = 0; i < others.size(); i++) {
            CharSequence lbl = others.get(i).loadLabel(pm);
            names[i] = lbl != null ? lbl.toString() : others.get(i).activityInfo.packageName;
        }
        // Last entry opens the system's default-home settings
        int settingsIdx = others.size();
        names[settingsIdx] = activity.getString(R.string.exit_app_open_home_settings);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.exit_app_choose_launcher)
                .setItems(names, (d, w) -> {
                    // The index w matches others because names was filled in the same order.
                    if (w == settingsIdx) {
                        openDefaultHomePicker(activity);
                    } else {
                        handleLauncherPick(activity, others.get(w), exitPlaylist);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        TvFocus.watch(dialog);
    }
}

package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

/**
 * First-run prompts for a person at the screen: the welcome card ({@link WelcomeActivity}) once
 * per install, then, once per process and only while still needed, the step that lets the player
 * come back by itself after a boot on Android 10+: be the Home app (phones, tablets) or "display
 * over other apps" (TV). The pairing screen may run unattended, so there these steps wait for a
 * key or a touch.
 */
final class OnboardingPrompts {
    private static final String TAG = "ONBOARDING";

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /** The screen the prompts show over; weak so a closed screen is not kept. */
    private static WeakReference<Activity> sHost = new WeakReference<>(null);
    private static AlertDialog sDialog;
    /** Set while a settings screen opened from a prompt is in front; run when the host resumes. */
    private static Runnable sAfterSettings;
    private static boolean sPersonSeen;
    /** The welcome card was started in this process and not yet dismissed by hand. */
    private static boolean sWelcomeUp;
    /** The autostart step was asked (or found not needed) in this process. */
    private static boolean sAutostartAsked;
    private static boolean sDone;

    private OnboardingPrompts() {}

    /** Settings user screen: reached through a passcode, so a person is there. */
    public static void runIfNeeded(Activity a) {
        sHost = new WeakReference<>(a);
        sPersonSeen = true;
        next(a);
    }

    /** Pairing screen: the card shows the live pairing code, so it needs nobody; the rest waits. */
    public static void runOnPairingScreen(Activity a) {
        sHost = new WeakReference<>(a);
        showWelcomeOnce(a);
    }

    public static void onPersonPresent(Activity a) {
        sPersonSeen = true;
        // Called on every key and touch: nothing while a prompt or its settings screen is up.
        if (sDone || sDialog != null || sAfterSettings != null) return;
        sHost = new WeakReference<>(a);
        next(a);
    }

    /** Back from a settings screen a prompt opened: go on with the next step. */
    public static void onHostResumed(Activity a) {
        sHost = new WeakReference<>(a);
        if (sAfterSettings != null) HANDLER.post(OnboardingPrompts::resumeAfterPrompt);
    }

    /** The welcome card was dismissed by hand. */
    public static void markPersonPresent() {
        sPersonSeen = true;
        sWelcomeUp = false;
    }

    public static boolean personSeen() {
        return sPersonSeen;
    }

    /** The host is leaving: no prompt floats over the next screen. */
    public static void dismissAll() {
        AlertDialog d = sDialog;
        sDialog = null;
        if (d != null) {
            try {
                d.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void next(Activity a) {
        if (a == null || a.isFinishing()) return;
        // The card comes first; the host's next resume with a person present continues.
        if (showWelcomeOnce(a)) return;
        if (!sAutostartAsked) {
            sAutostartAsked = true;
            if (showAutostartPrompt(a)) return;
        }
        finishPromptFlow();
    }

    /**
     * Opens the welcome card unless it was shown before; true when it opened, or is still on its
     * way (it marks itself shown in its onCreate), so nothing else is shown under it.
     */
    private static boolean showWelcomeOnce(Activity a) {
        if (PreferenceManager.getDefaultSharedPreferences(a)
                .getBoolean(WelcomeActivity.PREF_WELCOME_SHOWN, false)) return false;
        if (sWelcomeUp) return true;
        try {
            a.startActivity(new Intent(a, WelcomeActivity.class));
            sWelcomeUp = true;
            return true;
        } catch (Throwable t) {
            AppLogger.w(TAG, "welcome card failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Shown when autostart is on and Android 10+ would block the launch after a boot: a TV needs
     * "display over other apps", anything else can become the Home app. False when not needed.
     */
    private static boolean showAutostartPrompt(Activity a) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !PreferenceManager.getDefaultSharedPreferences(a)
                .getBoolean("autostart_on_boot", true)) return false;
        boolean tv = TvSupport.isTv(a);
        if (tv ? tvCanAutostart(a) : MyReceiver.canStartFromBackground(a)) return false;
        final Runnable next = OnboardingPrompts::continueAfterPrompt;
        try {
            AlertDialog dialog = new AlertDialog.Builder(a)
                    .setTitle(tv ? R.string.tv_autostart_title : R.string.home_prompt_title)
                    .setMessage(tv ? R.string.tv_autostart_body : R.string.home_prompt_body)
                    .setPositiveButton(tv ? R.string.tv_autostart_open : R.string.home_prompt_open_settings, tv
                            ? (d, w) -> openPermissionAndContinue(a, next, d, w)
                            : (d, w) -> openSettingsAndContinue(a, next, d, w))
                    .setNegativeButton(R.string.home_prompt_later, (d, w) -> skipAndContinue(a, next, d, w))
                    .setOnCancelListener(d -> dismissAndContinue(a, next, d, 0))
                    .show();
            TvFocus.watch(dialog);
            sDialog = dialog;
            AppLogger.i(TAG, (tv ? "TV autostart" : "home app") + " prompt shown");
            return true;
        } catch (Throwable t) {
            AppLogger.e(TAG, "prompt failed: " + t.getMessage());
            return false;
        }
    }

    /** This app is the default Home app. */
    public static boolean isDefaultHomeApp(Context c) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = c.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            return ri != null && ri.activityInfo != null
                    && c.getPackageName().equals(ri.activityInfo.packageName);
        } catch (Throwable t) {
            return false;
        }
    }

    /** A TV brings the player back after a boot: always before Android 10, later only with "display over other apps". */
    public static boolean tvCanAutostart(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(c);
    }

    /** This app's "display over other apps" switch, else the list of all apps; false when neither opens. */
    static boolean openOverlaySettings(Activity a) {
        return open(a, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + a.getPackageName())),
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    }

    private static boolean open(Activity a, Intent... tries) {
        for (Intent i : tries) {
            try {
                a.startActivity(i);
                AppLogger.i(TAG, "opened " + i.getAction());
                return true;
            } catch (Throwable ignored) {
                // try the next screen
            }
        }
        return false;
    }

    /** The next step runs when the host comes back; at once when no screen could be opened. */
    private static void openThenContinue(boolean opened, Runnable next) {
        sDialog = null;
        if (opened) sAfterSettings = next;
        else next.run();
    }

    // Entry points used by the shared listener classes.
    public static void openSettingsAndContinue(Activity a, Runnable next, DialogInterface d, int which) {
        openThenContinue(open(a, new Intent(Settings.ACTION_HOME_SETTINGS),
                new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)), next);
    }

    public static void openPermissionAndContinue(Activity a, Runnable next, DialogInterface d, int which) {
        openThenContinue(openOverlaySettings(a), next);
    }

    public static void skipAndContinue(Activity a, Runnable next, DialogInterface d, int which) {
        AppLogger.i(TAG, "operator chose Later");
        sDialog = null;
        next.run();
    }

    public static void dismissAndContinue(Activity a, Runnable next, DialogInterface d, int which) {
        sDialog = null;
        next.run();
    }

    public static void onAcceptClicked(Runnable next, DialogInterface d, int which) {
        dismissAndContinue(null, next, d, which);
    }

    public static void onContinueClicked(Runnable next, DialogInterface d, int which) {
        dismissAndContinue(null, next, d, which);
    }

    public static void onCancelClicked(Activity a, DialogInterface d, int which) {
        dismissAll();
    }

    public static void continueAfterPrompt() {
        next(sHost.get());
    }

    public static void resumeAfterPrompt() {
        Runnable r = sAfterSettings;
        sAfterSettings = null;
        if (r != null) r.run();
    }

    public static void finishPromptFlow() {
        if (sDone) return;
        sDone = true;
        AppLogger.i(TAG, "first-run prompts done");
    }
}

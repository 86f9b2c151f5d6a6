package valdalor.rds;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;


import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Books the scheduled restart alarm and carries it out when it fires.
 *
 * A device that can reboot itself is rebooted. Otherwise the app is restarted: a
 * handover screen is put in front, the process is killed, and an alarm brings the UI
 * back a moment later.
 */
public final class RestartScheduler {

    private static final String TAG = "RestartScheduler";
    private static final int ALARM_REQ = 49858;
    /** Request code of the alarm that starts the UI again after the process is killed. */
    private static final int COMEBACK_REQ = 49859;

    /**
     * How long after the kill the UI is started again.
     */
    static final long COMEBACK_DELAY_MS = 2_000L;

    /**
     * Extra set on the intent that starts the UI again after a scheduled restart.
     */
    static final String EXTRA_COMEBACK = "valdalor.rds.RESTART_COMEBACK";

    /** Preference key: when the armed occurrence last fired. nextRestartAt() books the
     *  next occurrence after it (see notBefore()), so the one that just fired is not
     *  booked again. */
    static final String PREF_FIRED_MARKER = "restart_fired_marker_ms";

    /**
     * How long the handover screen gets to show itself before the restart goes ahead
     * without it.
     */
    private static final long HANDOVER_TIMEOUT_MS = 6_000L;

    /** A scheduled restart is handing the screen over. */
    private static volatile boolean sHandoverInFlight;

    /** The handover screen reported that it is showing. */
    private static volatile boolean sHandoverOnScreen;

    /** The process kill has started; later calls are ignored. */
    private static boolean sKilled;

    /** Instant the alarm is booked for, or -1. Lets ensureArmed() tell whether the booked
     *  alarm still matches the schedule. */
    private static long sArmedForMs = -1L;

    private RestartScheduler() {
    }

    /**
     * Books an alarm that starts MainActivity again COMEBACK_DELAY_MS from now.
     */
    private static void armComeback(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                AppLogger.w(TAG,
                        "no AlarmManager -- cannot book the UI's return after the restart");
                return;
            }
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK with CLEAR_TASK starts MainActivity as the only activity of a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(EXTRA_COMEBACK, true);
            // FLAG_IMMUTABLE only exists from API 23 (M), so older versions get
            // FLAG_UPDATE_CURRENT alone.
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getActivity(context, COMEBACK_REQ, intent, flags);

            long when = System.currentTimeMillis() + COMEBACK_DELAY_MS;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
                } else {
                    am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
                }
            } catch (SecurityException se) {
                AppLogger.w(TAG,
                        "exact alarm denied for the comeback -- using inexact set()");
                am.set(AlarmManager.RTC_WAKEUP, when, pi);
            }
            AppLogger.i(TAG, "UI will be started again in 2s");
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not book the UI's return: " + t);
        }
    }

    /**
     * The broadcast that RestartAlarmReceiver gets when the restart is due.
     */
    private static PendingIntent buildPendingIntent(Context context) {
        Intent intent = new Intent(context, RestartAlarmReceiver.class);
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The same receiver and request code give back the same PendingIntent each time, so
        // booking again replaces the earlier alarm instead of adding another.
        return PendingIntent.getBroadcast(context, ALARM_REQ, intent, flags);
    }

    /**
     * Cancels the booked restart alarm, if there is one.
     */
    public static void cancel(Context context) {
        Context ctx = context.getApplicationContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // NO_CREATE: look up the booked PendingIntent without creating one.
        int cancelFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_NO_CREATE;
        // This must match buildPendingIntent() in component and request code, or the lookup finds
        // nothing.
        Intent intent = new Intent(ctx, RestartAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, ALARM_REQ, intent, cancelFlags);
        // Cleared even when no alarm is found, so the next ensureArmed() books again.
        sArmedForMs = -1L;
        if (pi == null) return;
        am.cancel(pi);
        // Cancelling the PendingIntent as well makes a later NO_CREATE lookup return null.
        pi.cancel();
    }

    /**
     * Books the alarm again when the booked instant no longer matches the schedule.
     */
    public static void ensureArmed(Context context) {
        try {
            if (context == null) return;
            // Both sides are -1 when restarts are off and nothing is booked, so there is nothing
            // to do. sArmedForMs starts at -1 in a new process, so a live schedule is booked again
            // after a restart.
            if (nextRestartAt(context) == sArmedForMs) return;
            scheduleNext(context);
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not check the restart alarm: " + t);
        }
    }

    /**
     * Formats a UTC instant as {@code day_month_hour:mm}, with the month 0-based as
     * {@link Calendar} gives it.
     *
     * @return the formatted instant, or {@code ""} when {@code millis} is not positive
     */
    public static String formatProximUtc(long millis) {
        if (millis <= 0L) return "";
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        // Example: 86_400_000 ms (2 January 1970, 00:00 UTC) gives "2_0_0:00". Only the minutes
        // are zero-padded.
        return cal.get(Calendar.DAY_OF_MONTH) + "_"
                + cal.get(Calendar.MONTH) + "_"
                + cal.get(Calendar.HOUR_OF_DAY) + ":"
                + String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE));
    }

    /**
     * Whether a scheduled restart is handing the screen over right now.
     */
    public static boolean isHandoverInFlight() {
        return sHandoverInFlight;
    }

    /**
     * Runs when the restart alarm fires. Re-checks the schedule first; then reboots the
     * device if it can reboot itself, or restarts the app otherwise. If it is not yet
     * known whether the device can reboot, waits for that and starts over.
     */
    public static void onAlarm(Context context) {
        try {
            // The schedule may have been switched off after the alarm was booked. If the check
            // itself throws, the restart goes ahead as booked.
            if (context != null && nextRestartAt(context) <= 0) {
                AppLogger.i(TAG, "Scheduled restart alarm fired but the "
                        + "schedule is off or incomplete — cancelling the alarm instead of restarting");
                cancel(context);
                return;
            }
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not re-check the schedule (" + t
                    + ") — restarting as armed");
        }

        // Without a context the capability is never looked up, so the flow falls through to
        // restartNow(null), which kills at once.
        DeviceReboot.Capability cap = context == null ? null
                : DeviceReboot.capabilityIfKnown(context);
        if (context != null && cap == null) {
            final Context appCtx = context.getApplicationContext();
            AppLogger.i(TAG, "Scheduled restart due: waiting for the "
                    + "root check before deciding");
            // The callback calls onAlarm() again, so the schedule is re-checked once the
            // capability is known. The application context is kept because the caller's context
            // may not outlive this call.
            DeviceReboot.whenKnown(appCtx, capability -> onAlarm(appCtx));
            return;
        }
        if (cap != null && cap.canReboot()) {
            rebootScheduled(context);
            return;
        }
        if (cap != null) {
            RebootLog.refused(context, "scheduled", null,
                    cap.reason + ": this device cannot reboot itself (reboot_cap="
                            + cap.cap + "); the app is restarted instead");
        }
        restartNow(context);
    }

    /**
     * The restart is abandoned: the screen keeps playing and the next slot is booked, since
     * the one-shot alarm that brought us here is used up.
     */
    public static void onHandoverGaveUp(Context context, String reason) {
        if (sKilled) return;
        sHandoverInFlight = false;
        sHandoverOnScreen = false;
        AppLogger.w(TAG, "scheduled restart abandoned: " + reason
                + ". The screen keeps playing and the schedule stays armed for the next day.");
        scheduleNext(context);
    }

    /**
     * The handover screen is ready for the kill.
     */
    public static void onHandoverReady() {
        AppLogger.i(TAG, "the player has stood down and Android is holding its place in the task");
        killNow();
    }

    /**
     * Reboots the device for the due slot. The slot is marked as fired first. When the
     * brake refuses the reboot, the slot is skipped and the next one booked; when the
     * reboot fails, the app is restarted instead.
     */
    public static void rebootScheduled(Context context) {
        Context appCtx = context.getApplicationContext();
        SharedPreferences p =
                PreferenceManager.getDefaultSharedPreferences(appCtx);
        long now = System.currentTimeMillis();

        String blocked = DeviceReboot.brakeRefusal(appCtx);
        // The marker is written with commit(), which writes to disk before returning, so it is
        // saved before the device reboots or the process is killed. It is written before the brake
        // check, so a skipped slot is marked as fired too.
        p.edit().putLong(PREF_FIRED_MARKER, now).commit();
        if (blocked != null) {
            AppLogger.w(TAG, "scheduled reboot skipped: " + blocked
                    + ". The schedule stays armed for the next day.");
            RebootLog.refused(appCtx, "scheduled", null,
                    blocked + "; this slot is skipped");
            // The marker is already saved, so this books the slot after the one being skipped.
            scheduleNext(appCtx);
            return;
        }

        AppLogger.i(TAG, "Scheduled restart due: this device can reboot ("
                + DeviceReboot.capabilityIfKnown(appCtx) + "), rebooting the device");
        DeviceReboot.rebootNow(appCtx, "scheduled", null,
                "scheduled restart",
                reason -> onRebootFailed(appCtx, reason));
    }

    static void onRebootFailed(Context appCtx, String reason) {
        AppLogger.e(TAG, "the device did not reboot: " + reason
                + ". Restarting the app instead.");
        // The next slot is booked before restartNow(), which ends in a process kill.
        // AlarmManager keeps the booking after the process dies.
        scheduleNext(appCtx);
        restartNow(appCtx);
    }

    // Static forwarders to private members, used by the callback classes.
    static void onAlarmWithCapability(Context appCtx, DeviceReboot.Capability capability) { onAlarm(appCtx); }
    static void handleHandoverTimeout(Context appCtx) { onHandoverTimeout(appCtx); }

    /**
     * Kills this process. Runs at most once.
     */
    private static void killNow() {
        if (sKilled) return;
        sKilled = true;
        sHandoverInFlight = false;
        sHandoverOnScreen = false;
        AppLogger.i(TAG, "Scheduled restart firing — killing process");
        try {
            // killProcess on our own pid normally does not return. System.exit in finally ends the
            // process if it returns or throws.
            android.os.Process.killProcess(android.os.Process.myPid());
        } finally {
            System.exit(0);
        }
    }

    /**
     * Restarts the app: puts the handover screen in front, which kills the process once
     * it is ready; if it has not shown itself after HANDOVER_TIMEOUT_MS,
     * onHandoverTimeout() decides. Without a context the process is killed at once.
     */
    public static void restartNow(Context context) {
        if (context == null) {
            killNow();
            return;
        }
        Context appCtx = context.getApplicationContext();
        // Set before the handover screen starts, so isHandoverInFlight() is already true by the
        // time that screen runs.
        sHandoverInFlight = true;
        try {
            Intent h = new Intent(appCtx, ScheduledRestartActivity.class);
            h.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            appCtx.startActivity(h);
            AppLogger.i(TAG, "Scheduled restart due: handing the screen over "
                    + "before the kill (our UI in front: " + AppState.isOurUiForeground() + ")");
        } catch (Throwable t) {
            AppLogger.w(TAG, "could not start the handover screen: " + t);
        }
        // Posted even when the handover screen could not be started, so a failed start still ends
        // in onHandoverTimeout().
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        onHandoverTimeout(appCtx);
                    }
                },
                HANDOVER_TIMEOUT_MS);
    }

    /**
     * The handover screen has not shown itself in time. The restart goes ahead only when
     * our UI is not in front; otherwise it is skipped until the next slot.
     */
    private static void onHandoverTimeout(Context context) {
        if (sKilled) return;
        // Once the screen is showing, it finishes the restart through onHandoverReady() or
        // onHandoverGaveUp(), so the timeout does nothing.
        if (sHandoverOnScreen) return;
        sHandoverInFlight = false;

        if (AppState.isOurUiForeground()) {
            AppLogger.w(TAG, "the handover screen is not in front but our UI is, "
                    + "so killing the process now would leave the screen on the launcher with nothing "
                    + "able to bring it back. Skipping this restart; the schedule stays armed for "
                    + "the next day.");
            scheduleNext(context);
            return;
        }

        AppLogger.i(TAG, "no handover screen, and our UI is not in front either, "
                + "so any player is already stopped and Android is holding its state: restarting.");

        // Booked before the kill because nothing in this process runs afterwards.
        armComeback(context);
        killNow();
    }

    /**
     * Called by the handover screen once it is showing.
     */
    public static void onHandoverVisible() {
        sHandoverOnScreen = true;
    }

    /**
     * Books the alarm for the next restart, or cancels it when there is none.
     */
    public static void scheduleNext(Context context) {
        Context ctx = context.getApplicationContext();
        long when = nextRestartAt(ctx);
        if (when <= 0) {
            cancel(ctx);
            return;
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = buildPendingIntent(ctx);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (SecurityException se) {
            AppLogger.w(TAG, "exact alarm denied — using inexact set()");
            am.set(AlarmManager.RTC_WAKEUP, when, pi);
        }
        sArmedForMs = when;
        AppLogger.i(TAG, "Next restart scheduled at " + new Date(when));
    }

    /**
     * Next restart instant in epoch milliseconds, or {@code -1} when restarts are off or
     * the schedule is incomplete. A schedule stored from the server takes precedence over
     * the local {@code preferences_time} and {@code dies}.
     */
    public static long nextRestartAt(Context context) {
        SharedPreferences p =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (!p.getBoolean("restart", false)) return -1;
        long now = notBefore(System.currentTimeMillis(),
                p.getLong(PREF_FIRED_MARKER, 0));
        RestartSchedule.Pair server = RestartSchedule.storedServerPair(p);
        // When a server pair is stored, the local time and day preferences are ignored.
        if (server != null) return RestartSchedule.nextUtc(now, server);
        return nextRestartAt(now, p.getString("preferences_time", ""),
                p.getStringSet("dies", null));
    }

    /**
     * Returns {@code marker} when it lies after {@code now} by at most 48 hours, else
     * {@code now}.
     */
    public static long notBefore(long now, long marker) {
        // Example: now = 1_000 and marker = 5_000 gives 5_000. A marker more than 48 h
        // (172_800_000 ms) after now, or one not after now, gives now. So the search only starts
        // from the marker while the clock reads earlier than the moment the slot fired.
        if (marker <= now || marker - now > 48L * 3600_000L) return now;
        return marker;
    }

    /**
     * First instant after {@code nowMs}, in the device's time zone, at {@code restartTime}
     * ("HH:mm") on one of {@code restartDays} (1..7 = Calendar.SUNDAY..SATURDAY).
     *
     * @return that instant, or {@code -1} when the input is missing or invalid
     */
    public static long nextRestartAt(long nowMs, String restartTime, Set<String> restartDays) {
        if (restartTime == null || restartTime.isEmpty()
                || restartDays == null || restartDays.isEmpty()) {
            return -1;
        }
        // "07:30" gives 7 and 30, and "7:5" is read as 07:05. "07:30:00" has three parts and "07:"
        // splits to one part, so both are rejected.
        String[] hm = restartTime.split(":");
        if (hm.length != 2) {
            AppLogger.w(TAG, "Bad preferences_time '" + restartTime + "' — no restart scheduled");
            return -1;
        }
        int hh;
        int mm;
        try {
            hh = Integer.parseInt(hm[0].trim());
            mm = Integer.parseInt(hm[1].trim());
        } catch (NumberFormatException e) {
            AppLogger.w(TAG, "Bad preferences_time '" + restartTime + "' — no restart scheduled");
            return -1;
        }
        if (hh < 0 || hh > 23 || mm < 0 || mm > 59) {
            AppLogger.w(TAG, "Bad preferences_time '" + restartTime + "' — no restart scheduled");
            return -1;
        }

        boolean[] allowed = new boolean[8]; // index 1..7 = Calendar.SUNDAY..SATURDAY
        boolean any = false;
        for (String d : restartDays) {
            try {
                // Entries that are not numbers or fall outside 1..7 are skipped; a set with no
                // valid entry gives -1.
                int v = Integer.parseInt(d);
                if (v >= 1 && v <= 7) {
                    allowed[v] = true;
                    any = true;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        if (!any) return -1;

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMs);
        Calendar candidate = (Calendar) now.clone();
        candidate.set(Calendar.HOUR_OF_DAY, hh);
        candidate.set(Calendar.MINUTE, mm);
        candidate.set(Calendar.SECOND, 0);
        candidate.set(Calendar.MILLISECOND, 0);

        // Eight passes cover today, which may already be past the time, plus the next seven days.
        // Example: Monday 10:00 with "09:00" and days {"2"} skips today and returns next Monday
        // 09:00.
        for (int offset = 0; offset < 8; offset++) {
            int dow = candidate.get(Calendar.DAY_OF_WEEK);
            // Strictly later than now, so an instant equal to now is never returned.
            if (allowed[dow] && candidate.getTimeInMillis() > now.getTimeInMillis()) {
                return candidate.getTimeInMillis();
            }
            candidate.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }

}

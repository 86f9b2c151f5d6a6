package valdalor.rds;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Reboots the device, either through {@code DevicePolicyManager.reboot()}
 * (device owner, Android 7+) or through su on a rooted device.
 *
 * <p>A device-side brake allows at most one decided reboot every
 * {@link #BRAKE_MS}; a forced order id reboots the device at most once.
 */
final class DeviceReboot {

    /** PSDK.LOG tag. */
    private static final String TAG = "REBOOT";

    /** Why this device cannot reboot from the PSDK. */
    static final String REASON_NO_DEVICE_OWNER = "no_device_owner";
    static final String REASON_ANDROID_TOO_OLD = "android_below_7";
    /** Not device owner, but rebootable through su. */
    static final String REASON_ROOT = "root";

    static final String CAP_DEVICE = "device";
    static final String CAP_APP = "app";

    /** Minimum time between two decided reboots of this device. */
    static final long BRAKE_MS = 1800000L;

    /** How many forced order ids this device remembers having rebooted for. */
    static final int FORCED_IDS_KEPT = 8;

    /** SharedPreferences keys. */
    static final String PREF_LAST_DECIDED = "reboot_last_decided_ms";
    static final String PREF_FORCED_ORDER_IDS = "reboot_forced_order_ids";

    /** A forced-reboot order id, or {@code null} for anything that is not one. */
    public static String forcedOrderId(int type, String rawId) {
        // Only type 1 marks a forced order. The id is trimmed before matching, so " abcd1234 "
        // yields "abcd1234".
        if (type != 1 || rawId == null) return null;
        String id = rawId.trim();
        return ORDER_ID.matcher(id).matches() ? id : null;
    }

    /** Whether {@code orderId} is in the comma-separated list of ids already rebooted by force. */
    public static boolean alreadyExecuted(String orderId, String executedIds) {
        if (orderId == null || executedIds == null || executedIds.isEmpty()) return false;
        // Ids match whole, never as prefixes, so "abcd1234" does not match "abcd12345".
        for (String seen : executedIds.split(",")) if (orderId.equals(seen)) return true;
        return false;
    }

    /** The list with {@code orderId} in front, bounded to {@link #FORCED_IDS_KEPT}. */
    public static String withExecuted(String executedIds, String orderId) {
        StringBuilder out = new StringBuilder(orderId);
        // The new id counts as the first kept entry, so the result holds at most FORCED_IDS_KEPT
        // ids, newest first.
        int kept = 1;
        if (executedIds != null && !executedIds.isEmpty()) {
            for (String seen : executedIds.split(",")) {
                if (kept >= FORCED_IDS_KEPT) break;
                // Empty entries and an earlier copy of the same id are dropped. For example,
                // withExecuted("a1,c3", "c3") gives "c3,a1" and withExecuted("a1,b2", "c3") gives
                // "c3,a1,b2".
                if (seen.isEmpty() || seen.equals(orderId)) continue;
                out.append(',').append(seen);
                kept++;
            }
        }
        return out.toString();
    }

    /** An order id to honour: letters, digits, '-' and '_', 8 to 64 characters. */
    private static final Pattern ORDER_ID =
        Pattern.compile("[A-Za-z0-9_-]{8,64}");

    /** Receives the reason a reboot did not happen. */
    public interface NotRebooted { void run(String why); }

    /** The reboot capability, classified. */
    public static final class Capability {
        /** One of {@link #CAP_DEVICE}, {@link #CAP_APP}. */
        final String cap;
        /** Empty when the device owner can reboot; otherwise one of the REASON_ constants. */
        final String reason;

      public  Capability(String cap, String reason) { this.cap = cap; this.reason = reason; }

        /**
         * True both for a device owner on Android 7+ and for a rooted device; viaRoot tells them
         * apart.
         */
        public boolean canReboot() { return CAP_DEVICE.equals(cap); }

        /** Whether the reboot is carried out through su instead of DevicePolicyManager. */
        public boolean viaRoot() { return canReboot() && REASON_ROOT.equals(reason); }

        @Override public String toString() {
            // Prints "device" for a device owner, or forms such as "app (android_below_7)" or
            // "device (root)".
            return reason.isEmpty() ? cap : cap + " (" + reason + ")";
        }
    }

    /** Receives the reboot capability once it is known. */
    public static interface CapabilityCallback { void accept(Capability capability); }

    private DeviceReboot() {}

    public static Capability capability(boolean deviceOwner, int sdkInt) {
        return capability(deviceOwner, sdkInt, false);
    }

    public static Capability capability(boolean deviceOwner, int sdkInt, boolean rooted) {
        // Device ownership is checked before root, so a rooted device owner on Android 7+ reboots
        // through DevicePolicyManager, not su.
        if (deviceOwner && sdkInt >= Build.VERSION_CODES.N) return new Capability(CAP_DEVICE, "");
        if (rooted) return new Capability(CAP_DEVICE, REASON_ROOT);
        if (sdkInt < Build.VERSION_CODES.N) return new Capability(CAP_APP, REASON_ANDROID_TOO_OLD);
        return new Capability(CAP_APP, REASON_NO_DEVICE_OWNER);
    }

    public static Capability capabilityIfKnown(Context context) {
        return capabilityIfKnown(context, true);
    }

    /**
     * The capability, or {@code null} while the root check has not answered yet;
     * {@code startProbe} starts that check in the background.
     */
    public static Capability capabilityIfKnown(Context context, boolean startProbe) {
        boolean deviceOwner = context != null && LockTaskHelper.isDeviceOwner(context);
        int sdkInt = Build.VERSION.SDK_INT;
        // A device owner on Android 7+ is answered at once, without waiting for the root check.
        if (deviceOwner && sdkInt >= Build.VERSION_CODES.N) return capability(true, sdkInt, false);
        Boolean rooted = RootHelper.rootedIfKnown();
        if (rooted == null) {
            if (startProbe) RootHelper.probeInBackground(null);
            return null;
        }
        return capability(deviceOwner, sdkInt, rooted.booleanValue());
    }

    /** Delivers the capability, waiting for the root check when it is not known yet. */
    public static void whenKnown(Context context, CapabilityCallback callback) {
        Context app = context.getApplicationContext();
        Capability known = capabilityIfKnown(app);
        if (known != null) {
            callback.accept(known);
            return;
        }
        RootHelper.probeInBackground(() -> deliverCapability(app, callback));
    }

    static void deliverCapability(Context app, CapabilityCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> deliverCapabilityOnMain(app, callback));
    }

    static void deliverCapabilityOnMain(Context app, CapabilityCallback callback) {
        Capability capability = capabilityIfKnown(app);
        // If the root check still has no answer after probing, the device is classed as not
        // rooted.
        callback.accept(capability == null
            ? capability(LockTaskHelper.isDeviceOwner(app), Build.VERSION.SDK_INT, false) : capability);
    }

    public static void putHeartbeatFields(Map<String, String> fields, Capability capability) {
        if (capability == null) return;
        fields.put("reboot_cap", capability.cap);
        fields.put("reboot_cap_reason", capability.reason);
    }

    /** Why a reboot is refused now, or {@code null} when the brake allows it. */
    public static String brakeRefusal(long now, long lastDecided) {
        // A stored value of 0 or less means no reboot was ever decided here, so nothing is braked.
        if (lastDecided <= 0L) return null;
        long elapsed = now - lastDecided;
        if (elapsed >= BRAKE_MS) return null;
        if (elapsed < 0L) {
            // A clock more than a day behind is treated as reset rather than as a recent reboot.
            if (-elapsed > 86400000L) return null;
            return "the clock is behind the last reboot this device decided, so it cannot tell how long ago that was";
        }
        // Minutes are truncated: 1799999 ms elapsed reads as 29 min.
        return "the last device reboot was decided " + elapsed / 60000L + " min ago; at most one every 30 min";
    }

    public static String brakeRefusal(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return brakeRefusal(System.currentTimeMillis(), prefs.getLong(PREF_LAST_DECIDED, 0L));
    }

    /** When the brake releases, or 0 when it does not hold. */
    public static long brakeUntilMs(long now, long lastDecided) {
        if (brakeRefusal(now, lastDecided) == null) return 0L;
        // With the clock up to a day behind, this can lie more than 30 min after now, because it
        // is measured from the stored time.
        return lastDecided + BRAKE_MS;
    }

    public static long brakeUntilMs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return brakeUntilMs(System.currentTimeMillis(), prefs.getLong(PREF_LAST_DECIDED, 0L));
    }

    /** The brake for an order: a forced order not executed yet is never braked. */
    public static String orderBrakeRefusal(long now, long lastDecided, String orderId, String executedIds) {
        // A forced order not yet executed passes regardless of the brake. Once recorded, a repeat
        // of that order is braked like any other reboot.
        if (orderId != null && !alreadyExecuted(orderId, executedIds)) return null;
        String refusal = brakeRefusal(now, lastDecided);
        return refusal != null && orderId != null
            ? refusal + " (forced order " + orderId + " already rebooted this device once)" : refusal;
    }

    public static String orderBrakeRefusal(Context context, String orderId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return orderBrakeRefusal(System.currentTimeMillis(), prefs.getLong(PREF_LAST_DECIDED, 0L), orderId,
            prefs.getString(PREF_FORCED_ORDER_IDS, ""));
    }

    /** Why an order must not be acted on, or {@code null} when the server confirmed it is gone. */
    public static String orderGate(boolean acknowledged, Boolean gone) {
        // Every condition must hold. A null gone means the read-back failed, which refuses just
        // like a server still holding the order.
        if (!acknowledged) return "the acknowledgement did not reach the server";
        if (gone == null) return "could not read the order back from the server";
        if (!gone) return "the server still holds the order after acknowledging it";
        return null;
    }

    /** Whether a status reply is "0" or a JSON object without error and with status 0. */
    public static boolean isAuthorizedStatus(String status) {
        if (status == null) return false;
        String trimmed = status.trim();
        // A bare "0" is accepted. A JSON reply needs error absent or 0 and a status equal to 0.
        if (trimmed.equals("0")) return true;
        try {
            JSONObject reply = new JSONObject(trimmed);
            if (reply.optInt("error", 0) != 0) return false;
            // optInt falls back to 1, so a non-numeric status is refused. Unparseable text also
            // ends as false.
            if (reply.has("status") && reply.optInt("status", 1) == 0) return true;
        } catch (Exception ignored) {}
        return false;
    }

    public static void rebootNow(Context context, String source, String actionId, String reason,
            NotRebooted notRebooted) {
        rebootNow(context, source, actionId, reason, null, notRebooted);
    }

    /**
     * Records the decision, sends it to the server, then reboots; {@code notRebooted}
     * receives the reason when the device does not reboot.
     */
    public static void rebootNow(Context context, String source, String actionId, String reason,
            String forcedOrderId, NotRebooted notRebooted) {
        Context app = context.getApplicationContext();
        Capability capability = capabilityIfKnown(app);
        // A null capability means the root check is pending. That refuses the reboot rather than
        // waiting.
        if (capability == null || !capability.canReboot()) {
            notRebooted.run(capability == null
                ? "whether this device can reboot is not known yet (the root check is still running)"
                : "this device cannot reboot: reboot_cap=" + capability);
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The brake timestamp is written before the reboot is attempted, so a reboot that then
        // fails still holds the brake for 30 min.
        SharedPreferences.Editor editor = prefs.edit().putLong(PREF_LAST_DECIDED, System.currentTimeMillis());
        if (forcedOrderId != null) {
            editor.putString(PREF_FORCED_ORDER_IDS,
                withExecuted(prefs.getString(PREF_FORCED_ORDER_IDS, ""), forcedOrderId));
        }
        // commit() writes synchronously, so the record exists before the device goes down.
        boolean committed = editor.commit();
        // A forced order is only carried out once it is on record; otherwise it could reboot the
        // device again after startup. An unforced reboot goes ahead even if the commit failed.
        if (forcedOrderId != null && !committed) {
            notRebooted.run("could not record forced order " + forcedOrderId + " before rebooting");
            return;
        }
        if (forcedOrderId != null) {
            reason = reason + "; forced by a staff or Administrador order, id " + forcedOrderId;
        }
        String entryId = RebootLog.decided(app, source, actionId,
            capability.viaRoot() ? reason + "; via su (root, not device owner)" : reason);
        AppLogger.i(TAG, "rebooting the device (" + reason
            + "): sending the decision to the server first, then "
            + (capability.viaRoot() ? "rebooting through su" : "DevicePolicyManager.reboot()"));
        // Runs once: after the flush, or after 10 s if the flush does not call back.
        boolean[] started = {false};
        Runnable reboot = () -> {
            // The reboot is started both by the flush callback and by a 10 s timer; this flag
            // keeps the second call from acting.
            if (started[0]) return;
            started[0] = true;
            if (capability.viaRoot()) {
                rebootViaRoot(app, entryId, notRebooted);
                return;
            }
            String refusal = askPlatform(app);
            // On success dpm.reboot() does not come back in any useful way, so only a refusal is
            // logged and reported.
            if (refusal != null) {
                RebootLog.failed(app, entryId, refusal);
                RebootLog.flush(app, null);
                notRebooted.run(refusal);
            }
        };
        RebootLog.flush(app, reboot);
        new Handler(Looper.getMainLooper()).postDelayed(reboot, 10000L);
    }

    /** Asks DevicePolicyManager to reboot; the reason it did not, or {@code null}. */
    private static String askPlatform(Context context) {
        AppLogger.i(TAG, "DevicePolicyManager.reboot()");
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) return "no DevicePolicyManager";
            // Repeated even though the capability already requires Android 7, because
            // DevicePolicyManager.reboot exists only from that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dpm.reboot(LockTaskHelper.admin(context));
                return null;
            }
            return "DevicePolicyManager.reboot needs Android 7.0";
        } catch (IllegalStateException e) {
            return "Android refused the reboot (" + e.getMessage() + ")";
        } catch (Throwable e) {
            return "the reboot request failed: " + e;
        }
    }

    private static void rebootViaRoot(Context context, String entryId, NotRebooted notRebooted) {
        // su runs on its own thread. The failure is posted back to the main looper for logging and
        // for notRebooted.
        new Thread(() -> runRootReboot(context, entryId, notRebooted), "RootReboot").start();
    }

    static void runRootReboot(Context context, String entryId, NotRebooted notRebooted) {
        String outcome;
        try {
            outcome = RootReboot.runOnDevice((command, result) ->
                annotateRebootLog(context, entryId, command, result));
        } catch (Throwable e) {
            outcome = "the su reboot failed: " + e;
        }
        // Reaching this point means the device did not reboot.
        String failure = outcome;
        new Handler(Looper.getMainLooper()).post(() -> failRootReboot(failure, context, entryId, notRebooted));
    }

    static void failRootReboot(String failure, Context context, String entryId, NotRebooted notRebooted) {
        AppLogger.e(TAG, "reboot via su did not happen: " + failure);
        RebootLog.failed(context, entryId, failure);
        RebootLog.flush(context, null);
        notRebooted.run(failure);
    }

    static void annotateRebootLog(Context context, String entryId, String command, String result) {
        RebootLog.annotate(context, entryId, "su `" + command + "`: " + result);
    }
}

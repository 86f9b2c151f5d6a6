package valdalor.rds;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Orden remota de reinicio de la UI. El reinicio solo se da por bueno (y se notifica
 * al servidor) cuando Android arranca de verdad el {@code MainActivity} con el nonce
 * de la orden. Si la relanza no ocurre, la orden no se da por hecha y se vuelve a
 * intentar mas tarde, sin bucle frenetico.
 */
final class RemoteRestart {
    private RemoteRestart() {
    }

    private static final String TAG = "REMOTE_RESTART";

    /** Extra del intent de relanza con el nonce que identifica la orden. */
    static final String EXTRA_NONCE = "valdalor.rds.REMOTE_RESTART_NONCE";

    /** Espera antes de relanzar la UI. */
    static final long RELAUNCH_DELAY_MS = 3_000L;
    /** Sin relanzar antes = no se notifica al servidor y se reintentara. */
    static final long VERIFY_MS = 30_000L;
    /**
     * Tras un reinicio ya reportado al servidor: ignora ordenes mas recientes.
     */
    static final long QUIET_AFTER_DONE_MS = 3L * 60_000L;
    /**
     * Despues de fallar la verificacion: margen antes de volver a intentarlo.
     */
    static final long RETRY_AFTER_BLOCK_MS = 5L * 60_000L;

    private static Handler sMain;
    private static long sDoneAtMs;
    private static long sBlockedAtMs;
    /** Ack de la orden pendiente; se ejecuta cuando arranca MainActivity. */
    private static Runnable sAck;
    private static String sPendingNonce;
    private static Runnable sLateAck;
    private static String sLateNonce;
    /** Para no repetir el mismo "ignorado" en cada reintento de la cola. */
    private static Decision sLastIgnored;
    private static long sPendingSinceMs;

    public enum Decision { PROCEED, PENDING, RECENTLY_DONE, RECENTLY_BLOCKED }

    /**
     * Decide si se procesa o no una orden segun el estado previo y el reloj.
     * {@code ackPending} indica que se lanzo el reinicio y aun no hemos visto
     * {@code MainActivity.onCreate}; la ventana es mayor que
     * {@link #RELAUNCH_DELAY_MS} mas {@link #VERIFY_MS}.
     */
    public static Decision decide(
            long nowMs, boolean ackPending, long ackPendingSinceMs,
            long doneAtMs, long blockedAtMs) {

        // The window is 3 s + 30 s + 10 s = 43 s. verify() normally clears the pending nonce at
        // about 33 s, so this bound only applies if that callback never runs.
        if (ackPending && nowMs - ackPendingSinceMs < RELAUNCH_DELAY_MS + VERIFY_MS + 10_000L) return Decision.PENDING;
        // A zero timestamp means the event has not happened since the process started. A recent
        // success is reported in preference to a recent block.
        if (doneAtMs > 0 && nowMs - doneAtMs < QUIET_AFTER_DONE_MS) return Decision.RECENTLY_DONE;
        if (blockedAtMs > 0 && nowMs - blockedAtMs < RETRY_AFTER_BLOCK_MS) return Decision.RECENTLY_BLOCKED;
        return Decision.PROCEED;
    }

    private static String canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "n/a";
        try {
            return String.valueOf(Settings.canDrawOverlays(context));
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /** Relanza MainActivity si la orden sigue pendiente y programa la verificacion. */
    static void relaunchUi(Context context, String nonce) {
        // A newer order has replaced the nonce, so this delayed relaunch belongs to a stale order
        // and does nothing.
        if (!nonce.equals(sPendingNonce)) {
            return;
        }
        try {
            Intent ui = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the context is the application context and not an
            // Activity. CLEAR_TASK makes the UI start in a fresh task.
            ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ui.putExtra(EXTRA_NONCE, nonce);
            context.startActivity(ui);
        } catch (Throwable t) {
            AppLogger.e(TAG, "relaunch threw: " + t);
        }
        // Verification is scheduled even when startActivity threw, so a failed launch also ends up
        // blocked and retried.
        main().postDelayed(() -> {
            verify(context, nonce);
        }, VERIFY_MS);
    }

    private static Handler main() {
        if (sMain == null) sMain = new Handler(Looper.getMainLooper());
        return sMain;
    }

    /** Al crearse MainActivity con el nonce de una orden, la da por hecha y ejecuta su ack. */
    public static void onMainActivityCreated(Intent intent) {
        if (intent == null) return;
        String nonce;
        try { nonce = intent.getStringExtra(EXTRA_NONCE); } catch (Throwable ignored) { return; }
        Runnable ack;
        // The pending slot is cleared here so the same order's ack runs at most once.
        if (nonce != null && nonce.equals(sPendingNonce)) {
            ack = sAck;
            sPendingNonce = null;
            sAck = null;
        } else if (nonce != null && nonce.equals(sLateNonce)) {
            ack = sLateAck;
            sBlockedAtMs = 0;
        } else return;
        // Runs for both branches, so a late ack can never fire twice.
        sLateNonce = null;
        sLateAck = null;

        // The order is marked done even if the ack is null or throws, which starts the quiet
        // window.
        sDoneAtMs = SystemClock.elapsedRealtime();
        AppLogger.i(TAG, "UI relaunched; reporting the restart to the server");
        if (ack != null) {
            try {
                ack.run();
            } catch (Throwable t) {
                AppLogger.e(TAG, "restart acknowledgement failed: " + t);
            }
        }
    }

    /**
     * Pide el reinicio: registra la espera y programa la relanza.
     *
     * @param ack se ejecuta solo si {@code MainActivity} arranca.
     */
    public static void request(Context context, String reason, Runnable ack) {
        // Delayed callbacks keep only the application context, never the caller's Activity.
        Context app = context.getApplicationContext();
        long now = SystemClock.elapsedRealtime();
        Decision d = decide(now, sPendingNonce != null, sPendingSinceMs, sDoneAtMs, sBlockedAtMs);
        if (d != Decision.PROCEED) {
            // La cola reintenta en bucle: se anota una sola vez cada motivo distinto.
            if (d != sLastIgnored) {
                AppLogger.i(TAG, "restart order (" + reason + ") ignored: " + d.name().toLowerCase(Locale.US));
                sLastIgnored = d;
            }
            return;
        }
        // Clearing this lets the next ignored reason be logged again, even if it matches the last
        // one.
        sLastIgnored = null;
        // A new order drops the previous order's late ack, so a very late relaunch of that order
        // is no longer reported.
        sLateNonce = null;
        sLateAck = null;

        // A fresh random nonce keeps launch intents and callbacks from earlier orders from
        // matching this one.
        String nonce = Long.toHexString(new SecureRandom().nextLong());
        sPendingNonce = nonce;
        sPendingSinceMs = now;
        sAck = ack;
        AppLogger.i(TAG, "restart order (" + reason + "): relaunching the UI in 3s; it is reported to the server only once it has happened");
        main().postDelayed(() -> {
            relaunchUi(app, nonce);
        }, RELAUNCH_DELAY_MS);
    }

    static void verify(Context context, String nonce) {
        if (!nonce.equals(sPendingNonce)) {
            return;
        }
        // The ack is moved to the late slot so a relaunch that lands after 30 s can still report
        // the order.
        sLateNonce = nonce;
        sLateAck = sAck;
        sPendingNonce = null;
        sAck = null;
        // Starts the RETRY_AFTER_BLOCK_MS window (5 min) during which new orders are ignored.
        sBlockedAtMs = SystemClock.elapsedRealtime();
        String overlay = canDrawOverlays(context);
        AppLogger.w(TAG, "restart did NOT happen: Android did not start MainActivity within "
                + (VERIFY_MS / 1000) + "s. On Android 10+ an app without a visible window may "
                + "only start an activity from the background if it can draw over other apps "
                + "(overlay permission: " + overlay + "). Not reported to the server; the order "
                + "stays queued and is retried in " + (RETRY_AFTER_BLOCK_MS / 60_000) + " min.");
    }
}

package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Discreet auto-sync badge for Android TV.
 *
 * Shows a small rounded chip in the host Activity's content root
 * (top-right, auto-hides after {@value #SHOW_MS} ms) with the current sync
 * status. It is a purely additive overlay child of android.R.id.content,
 * found again by its view tag on re-show.
 */
final class SyncBadge {
    private static final String TAG = "SYNC_BADGE";
    /** Set on the badge view so we can find/replace it on re-show. */
    private static final String VIEW_TAG = "rds_sync_badge";
    static final long SHOW_MS = 6000L;

    // The Activity that attach() most recently called with, so onSync()
    // can re-show the badge after each sync.
    private static WeakReference<Activity> sHost = new WeakReference<>(null);

    private SyncBadge() { }

    public static void attach(Activity a) {
        try {
            // On non-TV devices the host is never recorded, so onSync() finds no Activity and
            // shows nothing.
            if (!TvSupport.isTv(a)) return;
            sHost = new WeakReference<>(a);
            // Initial show on attach.
            if (shouldShow(true, true, false, true)) show(a);
        } catch (Throwable t) {
            AppLogger.e(TAG, "attach failed: " + t.getMessage());
        }
    }

    public static void detach(Activity a) {
        try {
            // Clears the host only when it is this Activity, so detaching an older Activity after
            // a newer attach keeps the newer host.
            if (sHost.get() == a) sHost = new WeakReference<>(null);
            remove(a);
        } catch (Throwable ignored) { }
    }

    /**
     * Called when a background sync completes. Re-shows the badge on the
     * host Activity when shouldShow allows it.
     */
    public static void onSync(boolean changed) {
        try {
            Activity a = sHost.get();
            // A finishing Activity is skipped so no view is added to a window that is going away.
            if (a == null || a.isFinishing()) return;
            // A sync that changed nothing counts as unsuccessful here and does not re-show the
            // badge.
            boolean show = shouldShow(TvSupport.isTv(a), true, changed, false);
            if (show) {
                show(a);
            }
        } catch (Throwable t) {
            AppLogger.e(TAG, "sync badge failed: " + t.getMessage());
        }
    }

    /**
     * Shared predicate for showing the badge:
     *
     *   - not TV                 -> false
     *   - disabled               -> false
     *   - enabled, first-startup -> true even on a failed sync
     *   - enabled, syncSuccess   -> true
     *   - enabled, !syncSuccess  -> false
     */
    public static boolean shouldShow(boolean isTv, boolean enabled,
                                     boolean syncSuccess,
                                     boolean isFirstStartup) {
        if (!isTv || !enabled) return false;
        return isFirstStartup || syncSuccess;
    }

    static void removeBadgeView(FrameLayout parent, TextView shown) {
        try {
            // The badge is removed rather than hidden, so the next show() finds no tagged view
            // and builds a fresh one.
            parent.removeView(shown);
        } catch (Throwable ignored) { }
    }

    private static void remove(Activity a) {
        View root = a.findViewById(android.R.id.content);
        if (root instanceof FrameLayout) {
            View v = root.findViewWithTag(VIEW_TAG);
            if (v != null) ((FrameLayout) root).removeView(v);
        }
    }

    private static void show(Activity a) {
        View root = a.findViewById(android.R.id.content);
        // Without a FrameLayout content root nothing is shown and no hide is scheduled.
        if (!(root instanceof FrameLayout)) return;
        FrameLayout parent = (FrameLayout) root;

        TextView badge = parent.findViewWithTag(VIEW_TAG);
        if (badge == null) {
            badge = new TextView(a);
            badge.setTag(VIEW_TAG);
            // Not focusable or clickable so D-pad focus on TV never lands on the overlay.
            badge.setFocusable(false);
            badge.setClickable(false);
            badge.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int ph = dp(a, 14), pv = dp(a, 8);
            badge.setPadding(ph, pv, ph, pv);
            GradientDrawable bg = new GradientDrawable();
            // Alpha 0xB3 is 179 of 255, about 70% opaque.
            bg.setColor(0xB3000000);   // translucent dark pill
            bg.setCornerRadius(dp(a, 16));
            badge.setBackground(bg);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            int m = dp(a, 24);
            lp.setMargins(m, m, m, m);
            parent.addView(badge, lp);
        }

        // A discreet dot plus the current sync status.
        badge.setText("● " + statusLine(a));
        badge.setVisibility(View.VISIBLE);
        // Raises the badge above content views added after it.
        badge.bringToFront();

        // Auto-hide after SHOW_MS. Drop any previous pending hide so a
        // re-show always restarts the countdown.
        Runnable prev = (Runnable) badge.getTag(R.id.rds_sync_badge_hide);
        if (prev != null) badge.removeCallbacks(prev);
        final TextView shown = badge;
        Runnable hide = () -> removeBadgeView(parent, shown);
        badge.setTag(R.id.rds_sync_badge_hide, hide);
        badge.postDelayed(hide, SHOW_MS);
        AppLogger.i(TAG, "badge shown: " + statusLine(a));
    }

    private static int dp(Context c, int v) {
        // Converts dp to pixels, e.g. 14 dp at density 2.0 gives 28 px, at 1.5 gives 21 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Status text the badge shows: stopped, waiting for the first sync, or
     * the last sync time with the current content label when there is one.
     */
    public static String statusLine(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        String lastSync = ServiceNotification.lastSyncTime(context, prefs);
        // A stopped service reports stopped even when an earlier sync time is stored.
        if (!AutoStartUp.isRunning()) {
            return context.getString(R.string.sync_status_stopped);
        }
        // Running but nothing has synced yet.
        if (lastSync.isEmpty()) {
            return context.getString(R.string.sync_status_waiting);
        }
        String content = ServiceNotification.contentLabel(
                prefs.getString("kiosk_mode", ""),
                prefs.getString("last_sync_playlist", ""),
                prefs.getString("kiosk_home_url", ""));
        // With an empty content label only the sync time is shown.
        return content.isEmpty()
                ? context.getString(R.string.sync_status_running, lastSync)
                : context.getString(R.string.sync_status_running_named, lastSync, content);
    }
}

package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;


import java.lang.ref.WeakReference;

/**
 * A black screen shown for a scheduled "screen off" period. The first touch
 * or key dismisses it.
 */
public class ScheduledOffActivity extends Activity {

    /** Brightness the dark screen stands for: none. */
    static final float BRIGHTNESS = 0f;

    /**
     * System UI flags for the dark screen: sticky immersive once the
     * full-screen hint is confirmed; otherwise lean-back (navigation bar
     * hidden too) below {@link #LEAN_BACK_HINT_SDK}, only the status bar
     * hidden from there on.
     */
    public static int systemUiFlags(boolean immersive, int apiLevel) {
        // With sticky immersive, bars swiped in hide again by themselves, so a shown bar is not a
        // reliable touch signal in this mode.
        if (immersive) {
            return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        // For example, unconfirmed on API 29 gives FULLSCREEN | HIDE_NAVIGATION, while API 30
        // gives FULLSCREEN only.
        return apiLevel < LEAN_BACK_HINT_SDK
                ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    /** From this API level an unconfirmed dark screen keeps the navigation bar. */
    static final int LEAN_BACK_HINT_SDK = Build.VERSION_CODES.R;

    // Whether the navigation bar is hidden without sticky immersive, so that
    // the bar coming back means the user touched the screen.
    private boolean mLeanBack = false;
    // Whether the navigation bar has been hidden since the last onResume.
    private boolean mBarsWereHidden = false;

    /**
     * These are static and volatile so that isShowing and dismiss can read them from threads other
     * than the main one.
     */
    private static volatile boolean sShowing = false;
    private static volatile WeakReference<ScheduledOffActivity> sCurrent =
            new WeakReference<>(null);

    /** Returns whether the dark screen is currently in front of the user. */
    public static boolean isShowing() {
        return sShowing;
    }

    /** Finishes the dark screen if it is showing; may be called from any thread. */
    public static void dismiss() {
        // finish runs on the main thread. Skipping an instance that is already finishing makes
        // repeated dismiss calls harmless.
        new Handler(Looper.getMainLooper()).post(ScheduledOffActivity::finishCurrent);
    }

    static void finishCurrent() {
        ScheduledOffActivity current = sCurrent.get();
        if (current != null && !current.isFinishing()) current.finish();
    }

    /** Starts the dark screen; returns false if it could not be started. */
    public static boolean show(Context context) {
        try {
            // The application context plus FLAG_ACTIVITY_NEW_TASK lets any context start this
            // screen. SINGLE_TOP reuses a dark screen already on top instead of stacking another.
            Intent intent = new Intent(context.getApplicationContext(), ScheduledOffActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.getApplicationContext().startActivity(intent);
            return true;
        } catch (Throwable e) {
            AppLogger.w(TAG, "dark screen not shown: " + e);
            return false;
        }
    }

    private static final String TAG = "SCHEDULE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View black = new View(this);
        black.setBackgroundColor(Color.BLACK);
        setContentView(black);
        // KEEP_SCREEN_ON keeps the display powered, so the screen is only black, not switched off.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Best effort: paint the navigation bar black as well.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setNavigationBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getWindow().setNavigationBarContrastEnforced(false);
            }
        } catch (Throwable ignore) {
        }
        black.setOnSystemUiVisibilityChangeListener(v -> {
            // The first callback with navigation hidden arms the watch. Until then, visible bars
            // are the starting state and do not count as a touch.
            if ((v & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                mBarsWereHidden = true;
            } else if (mBarsWereHidden && mLeanBack && hasWindowFocus()) {
                // In lean-back a touch brings the hidden navigation bar back.
                wake("touch, bars shown");
            }
        });
        // A newer instance replaces the reference, so dismiss always targets the latest one.
        sCurrent = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        // Only clear the reference if it is still this instance's.
        if (sCurrent.get() == this) sCurrent = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // This is cleared before evaluateAsync runs, so the schedule sees the dark screen as gone.
        sShowing = false;
        super.onPause();
        // Let the schedule decide what comes to the front now.
        ScreenSchedule.evaluateAsync(getApplicationContext(), "dark screen gone");
    }

    @Override
    public void onResume() {
        super.onResume();
        sShowing = true;
        try {
            boolean immersive = ImmersiveCling.isConfirmed(this);
            int flags = systemUiFlags(immersive, Build.VERSION.SDK_INT);
            // Lean-back is hidden navigation without sticky immersive, which only happens below
            // API 30 while the hint is unconfirmed.
            mLeanBack = (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                    && (flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0;
            // Reset so that the watch waits for this resume's hiding before treating a shown bar
            // as a touch.
            mBarsWereHidden = false;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            if (!immersive) {
                AppLogger.i(TAG, mLeanBack
                        ? "dark screen in lean-back: full-screen hint not confirmed"
                        : "dark screen keeps the navigation bar: full-screen hint not confirmed");
            }
        } catch (Throwable ignore) {
        }
    }

    /** The first touch ends the dark screen. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) wake("touch");
        // Every touch is consumed, but only ACTION_DOWN wakes, so the rest of the same gesture
        // adds nothing.
        return true;
    }

    /** The first key ends the dark screen. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) wake("key");
        return true;
    }

    private void wake(String trigger) {
        // This guards against a second trigger, such as a touch followed by the bar change,
        // logging and noting interaction twice.
        if (isFinishing()) return;
        // Dismissing the dark screen counts as user interaction.
        IdleMonitor.noteInteraction();
        AppLogger.i(TAG, "dark screen dismissed (" + trigger + ")");
        finish();
        // No exit animation.
        overridePendingTransition(0, 0);
    }
}

/*
 * Shows a small floating button in an overlay window on top of other apps, and tapping it brings
 * this app's task back to the front. onCreate checks the overlay permission, builds the button and
 * adds it to the WindowManager. The service stops itself when the permission is missing or the
 * window cannot be added. The button field holds the view only once it is on screen, and onDestroy
 * removes it from there. START_STICKY asks the system to recreate the service after it is killed.
 */
package valdalor.rds;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

/**
 * While the full lockdown is on (SystemUI gone, so no navigation bar), a
 * small floating button over every app that brings this app back to the front.
 */
public class KioskReturnOverlayService extends Service {

    private static final String TAG = "KioskLockdown";
    private static final int SIZE_DP = 48;

    private View button;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate() {
        super.onCreate();
        // canDrawOverlays exists only from API 23, so older releases skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            AppLogger.w(TAG, "return overlay: no overlay permission");
            stopSelf();
            return;
        }
        ImageButton b = new ImageButton(this);
        b.setBackgroundResource(R.drawable.bg_kiosk_return_overlay);
        b.setContentDescription(getString(R.string.kiosk_return_overlay_desc));
        b.setOnClickListener(v -> returnToApp());
        // Converts dp to pixels: 48 dp at density 2.0 gives 96 px.
        int size = Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
        // FLAG_NOT_FOCUSABLE leaves key input with the window beneath. TYPE_APPLICATION_OVERLAY is
        // required from Android 8.0, and TYPE_PHONE serves earlier releases.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(b, lp);
            button = b;
            AppLogger.i(TAG, "return overlay shown");
        } catch (Throwable t) {
            AppLogger.w(TAG, "return overlay not shown: " + t);
            stopSelf();
        }
    }

    // Brings the app's task to the front, as its launcher icon would.
    private void returnToApp() {
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launch intent for the package there is nothing to start, so the tap does
        // nothing.
        if (i == null) return;
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(i);
        } catch (Throwable t) {
            AppLogger.w(TAG, "return to app failed: " + t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null when the view was never added, so nothing is removed then.
        if (button != null) {
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(button);
            } catch (Throwable ignored) {
            }
            button = null;
        }
        super.onDestroy();
    }
}

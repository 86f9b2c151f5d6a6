package valdalor.rds;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

/**
 * Application entry: starts the logger, loads display defaults, sets the panel language,
 * installs the crash reporter and tracks the activity lifecycle for the app state, screen
 * control and TV focus.
 */
public class RdsApplication extends MultiDexApplication {

    private void trackForegroundActivity() {
        // Applies to every Activity of the process for its whole life.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AppState.onActivityPaused();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Called in this order on every resume: app state, then screen control, then TV
                // focus.
                AppState.onActivityResumed(activity.getClass().getSimpleName());
                ScreenControl.onActivityResumed(activity);
                // Applied on every resume so each Activity gets the TV focus handling.
                TvFocus.install(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                AppState.onActivityStarted();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                AppState.onActivityStopped();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the other startup steps, so anything they log goes through an initialised
        // logger.
        AppLogger.init(this);
        // Load display defaults from prefs before any Activity starts.
        DisplayDefaults.init(PreferenceManager.getDefaultSharedPreferences(this));

        PanelLang.onProcessStart(this);

        // Anything thrown before this line is not seen by CrashReporter.
        CrashReporter.install(this);

        // Registered here so the very first Activity is covered.
        trackForegroundActivity();
    }
}

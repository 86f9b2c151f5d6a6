package valdalor.rds;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

/** The notice that the licence has expired; the person at the screen dismisses it. */
public class LicenseExpiredActivity extends Activity {

    // Entry point used by the shared listener class.
    public static void onDismissButtonClick(LicenseExpiredActivity activity, View view) {
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_expired);
        String serial = PreferenceManager.getDefaultSharedPreferences(this).getString("num_serie", "");
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.license_expired_title);
        ((TextView) findViewById(R.id.tvMessage)).setText(getString(R.string.license_expired_messageFmt, serial));
        TextView dismiss = findViewById(R.id.btnDismiss);
        dismiss.setText(R.string.license_expired_continue);
        dismiss.setOnClickListener(new ActivityClickListener(this, 0));
        AppLogger.i("LICENSE", "licence expired notice shown");
    }

    // The notice is what the screen shows while it is up: a screenshot command takes it.
    @Override
    protected void onResume() {
        super.onResume();
        ScreenshotCapture.setActive(this);
    }

    @Override
    protected void onPause() {
        ScreenshotCapture.clearActive(this);
        super.onPause();
    }
}

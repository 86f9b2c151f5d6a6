/*
 * Shows the app log in a scrolling text view and polls AppLogger every two seconds while the
 * screen is in the foreground. Buttons copy the log, clear it or close the screen.
 */
package valdalor.rds;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class LogsActivity extends AppCompatActivity {

    private TextView tvLogs;
    private ScrollView scrollLogs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each refresh, so the single post from onResume keeps polling until
     * onPause removes it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    private static final int REFRESH_MS = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OrientationHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        // AppLogger is initialised here, before onResume triggers the first refresh that reads it.
        AppLogger.init(getApplicationContext());

        tvLogs = findViewById(R.id.tvLogs);
        scrollLogs = findViewById(R.id.scrollLogs);
        View btnCopy = findViewById(R.id.btnCopyLogs);
        View btnClear = findViewById(R.id.btnClearLogs);
        View btnClose = findViewById(R.id.btnCloseLogs);

        btnCopy.setOnClickListener(v -> onCopyClick(v));
        btnClear.setOnClickListener(v -> onClearClick(v));
        btnClose.setOnClickListener(v -> onCloseClick(v));
    }

    // Static forwarders to private members, used by the listener classes.
    static void onCopyClick(LogsActivity a, View v) { a.onCopyClick(v); }
    static void onClearClick(LogsActivity a, View v) { a.onClearClick(v); }
    static void onCloseClick(LogsActivity a, View v) { a.onCloseClick(v); }

    private void onCopyClick(View v) {
        copyLogs();
    }

    private void onClearClick(View v) {
        // Refreshing at once shows the cleared state without waiting for the next tick.
        AppLogger.clear();
        refresh();
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void copyLogs() {
        String text = AppLogger.getAll();
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the raw log, so an empty log yields an empty clip rather than the placeholder
        // text.
        cm.setPrimaryClip(ClipData.newPlainText("logs", text));
        Toast.makeText(this, R.string.logs_copied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(refreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending callback stops polling while the screen is not visible, and
        // onResume starts it again.
        handler.removeCallbacks(refreshRunnable);
    }

    private void refresh() {
        String text = AppLogger.getAll();
        // The placeholder also goes through the equality check below, so an empty log is set only
        // once rather than on every tick.
        if (text.isEmpty()) {
            text = getString(R.string.logs_empty);
        }
        // An unchanged log leaves the text, and where the reader scrolled to, as they are.
        if (text.contentEquals(tvLogs.getText())) return;
        tvLogs.setText(text);
        // Bajar al final despues de que la vista haya medido el texto nuevo.
        scrollLogs.post(() -> scrollDown());
    }

    private void scrollDown() {
        scrollLogs.fullScroll(View.FOCUS_DOWN);
    }
}

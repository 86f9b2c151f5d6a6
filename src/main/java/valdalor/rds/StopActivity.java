package valdalor.rds;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Small card that asks for the admin passcode before stopping the app.
 *
 * The passcode is verified against the hash stored in SecurePrefs.
 */
public class StopActivity extends AppCompatActivity {

    private static final String TAG = "STOP";
    /**
     * The card is finished after 60 000 ms without interaction. The timer restarts on resume and
     * on every touch or key.
     */
    static final long IDLE_MS = 60_000;

    private final Handler handler = new Handler();
    private final Runnable idle = new ActivityFinishRunnable(this, 0);

    // Entry points used by the shared listener classes.
    public static void exit(StopActivity activity) {
        activity.doExit();
    }

    public static void onConfirmClick(StopActivity activity, EditText text, View view) {
        activity.confirm(text, view);
    }

    public static void killProcess() {
        killProcessNow();
    }

    public static void onCancelClick(StopActivity activity, View view) {
        activity.cancel(view);
    }

    private void cancel(View view) {
        finish();
    }

    private void confirm(EditText text, View view) {
        submit(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while building the card just closes it.
        try {
            setContentView(R.layout.activity_stop);

            EditText etPass = findViewById(R.id.etStopPasscode);

            findViewById(R.id.btnStopCancel).setOnClickListener(new ActivityClickListener(this, 3));
            findViewById(R.id.btnStopConfirm).setOnClickListener(new ActivityTextClickListener(this, etPass, 2));
            etPass.setOnEditorActionListener((v, actionId, event) -> {
                // Key events other than ACTION_DOWN are consumed without submitting, so a hardware
                // Enter submits once, not twice. The soft keyboard's Done (null event) and any
                // key-down submit.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
                if (actionId == EditorInfo.IME_ACTION_DONE || event != null) {
                    submit(etPass);
                    return true;
                }
                return false;
            });

            keepAboveKeyboard(findViewById(R.id.stopRoot));

            AppLogger.i(TAG, "stop requested from the notification - asking for the admin passcode");
        } catch (Throwable t) {
            AppLogger.e(TAG, "stop card failed: " + t.getMessage());
            finish();
        }
    }

    private static void keepAboveKeyboard(View root) {
        if (root == null) return;
        // The base padding is captured once, so insets are added to it instead of piling up on
        // every inset pass.
        final int l = root.getPaddingLeft(), t = root.getPaddingTop();
        final int r = root.getPaddingRight(), b = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // System bars plus keyboard.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(l + bars.left, t + bars.top, r + bars.right, b + bars.bottom);
            return insets;
        });
    }

    private void submit(EditText etPass) {
        // Lockout state is peeked before anything else, so a locked card does
        // not even hash the input.
        PasscodeLockout.LockState lock = PasscodeLockout.peek(this);
        if (lock.locked) {
            etPass.setText("");
            // Rounds up, so 61 000 ms shows 2 minutes and 1 ms shows 1. A locked card never shows
            // 0.
            int minutes = (int) Math.ceil(lock.remainingMs / 60000.0);
            Toast.makeText(this, getString(R.string.passcode_locked, minutes),
                    Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences secure = SecurePrefs.get(this);
        String storedHash = secure.getString("contrassenya_settings", "");
        String typed = etPass.getText() == null ? "" : etPass.getText().toString();
        String hashedTyped = HmacHelper.sha256(typed);
        // The field is cleared before comparing, so both wrong and right attempts leave it empty.
        etPass.setText("");

        // Only an ADMIN result counts as a match.
        if (ManualEntryGate.target(hashedTyped, storedHash, null) != ManualEntryGate.ADMIN) {
            long remaining = PasscodeLockout.recordFailure(this);
            // A positive result is the lockout time left, in ms, after this failure.
            if (remaining > 0) {
                int minutes = (int) Math.ceil(remaining / 60000.0);
                Toast.makeText(this, getString(R.string.passcode_locked, minutes),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
            }
            AppLogger.w(TAG, "stop refused: wrong admin passcode");
            return;
        }

        // A correct passcode clears the failure history right away.
        PasscodeLockout.recordSuccess(this);

        // Hand the exit over to ExitToLauncher with the exit callback.
        handler.removeCallbacks(idle);
        AppLogger.i(TAG, "admin passcode accepted - handing over to Exit the app");
        ExitToLauncher.show(this, new ActivityFinishRunnable(this, 1));
    }

    /** Kills this app's process. */
    private static void killProcessNow() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Actually stops the app, once the admin has typed the correct passcode.
     */
    private void doExit() {
        // Lock task failures are ignored, so the exit still continues.
        try {
            LockTaskHelper.release(this);
            LockTaskHelper.stop(this);
        } catch (Throwable ignored) {}
        AutoStartUp.stopForOperatorExit(this);
        // Finish the whole task stack.
        finishAffinity();

        // Kill the process a beat later so the finish commits.
        new Handler(getMainLooper()).postDelayed(StopActivity::killProcessNow, 250);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restart the idle timeout.
        handler.removeCallbacks(idle);
        handler.postDelayed(idle, IDLE_MS);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(idle);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        handler.removeCallbacks(idle);
        handler.postDelayed(idle, IDLE_MS);
    }
}

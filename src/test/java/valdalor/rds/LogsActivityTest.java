/*
 * Drives the log viewer screen end to end. A line written through AppLogger must appear in the
 * tvLogs view and stay unchanged through an idle refresh. It must then reach the clipboard through
 * the copy button and give way to the empty-log text after clearing.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LogsActivityTest {

    @Test
    public void showsTheLogCopiesItAndClearsIt() {
        Context app = RuntimeEnvironment.getApplication();
        // AppLogger is set up with the application context before the line is logged.
        AppLogger.init(app);
        AppLogger.i("LogsTest", "first line of the log");
        ActivityController<LogsActivity> c = Robolectric.buildActivity(LogsActivity.class,
                new Intent(app, LogsActivity.class)).setup();
        LogsActivity a = c.get();
        // Runs the main-looper work posted during setup, which is what fills the view with the log
        // text.
        ShadowLooper.idleMainLooper();
        TextView tv = a.findViewById(R.id.tvLogs);
        assertTrue(tv.getText().toString().contains("first line of the log"));
        // With no new line the next refresh leaves the text (and the reader's place in it) alone.
        CharSequence shown = tv.getText();
        // Two seconds of looper time let any timed refresh run; assertSame then checks that the
        // view still holds the very same CharSequence object, not an equal copy.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertSame(shown, tv.getText());

        a.findViewById(R.id.btnCopyLogs).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("first line of the log"));

        a.findViewById(R.id.btnClearLogs).performClick();
        // The clear is checked only after posted main-looper work has run.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.logs_empty), tv.getText().toString());
    }
}

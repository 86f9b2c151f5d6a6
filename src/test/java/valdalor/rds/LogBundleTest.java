/*
 * Checks how a heartbeat reply's log_bundle command is parsed and how a run left marked in
 * preferences is settled. reply builds the shape parse expects, a "commands" object holding
 * "log_bundle". The second test seeds P_RUNNING as if an earlier run had stopped midway.
 */
package valdalor.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogBundleTest {

    private static JSONObject reply(Object id) throws Exception {
        return new JSONObject().put("commands", new JSONObject().put("log_bundle", id));
    }

    @Test
    public void commandIdMustBeAPrintableString() throws Exception {
        // Surrounding spaces are trimmed; an inner space, a number, a 129-character id or a
        // log_bundle key outside "commands" all yield null.
        assertEquals("b-1", LogBundleCommand.parse(reply(" b-1 ")).id);
        assertNull(LogBundleCommand.parse(reply("a b")));
        assertNull(LogBundleCommand.parse(reply(7)));
        assertNull(LogBundleCommand.parse(reply("x".repeat(129))));
        assertNull(LogBundleCommand.parse(new JSONObject().put("log_bundle", "b-1")));
    }

    @Test
    public void aRunThatDiedIsAckedInterruptedNotRunAgain() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString(LogBundle.P_RUNNING, "b-1").commit();
        LogBundle.handleHeartbeatResponse(ctx, reply("b-1"));
        // Polls up to 100 times at 50 ms, about five seconds, since the result may be written
        // after handleHeartbeatResponse returns.
        for (int i = 0; i < 100 && !prefs.contains(LogBundle.P_LAST_RESULT); i++) Thread.sleep(50);
        assertEquals(LogBundleCommand.INTERRUPTED, prefs.getString(LogBundle.P_LAST_RESULT, ""));
        assertEquals("b-1", prefs.getString(LogBundle.P_LAST_ID, ""));
        assertFalse(prefs.contains(LogBundle.P_RUNNING));
    }
}

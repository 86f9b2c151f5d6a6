package valdalor.rds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetAddress;
import java.util.LinkedHashMap;

/**
 * Three-argument runnable forwarder; {@code mode} selects the target:
 * <ul>
 *   <li>{@code 0} — {@link DeviceReboot#runRootReboot}</li>
 *   <li>{@code 1} — {@link LogBundle#runBundle}</li>
 *   <li>{@code 2} — {@link LogBundleCollector#resolveHostAddresses}</li>
 *   <li>{@code 3} — {@link KioskCommands#postSignedEvent}</li>
 *   <li>{@code 4} — {@link ScreenScheduleReceiver#evaluateAndFinish}</li>
 *   <li>other — {@link ScreenWatchdogReceiver#runReceiveTask}</li>
 * </ul>
 */
public final class DnsLookupTask implements Runnable {

    public final int mode;
    public final Object first;   // mode 2: address results; otherwise the Context
    public final Object second;  // mode 1: prefs; mode 5: receiver; otherwise a String
    public final Object third;   // request, error holder, params or pending result

    public DnsLookupTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /** mode 5: runReceiveTask(self, ctx, pending). */
    public DnsLookupTask(ScreenWatchdogReceiver self, Context ctx, BroadcastReceiver.PendingResult pending) {
        // This constructor puts the receiver in second and the context in first, the slots the
        // default branch reads.
        this.mode = 5;
        this.second = self;
        this.first = ctx;
        this.third = pending;
    }

    @Override
    public void run() {
        // Modes 0–4 are reachable only through the generic constructor, whose caller must place
        // values to match these casts. Any mode above 4 treats second as a ScreenWatchdogReceiver.
        switch (mode) {
            case 0: DeviceReboot.runRootReboot((Context) first, (String) second, (DeviceReboot.NotRebooted) third); break;
            case 1: LogBundle.runBundle((Context) first, (SharedPreferences) second, (LogBundleCommand.Request) third); break;
            // Mode 2 breaks the pattern: first holds the address result array rather than a
            // Context, and third a Throwable array.
            case 2: LogBundleCollector.resolveHostAddresses((InetAddress[][]) first, (String) second, (Throwable[]) third); break;
            case 3: KioskCommands.postSignedEvent((Context) first, (String) second, (LinkedHashMap) third); break;
            case 4: ScreenScheduleReceiver.evaluateAndFinish((Context) first, (String) second, (BroadcastReceiver.PendingResult) third); break;
            default: ScreenWatchdogReceiver.runReceiveTask((ScreenWatchdogReceiver) second, (Context) first, (BroadcastReceiver.PendingResult) third); break;
        }
    }
}

/*
 * Performs one log-bundle collection step: kind picks which LogBundleCollector method adds its
 * section to the builder, and the collector and builder are passed unchanged. Kinds 0 through 16
 * each name one source, such as device info, exit reasons, crash reports, several logcat buffers,
 * getprop, playlist, package, network, resources, power, display, WebView or system settings. Any
 * other value collects content. run declares four checked exception types and lets them propagate
 * to whoever runs the step.
 */
package valdalor.rds;

import android.content.pm.PackageManager;

import java.io.IOException;

import org.json.JSONException;

/**
 * Paso de recogida del paquete de logs; {@code kind} elige qué se recoge.
 */
public final class LogBundleStepRunnable implements LogBundleCollector.Step {

    /**
     * Kinds 0 to 16 select the named sources and any other value selects collectContent, giving
     * eighteen distinct steps.
     */
    public final int kind;
    public final LogBundleCollector collector;
    /**
     * Receives this step's output; steps given the same builder all write into it.
     */
    public final LogBundleBuilder builder;

    public LogBundleStepRunnable(LogBundleCollector collector, LogBundleBuilder builder, int kind) {
        this.kind = kind;
        this.collector = collector;
        this.builder = builder;
    }

    /**
     * Nothing is caught here, so an exception from a collector ends this step and reaches the
     * caller.
     */
    @Override
    public final void run() throws PackageManager.NameNotFoundException, IOException, ClassNotFoundException, JSONException {
        switch (kind) {
            case 0:
                LogBundleCollector.collectDevice(collector, builder);
                return;
            case 1:
                LogBundleCollector.collectExitReasons(collector, builder);
                return;
            case 2:
                LogBundleCollector.collectCrashReports(collector, builder);
                return;
            case 3:
                LogBundleCollector.collectCrashLogcat(collector, builder);
                return;
            case 4:
                LogBundleCollector.collectAppLog(collector, builder);
                return;
            case 5:
                LogBundleCollector.collectMainLogcat(collector, builder);
                return;
            case 6:
                LogBundleCollector.collectSystemLogcat(collector, builder);
                return;
            case 7:
                LogBundleCollector.collectEventsLogcat(collector, builder);
                return;
            case 8:
                LogBundleCollector.collectGetprop(collector, builder);
                return;
            case 9:
                LogBundleCollector.collectPlaylist(collector, builder);
                return;
            case 10:
                LogBundleCollector.collectPackage(collector, builder);
                return;
            case 11:
                LogBundleCollector.collectNetwork(collector, builder);
                return;
            case 12:
                LogBundleCollector.collectResources(collector, builder);
                return;
            case 13:
                LogBundleCollector.collectPower(collector, builder);
                return;
            case 14:
                LogBundleCollector.collectDisplay(collector, builder);
                return;
            case 15:
                LogBundleCollector.collectWebview(collector, builder);
                return;
            case 16:
                LogBundleCollector.collectSystemSettings(collector, builder);
                return;
            default:
                LogBundleCollector.collectContent(collector, builder);
        }
    }
}

/*
 * Serves four callback interfaces with one shared Context. A reboot capability goes to
 * RestartScheduler.onAlarmWithCapability, a refused reboot's reason to
 * RestartScheduler.onRebootFailed, and a screenshot bitmap to ScreenshotCapture. A rejected file
 * is reported by the media scanner or the USB security code. Only rejected reads kind.
 */
package valdalor.rds;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Adaptador de callbacks con un Context; {@code kind} elige el destino de los
 * ficheros rechazados.
 */
public final class RebootCallbackAdapter implements UsbFileVerifier.RejectionSink, DeviceReboot.CapabilityCallback, DeviceReboot.NotRebooted, ScreenshotAccessibilityService.Callback {

    public final int kind;
    public final Context context;

    public RebootCallbackAdapter(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void accept(DeviceReboot.Capability capability) {
        RestartScheduler.onAlarmWithCapability(context, capability);
    }

    @Override
    public void run(String reason) {
        RestartScheduler.onRebootFailed(context, reason);
    }

    @Override
    public void onScreenshot(Bitmap bitmap) {
        ScreenshotCapture.handleScreenshot(context, bitmap);
    }

    @Override
    public void rejected(File dir, File file, UsbFileVerifier.Verdict verdict) {
        // Kind 0 reports through LocalMediaScanner and any other value through UsbSecurity, each
        // with the same directory, file and verdict.
        switch (kind) {
            case 0:
                LocalMediaScanner.reportRejectedFile(context, dir, file, verdict);
                return;
            default:
                UsbSecurity.reportFileRejected(context, dir, file, verdict);
        }
    }
}

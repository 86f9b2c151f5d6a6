/*
 * Packs two untyped arguments and a kind, so one Runnable class can carry fifteen different
 * two-argument calls into unrelated classes. run casts first and second to the types the chosen
 * target expects, then calls it. The constructor checks nothing, so a wrong pairing fails only
 * when run executes, with ClassCastException.
 */
package valdalor.rds;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable que ejecuta, según {@code kind}, una de varias acciones con dos
 * argumentos.
 */
public final class DispatchRunnable implements Runnable {

    /**
     * Selects the target; kinds 0 to 13 are explicit and any other value reaches
     * SettingsUser.runRootCheck.
     */
    public final int kind;
    /**
     * First argument, usually the receiver or shared state; its required type depends on kind.
     */
    public final Object first;
    /**
     * Second argument; its required type depends on kind.
     */
    public final Object second;

    public DispatchRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Example: new DispatchRunnable(frameLayout, badgeText, 6) calls
        // SyncBadge.removeBadgeView(frameLayout, badgeText), and new DispatchRunnable(flag, task,
        // 0) hands an AtomicBoolean and a Runnable to KioskCollector.runOnce.
        switch (kind) {
            case 0:
                KioskCollector.runOnce((AtomicBoolean) first, (Runnable) second);
                return;
            case 1:
                KioskCollector.Bridge.forwardMessage((KioskCollector.Bridge) first, (String) second);
                return;
            case 2:
                LogBundle.ackInterrupted((Context) first, (LogBundleCommand.Request) second);
                return;
            case 3:
                LogBundleCollector.killAfterTimeout((boolean[]) first, (Process) second);
                return;
            case 4:
                RebootLog.releaseFlush((boolean[]) first, (Runnable) second);
                return;
            case 5:
                RootHelper.StreamCollector.readStream((RootHelper.StreamCollector) first, (InputStream) second);
                return;
            case 6:
                SyncBadge.removeBadgeView((FrameLayout) first, (TextView) second);
                return;
            case 7:
                DownloadTask.onDownloadFinished((DownloadTask) first, (File) second);
                return;
            case 8:
                KioskBrowserActivity.runIfAlive((KioskBrowserActivity) first, (Runnable) second);
                return;
            case 9:
                MainActivity.compareStoreVersion((MainActivity) first, (String) second);
                return;
            case 10:
                ScreenControl.applyWindowStateThenCount((Activity) first, (CountDownLatch) second);
                return;
            case 11:
                ScreenshotCapture.captureFromActivity((Activity) first, (Context) second);
                return;
            case 12:
                SettingsActivity.runWithActivity((SettingsActivity) first, (Runnable) second);
                return;
            case 13:
                SettingsActivity.updateTextView((SettingsActivity) first, (TextView) second);
                return;
            default:
                SettingsUser.runRootCheck((SettingsUser) first, (TextView) second);
        }
    }
}

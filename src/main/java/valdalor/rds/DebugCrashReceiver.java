package valdalor.rds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that takes no action.
 */
public class DebugCrashReceiver extends BroadcastReceiver {

    /**
     * Returns at once. Neither the context nor the intent is read.
     */
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
    }
}

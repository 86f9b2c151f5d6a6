package valdalor.rds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recibe la alarma de reinicio y la pasa a {@link RestartScheduler}.
 */
public class RestartAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // All alarm handling, including rescheduling, is delegated to RestartScheduler.
        RestartScheduler.onAlarm(context);
    }
}

/*
 * Handles uncaught exceptions: logs the stack trace, records a crash report, schedules
 * MainActivity to restart with a "crash" extra, and then ends the process.
 */
package valdalor.rds;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context myContext;
    private Activity activity;

    public MyExceptionHandler(Activity a, Context c){
        activity=a;
        myContext=c;
    }

    public void uncaughtException(Thread thread, Throwable exception){
        // The log step is wrapped so a failure there cannot stop the report and restart steps.
        try {
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));
            AppLogger.e(("CRASH"), "Uncaught on " + thread.getName() + ": " + stackTrace.toString());
        }catch(Throwable t){}
        //Record the crash report first: after System.exit there is nothing left alive.
        CrashReporter.record(myContext,thread,exception);
        Intent intent = new Intent(activity,MainActivity.class);
        intent.putExtra("crash", true);
        // These flags start MainActivity in a fresh task and clear the old one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_ONE_SHOT;
        // FLAG_IMMUTABLE is added from Android 12, which requires a mutability flag on
        // PendingIntents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(myContext, 0, intent,flags);
        AlarmManager mgr = (AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires half a second later, after the System.exit below, and starts the new
        // task.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
        activity.finish();
        System.exit(2);
    }
}

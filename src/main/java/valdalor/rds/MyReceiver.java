package valdalor.rds;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG ="BOOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.i(TAG, "BroadcastReceived: " + (intent == null ? "<null>" : intent.getAction()));
        // Only a package update keeps the operator's exit mark. That lets decide() skip the
        // relaunch while exited.
        boolean justUpdated=Intent.ACTION_MY_PACKAGE_REPLACED.equals((intent==null)?null:intent.getAction());
        if(justUpdated){
            try{ Distribution.onPackageReplaced(context); }catch(Throwable update){}
        } else {
            //A normal startup leaves the exited state and lets the player launch below.
            OperatorExit.clear(context,"boot");
        }
        // Autostart is on when the setting was never written.
        boolean enabled=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autostart_on_boot",true);
        String decision=OperatorExit.decide((intent==null)?"<null>":intent.getAction(),OperatorExit.isSet(context),enabled);
        if("skip_exited".equals(decision)){
            AppLogger.i(TAG,"updated while exited by the operator - not relaunching");
            return;
        }
        if("skip_no_autostart".equals(decision)){
            AppLogger.i(TAG,"autostart disabled by admin — skipping launch");
            return;
        }
        if(justUpdated)AppLogger.i(TAG,"app updated to " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ") - relaunching");
        // With the player already alive in this boot, only the service start below is made.
        boolean bringUi=PlayerStart.bootShouldBringUi(PlayerStart.alive());
        if(!bringUi){AppLogger.i(TAG,"player already running in this boot - not bringing MainActivity forward; only making sure the service runs");}
        //Boot auto-launch is a background activity start, which Android 10+ may block;
        //the AutoStartUp service is started below either way. Say why the launch may not show.
        if(bringUi){
            try{
                Intent main=new Intent(context,MainActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(main);
                AppLogger.i(TAG,"MainActivity launch requested");
                // TV and other devices are checked differently for whether the background launch
                // can show.
                if(TvSupport.isTv(context)&&!OnboardingPrompts.tvCanAutostart(context)){
                    AppLogger.w(TAG,"TV on Android 10+ without \"display over other apps\": Android blocks this launch; the service still runs. Grant it in Settings > Apps > Special app access > Display over other apps.");
                }else if(!TvSupport.isTv(context)&&!canStartFromBackground(context)){
                    AppLogger.w(TAG,"Android 10+ and this app is neither the Home app nor allowed to display over other apps: Android blocks this launch; the service still runs. Set it as the Home app, or allow \"display over other apps\" (admin Settings: \"Tap to allow it\"), to have the player come back.");
                }
            }catch(Throwable t){AppLogger.w(TAG,"MainActivity launch denied: " + t);}
        }
        // The service start is attempted even when the UI launch was skipped, blocked or failed.
        try{
            Intent i=new Intent(context, AutoStartUp.class);
            ContextCompat.startForegroundService(context, i);
            AppLogger.i(TAG,"AutoStartUp service start requested");
        }catch(Throwable t){AppLogger.e(TAG,"AutoStartUp service start failed: " + t);}
    }

    //Can THIS component bring MainActivity forward from the background right now? On Android 10+ only
    //the Home app, apps allowed to display over other apps, or the device owner may do so.
    public static boolean canStartFromBackground(Context c){
        //Before Android 10 there is no background-activity-start restriction.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q)return true;
        // Any failure in these checks counts as not allowed.
        try{
            if(OnboardingPrompts.isDefaultHomeApp(c))return true;
            if(Settings.canDrawOverlays(c))return true;
            if(isDeviceOwner(c))return true;
        }catch(Throwable ignored){}
        return false;
    }

    //Is this app the device owner?
    private static boolean isDeviceOwner(Context c){
        try{
            DevicePolicyManager dpm=(DevicePolicyManager)c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A missing DevicePolicyManager counts as not the device owner.
            return dpm!=null&&dpm.isDeviceOwnerApp(c.getPackageName());
        }catch(Throwable t){return false;}
    }
}

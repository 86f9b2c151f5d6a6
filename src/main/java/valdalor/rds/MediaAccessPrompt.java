/*
 * Walks the operator through granting the media read permissions and then "All files access", and
 * runs a continuation callback at the end whatever the outcome. offerOnSave and the hint button
 * both enter through offer, which wraps the callback with once. When the system permission dialog
 * is launched, the callback is parked in the static sPending. onRequestPermissionsResult, which
 * must be fed the activity's permission results, picks it up again, and a grant leads on to the
 * All files access explanation. addHint inserts a hidden button after an anchor view, and
 * refreshHint shows it only while somethingMissing is true.
 */
package valdalor.rds;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.List;

final class MediaAccessPrompt {
    private static final String TAG="PERMISSIONS";
    /**
     * Request code that onRequestPermissionsResult answers to; it returns false for any other code
     * so the caller can handle that result.
     */
    private static final int REQ=4243;
    /**
     * Continuation waiting for the system permission result. onMediaContinue sets it, and it is
     * cleared when the result arrives or when no request was made. Only one can wait at a time, so
     * a second request replaces the first.
     */
    private static Runnable sPending;

    //Wraps the callback so it runs at most once; a failure in it is only logged.
    private static Runnable once(Runnable a){
        // The same wrapped instance is passed through every later step, so the flag is shared by
        // the explanation dialog, the permission result and the All files access dialog.
        return new Runnable(){private boolean ran; @Override public void run(){if(ran)return;ran=true;try{a.run();}catch(Throwable t){AppLogger.e(TAG,"after media prompt: " + t);}}};
    }

    //true while the media permissions or "All files access" are still missing.
    public static boolean somethingMissing(Activity a) {
        // Below Android 6 nothing is requested at runtime, so nothing counts as missing and the
        // hint stays hidden.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)return false;
        return !PermissionHelper.missingMedia(a).isEmpty() || PermissionHelper.allFilesAccessMissing(a);
    }

    //Offer the grant only if the app reads the media library AND something is still missing.
    public static void offerOnSave(Activity a, Runnable onAfter) {
        // onAfter runs directly when nothing is offered, so callers can always continue from it.
        if(PermissionHelper.mediaInUse(a) && somethingMissing(a))offer(a,onAfter);
        else onAfter.run();
    }

    //Offer the read permissions; with none missing, go on to "All files access".
    public static void offer(final Activity a,Runnable after){
        final Runnable onAfter=once(after);
        final List<String>missing=PermissionHelper.missingMedia(a);
        //Below Android 6 there are no runtime permissions.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){onAfter.run();return;}
        // With every read permission held, only the All files access step can remain.
        if(missing.isEmpty()){offerAllFilesAccess(a,onAfter);return;}
        // If the dialog cannot be shown, the flow continues rather than stalling.
        try{
            // Continue, Later and cancel each end in onAfter; Continue may first go through the
            // system request.
            TvFocus.watch(new AlertDialog.Builder(a)
                    .setTitle(R.string.media_access_title)
                    .setMessage(R.string.media_access_body)
                    .setPositiveButton(R.string.media_access_continue,(d,w)->onMediaContinue(a,onAfter,d,w))
                    .setNegativeButton(R.string.home_prompt_later,(d,w)->onMediaLater(onAfter,d,w))
                    .setOnCancelListener(d->onMediaExplanationDismissed(onAfter,d))
                    .show());
            AppLogger.i(TAG,"media explanation shown, missing "+missing);
        }catch(Throwable t){AppLogger.e(TAG,"media explanation failed: "+t.getMessage());onAfter.run();}
    }

    //Explain "All files access" before opening its settings screen.
    private static void offerAllFilesAccess(final Activity a, final Runnable onAfter){
        // No explanation is needed when access is already held.
        if(!PermissionHelper.allFilesAccessMissing(a)){onAfter.run();return;}
        final Intent intent=LocalMediaScanner.buildAllFilesAccessIntent(a);
        // When no intent can be built there is no screen to open, so the step is skipped.
        if(intent==null){onAfter.run();return;}
        try{
            // The positive button hands over to openAllFilesAccess; Later and cancel continue at
            // once.
            TvFocus.watch(new AlertDialog.Builder(a)
                    .setTitle(R.string.media_access_title)
                    .setMessage(R.string.kiosk_offline_grant_access)
                    .setPositiveButton(R.string.tv_autostart_open,(d,w)->openAllFilesAccess(onAfter,a,intent,d,w))
                    .setNegativeButton(R.string.home_prompt_later,(d,w)->onAfter.run())
                    .setOnCancelListener(d->onAfter.run())
                    .show());
        } catch(Throwable t){
            AppLogger.e(TAG,"All Files Access explanation failed: "+t.getMessage());
            onAfter.run();
        }
    }

    /**
     * Takes sPending and clears it first, so a later result cannot run the same continuation
     * again.
     */
    public static boolean onRequestPermissionsResult(Activity a,int req,String[] perms,int[] grants){
        if(req!=REQ)return false;
        Runnable after=sPending; sPending=null;
        // Granted only if at least one result came back and every entry is PERMISSION_GRANTED; for
        // example, {GRANTED, DENIED} gives false, and so does an empty array.
        boolean granted=grants!=null&&grants.length>0;
        if(grants!=null)for(int g:grants)if(g!=PackageManager.PERMISSION_GRANTED)granted=false;
        AppLogger.i(TAG,"media permissions "+(granted?"granted":"not granted")+" by the operator");
        // A failing toast is swallowed so the continuation still runs.
        if(!granted){try{Toast.makeText(a,R.string.media_access_denied,Toast.LENGTH_LONG).show();}catch(Throwable ignored){}}
        // A no-op stands in when nothing was pending, so the step below needs no null check.
        Runnable next=(after!=null)?after:new Runnable(){@Override public void run(){}};
        //Once granted, still offer the "All files access" step before continuing.
        if(granted)offerAllFilesAccess(a,next);else next.run();
        return true;
    }

    /**
     * Held weakly so the static field does not keep the hint's activity alive; openAllFilesAccess
     * reads it to refresh the hint.
     */
    private static WeakReference<View> sHint;

    /**
     * Returns null when the anchor has no ViewGroup parent or the insertion fails. The button
     * starts GONE until refreshHint decides whether to show it.
     */
    public static MaterialButton addHint(Activity a,View anchorView){
        if(anchorView==null || !(anchorView.getParent() instanceof ViewGroup))return null;
        try{
            ViewGroup parent=(ViewGroup)anchorView.getParent();
            MaterialButton b=new MaterialButton(a);
            b.setAllCaps(false); //keep the hint text as written
            b.setText(R.string.media_access_hint); b.setTextSize(12f); b.setVisibility(View.GONE);
            b.setOnClickListener(v->onHintClicked(a,b,v));
            // Inserted right after the anchor among the parent's children, at full width.
            parent.addView(b,parent.indexOfChild(anchorView)+1,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only the most recent hint is remembered.
            sHint=new WeakReference<View>(b);
            return b;
        }catch(Throwable t){AppLogger.e(TAG,"media hint failed: " + t);return null;}
    }

    // Static forwarders to the dialog and hint lambdas, used by the listener classes.
    static void onMediaContinue(Activity a,Runnable onAfter,android.content.DialogInterface d,int w){
        // Parked before the request so the result handler can find it.
        sPending=onAfter;
        //No system request was made: continue with "All files access" instead.
        if(!PermissionHelper.requestMedia(a)){sPending=null;offerAllFilesAccess(a,onAfter);}
    }
    static void openAllFilesAccess(Runnable onAfter,Activity a,Intent intent,android.content.DialogInterface d,int w){
        // The flow continues before the settings screen opens, so onAfter does not wait for what
        // the operator does there.
        onAfter.run();
        try{
            a.startActivity(intent);
            AppLogger.i(TAG,"All Files Access screen opened by the operator");
        } catch(ActivityNotFoundException anf){
            //This device has no such screen: remember it and refresh a visible hint.
            PermissionHelper.markNoAllFilesScreen(a);
            AppLogger.w(TAG,"no All Files Access screen on this device: "+anf.getMessage());
            // Only a hint that is currently shown is refreshed.
            View hint=(sHint!=null)?sHint.get():null;
            if(hint!=null && hint.getVisibility()==View.VISIBLE)refreshHint(a,hint,true);
        } catch(Throwable t){AppLogger.e(TAG,"could not open All Files Access: " + t);}
    }
    static void onMediaLater(Runnable onAfter,android.content.DialogInterface d,int w){AppLogger.i(TAG,"operator chose Later on the media explanation");onAfter.run();}
    static void onMediaExplanationDismissed(Runnable onAfter,android.content.DialogInterface d){AppLogger.i(TAG,"media explanation dismissed");onAfter.run();}
    static void skipAllFilesAccess(Runnable onAfter,android.content.DialogInterface d,int w){onAfter.run();}
    static void cancelAllFilesAccess(Runnable onAfter,android.content.DialogInterface d){onAfter.run();}
    /**
     * A click runs the whole offer flow and checks the hint's visibility again at the end.
     */
    static void onHintClicked(Activity a,MaterialButton btn,View v){offer(a,()->refreshHintNow(a,btn));}
    static void refreshHintNow(Activity a,MaterialButton btn){refreshHint(a,btn,true);}
    static void doNothing(){}

    //Shows the hint only while enabled and something is still missing.
    public static void refreshHint(Activity a,View b,boolean enabled){
        if(b==null)return;
        int visibility;
        if(enabled){
            // Any failure during the check hides the hint.
            try{ visibility=somethingMissing(a)?View.VISIBLE:View.GONE; }catch(Throwable ignored){ visibility=View.GONE; }
        }else visibility=View.GONE;
        b.setVisibility(visibility);
    }

    private MediaAccessPrompt() {
    }
}

/*
 * Plays a list of JSON items in a loop on one video view: a video plays until its completion or
 * error listener fires, an image is set as the view's background for a timed interval, and a
 * plantilla item is handed to PlantillaPlayer, whose shown or unavailable callback decides the
 * next step. Control runs next() to play(), then back into next() or skip() from those listeners,
 * from the shared `advance` timer or from the stall watchdog. The list is reread at each wrap:
 * online from the ready entries of the current playlist, falling back to playlist.txt, and offline
 * from a background scan of local and USB media that mount broadcasts repeat. Playback runs only
 * between onResume and onPause. A passcode card with its own digit keypad hands the typed code to
 * KioskBrowserActivity.submitPasscode.
 */
package valdalor.rds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media player: plays the playlist (or, in offline kiosk mode, the local and USB media)
 * in a loop, and opens the settings behind the passcode card.
 */
public class PlayerActivity extends Activity {

    private static final String TAG = "PLAYER";

    /** How long an empty or wholly unplayable list waits before it is read again. */
    static final long EMPTY_RETRY_MS = 10_000L;

    // Static forwarders to private members, used by PlayerActionRunnable.
    public static void checkLicenseFor(PlayerActivity a) { LicenseGuard.checkAndAlert(a); }
    /**
     * Goes through runOnUiThread, so it may be called from any thread; rescanOffline then reads
     * the prefs on the main thread and starts its own worker.
     */
    public static void rescanAfterUsbVerified(PlayerActivity a) { a.runOnUiThread(a::rescanOffline); }
    /**
     * Calls onMountChanged directly, with no thread hop, so it has to be called on the main
     * thread, where that method shows Toasts.
     */
    public static void runMountCallbackOnUi(PlayerActivity a) { a.onMountChanged(); }

    /**
     * Bound to the main looper, so `advance`, `stallTick` and the posted PlayerActionRunnables all
     * run on the UI thread; onDestroy cancels every one of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable, so removeCallbacks(advance) can cancel whichever timed advance or retry
     * is pending before a new one is posted; a new lambda on each post could not be removed.
     */
    private final Runnable advance = this::next;

    /**
     * Set once in onCreate: it picks the layout, and through id() every view id, for the life of
     * this instance.
     */
    private boolean stretch;
    /**
     * Fixed for this instance; onNewIntent recreates the activity when a launch asks for the other
     * mode.
     */
    private boolean offline;
    /**
     * The token from PlayLog.newOwner, passed to every PlayLog call made here.
     */
    private int owner;

    private FitVideoView videoView;
    private View exitButton;
    private View card;
    private EditText etPassword;
    private PlantillaPlayer plantilla;

    private List<JSONObject> items = new ArrayList<>();
    /**
     * -1 means no item is current: onResume then calls next() instead of replaying, and
     * onOfflineScan starts playback itself.
     */
    private int index = -1;
    /** Items skipped in a row; a whole list of them waits before the next pass. */
    private int skipped;
    /**
     * next() returns at once while this is false, so completion listeners, timers and scan results
     * that arrive after onPause start nothing.
     */
    private boolean resumed;

    /** The plantilla item asked for, until it is shown or reported unavailable. */
    private PlantillaItems.Item pendingPlantilla;

    // Stall watchdog state, see PlayerStall.
    private int stallKind = PlayerStall.KIND_NONE;
    /**
     * deadlineMs is the uptime by which a timed item should have advanced and plannedMs its
     * planned length; videoRunStart stays 0 while the video position keeps moving.
     */
    private long deadlineMs, plannedMs, videoRunStart;
    /**
     * -1 makes the first watchdog tick after a video starts count as movement, whatever position
     * it reads.
     */
    private int lastPosition = -1;

    /** Offline media found by the last scan; null while the first scan runs. */
    private List<String> offlineFiles;
    /**
     * Non-null only in offline mode, so onDestroy also uses it to tell whether the USB verifier
     * callback has to be cleared.
     */
    private BroadcastReceiver mountReceiver;
    /**
     * The last mount broadcast's action; onMountChanged ignores null, and onOfflineScan clears it
     * after its toast.
     */
    private String mountAction;

    /**
     * Re-posts itself every TICK_MS; onResume starts it and onPause removes it, so stalls are
     * checked only while the screen is in front.
     */
    private final Runnable stallTick = new Runnable() {
        @Override public void run() {
            checkStall();
            handler.postDelayed(this, PlayerStall.TICK_MS);
        }
    };

    /**
     * Guards callbacks that arrive after finish or destroy: scan results, plantilla callbacks and
     * mount handling.
     */
    private boolean gone() { return isFinishing() || isDestroyed(); }

    private SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(this); }

    /** The view id of the current layout: the stretch layout's ids carry a suffix. */
    private int id(int contain, int stretched) { return stretch ? stretched : contain; }

    @Override
    public void attachBaseContext(Context base) {
        // Every string and resource this activity loads comes through the context wrapped by
        // PanelLang.
        super.attachBaseContext(PanelLang.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PlayerStart.created();
        // Before super.onCreate, as OrientationHelper.apply requires, so the first frame already
        // has the chosen orientation.
        OrientationHelper.apply(this);
        super.onCreate(savedInstanceState);
        SharedPreferences p = prefs();
        // stretch fills the screen; contain (and the legacy native) keep the video's ratio.
        stretch = DisplayDefaults.FIT_STRETCH.equals(DisplayDefaults.videoFit(p));
        // The two layouts use different view ids, which is why each lookup goes through id().
        setContentView(stretch ? R.layout.relative_layout_video : R.layout.player_content);
        // A PlayerActionRunnable of kind 0 runs two seconds after creation; if the screen is
        // destroyed first, onDestroy removes it from the handler.
        handler.postDelayed(new PlayerActionRunnable(this, 0), 2000);
        owner = PlayLog.newOwner();
        offline = isOffline(getIntent());

        videoView = findViewById(id(R.id.videoView, R.id.videoViewRelative));
        // Images are drawn as the video view's background, over the whole room.
        videoView.setLetterbox(true);
        videoView.setOnCompletionListener(mp -> {
            PlayLog.markEnd(owner, "complete");
            next();
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; otherwise next() and skip() would both advance the loop.
        videoView.setOnErrorListener((mp, what, extra) -> {
            PlayLog.markEnd(owner, "error");
            skip(currentName(), true);
            return true;
        });
        // The code treats a null result as no plantilla support: showPlantilla then skips those
        // items as not available.
        plantilla = PlantillaPlayer.attach(this, videoView, new PlantillaPlayer.Listener() {
            @Override public void onPlantillaShown(String token, boolean fromCopy) { plantillaShown(token); }
            @Override public void onPlantillaUnavailable(String token, String reason) { plantillaUnavailable(token, reason); }
        });

        // Needs the content view set above, since it looks up the card and keypad views.
        setupCard();
        applyStartVolume(p);
        showDiskFull(getIntent());
        ImmersiveCling.setPlayer(this::setImmersive);
        setImmersive();

        // offlineFiles stays null until the first scan returns, so until then readList yields an
        // empty list and next() waits EMPTY_RETRY_MS, unless onOfflineScan starts playback sooner.
        if (offline) {
            UsbFileVerifier.shared().setOnNewlyVerified(new PlayerActionRunnable(this, 1));
            registerMountReceiver();
            rescanOffline();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept so that later getIntent calls see this launch's extras, such as the disk-full
        // sizes.
        setIntent(intent);
        // A launch for the other mode re-creates the player in that mode.
        if (isOffline(intent) != offline) {
            recreate();
            return;
        }
        showDiskFull(intent);
    }

    private boolean isOffline(Intent intent) {
        // Either the launch extra or the stored `kiosk_mode` pref is enough to select offline
        // mode.
        return intent.getBooleanExtra("offline_kiosk", false)
            || "offline".equals(prefs().getString("kiosk_mode", ""));
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.setActivity("PlayerActivity");
        AppState.setMode(offline ? "offline" : "playlist");
        LockTaskHelper.startIfEnabled(this);
        ScreenshotCapture.setActive(this);
        ScreenshotConsent.onPlayerResumed(this);
        IdleDim.onSurfaceResumed(this, "player");
        SyncBadge.attach(this);
        // Set before the play()/next() below, which return at once while it is false.
        resumed = true;
        handler.postDelayed(stallTick, PlayerStall.TICK_MS);
        // Playback runs only while resumed: the item that was paused starts again.
        if (index >= 0 && index < items.size()) play();
        else next();
    }

    @Override
    public void onPause() {
        // Cleared first, so any next() reached from here on returns without starting anything.
        resumed = false;
        stopItem();
        PlayLog.stopped(this, owner);
        handler.removeCallbacks(stallTick);
        SyncBadge.detach(this);
        ScreenshotCapture.clearActive(this);
        IdleDim.onSurfacePaused(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        PlayerStart.destroyed();
        ImmersiveCling.setPlayer(null);
        // Drops `advance`, `stallTick`, retries and any PlayerActionRunnable still queued, so none
        // of them runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (mountReceiver != null) {
            UsbFileVerifier.shared().setOnNewlyVerified(null);
            unregisterReceiver(mountReceiver);
            mountReceiver = null;
        }
        if (plantilla != null) plantilla.destroy();
        super.onDestroy();
    }

    // ---- The playback loop ---------------------

    /** Moves to the next item; the list is read again each time the loop wraps. */
    private void next() {
        // Cancels a pending timed advance first, so that a completion and a timer arriving close
        // together do not step the loop twice.
        handler.removeCallbacks(advance);
        if (gone() || !resumed) return;
        stallKind = PlayerStall.KIND_NONE;
        // A stored value of 1 ends playback and closes the player instead of moving on.
        if (prefs().getInt("pref_stop_player", 0) == 1) {
            AppLogger.i(TAG, "stop_player set: playback stopped");
            stopItem();
            PlayLog.stopped(this, owner);
            finish();
            return;
        }
        int n = PlayerStart.nextIndex(index, items.size(), isDestroyed());
        // A result of 0 rereads the list, so the item at position 0 of the new list plays next;
        // the old index is not compared with it.
        if (n == 0) items = readList();
        // An empty list clears the index and tries again after EMPTY_RETRY_MS, for example while
        // the first offline scan is still running.
        if (items.isEmpty()) {
            index = -1;
            stopItem();
            handler.postDelayed(advance, EMPTY_RETRY_MS);
            return;
        }
        index = n;
        play();
    }

    /** Skips an item that cannot play; a whole list of them waits before the next pass. */
    private void skip(String name, boolean unsupported) {
        AppLogger.w(TAG, "skipping " + name + (unsupported ? ": cannot be played" : ": not available"));
        if (unsupported) {
            Toast.makeText(this, getString(R.string.media_unsupported_skip, name), Toast.LENGTH_SHORT).show();
        }
        stallKind = PlayerStall.KIND_NONE;
        // Counts failures in a row, since started() resets the count on any success. With 3 items
        // that all fail, the first two skips advance at once; the third reaches 3 >= 3, resets the
        // count and waits 10 s before the next pass.
        boolean wholeList = ++skipped >= items.size();
        if (wholeList) skipped = 0;
        handler.removeCallbacks(advance);
        handler.postDelayed(advance, wholeList ? EMPTY_RETRY_MS : 0L);
    }

    private void play() {
        handler.removeCallbacks(advance);
        JSONObject item = items.get(index);
        if (PlantillaItems.kindOf(item) == PlantillaItems.KIND_PLANTILLA) {
            showPlantilla(PlantillaItems.parse(item));
            return;
        }
        if (plantilla != null) plantilla.hide();
        pendingPlantilla = null;
        String fitxer = item.optString("fitxer", "");
        // Offline entries hold the absolute paths found by the scan; playlist entries are names
        // relative to `folder_settings`.
        File f = offline ? new File(fitxer) : new File(prefs().getString("folder_settings", ""), fitxer);
        String path = f.getAbsolutePath();
        // A missing file is always skipped; in offline mode a file is also skipped when
        // UsbFileVerifier does not allow it.
        if (!f.isFile() || offline && !UsbFileVerifier.shared().playAllowed(path)) {
            skip(f.getName(), false);
            return;
        }
        if (MediaTypes.isVideo(path)) {
            // Clears any image left as the background by the previous item, so the video is not
            // drawn over it.
            videoView.setBackground(null);
            videoView.setVideoPath(path);
            videoView.start();
            started(item, "video", path, 0L, false);
            // A video has no timer: its end comes from the completion listener, and the watchdog
            // only checks that its position keeps moving.
            stallKind = PlayerStall.KIND_VIDEO;
            videoRunStart = 0L;
            lastPosition = -1;
            return;
        }
        // A file that is neither video nor a decodable image is skipped as unsupported, with a
        // toast.
        Drawable image = MediaTypes.isImage(path) ? imageDrawable(path) : null;
        if (image == null) {
            skip(f.getName(), true);
            return;
        }
        videoView.stopPlayback();
        videoView.setBackground(image);
        // For example, temps 8 gives an 8000 ms slot.
        long ms = imageSeconds(item) * 1000L;
        started(item, "imatge", path, ms, true);
        timed(ms);
    }

    /** Records the start of an item in the play log and the agent state. */
    private void started(JSONObject item, String kind, String file, long planned, boolean timed) {
        // A success ends the run of consecutive skips.
        skipped = 0;
        PlayLog.started(this, owner, kind, item.optLong("id", 0L), file, planned, timed);
        AppState.setItem(file, index, items.size());
        // Every started item, timed or not, triggers the look-ahead load of a following plantilla.
        prepareNextPlantilla();
    }

    /** An item shown for a planned time: the loop advances when it is up. */
    private void timed(long ms) {
        handler.postDelayed(advance, ms);
        stallKind = PlayerStall.KIND_TIMED;
        plannedMs = ms;
        // Uptime clock, the same one checkStall compares against.
        deadlineMs = SystemClock.uptimeMillis() + ms;
    }

    /** The item's own `temps`, else the `time_image` setting, in seconds. */
    private int imageSeconds(JSONObject item) {
        // A positive `temps` wins. Otherwise the pref is trimmed and parsed with a floor of 1: "
        // 15 " gives 15 and "0" gives 1, while a value that does not parse gives TEMPS_DEFAULT.
        int secs = item.optInt("temps", 0);
        if (secs > 0) return secs;
        try {
            return Math.max(1, Integer.parseInt(prefs().getString("time_image",
                getString(R.string.pref_default_image_time)).trim()));
        } catch (NumberFormatException e) {
            return PlantillaItems.TEMPS_DEFAULT;
        }
    }

    /** The image fitted to the screen as DisplayDefaults.imageFit says, or null when unreadable. */
    private Drawable imageDrawable(String path) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        String fit = DisplayDefaults.imageFit(prefs());
        if (DisplayDefaults.FIT_COVER.equals(fit)) return MediaFit.cover(path, w, h);
        // Any fit other than cover or stretch is drawn letterboxed.
        if (!DisplayDefaults.FIT_STRETCH.equals(fit)) return MediaFit.letterbox(path, w, h);
        // Stretch: the bitmap, sampled down to the screen, drawn over the whole view.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the dimensions, without decoding pixels; non-positive sizes mean an
        // unreadable file, which play() then skips as unsupported.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The sample size comes from the image and screen sizes, so a large photo is not decoded
        // at full resolution.
        opts.inSampleSize = MediaFit.sampleSize(bounds.outWidth, bounds.outHeight, w, h);
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        return bmp == null ? null : new BitmapDrawable(getResources(), bmp);
    }

    private void stopItem() {
        handler.removeCallbacks(advance);
        stallKind = PlayerStall.KIND_NONE;
        pendingPlantilla = null;
        if (plantilla != null) plantilla.hide();
        if (videoView != null) videoView.stopPlayback();
    }

    private String currentName() {
        return index >= 0 && index < items.size()
            ? new File(items.get(index).optString("fitxer", "")).getName() : "";
    }

    /** Force-advances an item that PlayerStall finds jammed. */
    private void checkStall() {
        // The uptime clock, the same one timed() uses for deadlineMs.
        long now = SystemClock.uptimeMillis();
        if (stallKind == PlayerStall.KIND_VIDEO) {
            int pos = videoView.getCurrentPosition();
            // Any change in position resets the not-moving run to 0; an unchanged position lets
            // PlayerStall extend the run from videoRunStart.
            videoRunStart = pos != lastPosition ? 0L
                : PlayerStall.notMovingSince(videoRunStart, now, false, false, false);
            lastPosition = pos;
        }
        // The !resumed flag is passed as well, so PlayerStall itself weighs a paused screen.
        if (PlayerStall.stalled(stallKind, now, deadlineMs, plannedMs, videoRunStart, !resumed)) {
            AppLogger.w(TAG, "item " + currentName() + " stalled, moving on");
            // The play log records this item as ending with "stall" before the loop moves on.
            PlayLog.markEnd(owner, "stall");
            next();
        }
    }

    // ---- Plantilla items -----------------------

    private void showPlantilla(PlantillaItems.Item item) {
        if (plantilla == null) {
            skip(item.label(), false);
            return;
        }
        videoView.stopPlayback();
        // Stored before show(), so a callback arriving even from inside show() finds the item it
        // has to match.
        pendingPlantilla = item;
        plantilla.show(item);
    }

    private void plantillaShown(String token) {
        PlantillaItems.Item item = pendingPlantilla;
        // Callbacks for any token other than the awaited item's, or arriving after the item was
        // cleared by stopItem or the player closed, are ignored.
        if (item == null || !item.token().equals(token) || gone()) return;
        pendingPlantilla = null;
        long ms = item.temps * 1000L;
        skipped = 0;
        PlayLog.started(this, owner, "plantilla", item.idNum, item.playFile(), ms, true);
        AppState.setItem(item.playFile(), index, items.size());
        prepareNextPlantilla();
        // The page counts as started only once it is shown, so its timer runs from then on, not
        // from the request.
        timed(ms);
    }

    private void plantillaUnavailable(String token, String reason) {
        PlantillaItems.Item item = pendingPlantilla;
        if (item == null || !item.token().equals(token) || gone()) return;
        pendingPlantilla = null;
        AppLogger.w(TAG, item.label() + " unavailable: " + reason);
        // An unavailable page counts as a failure in the consecutive-skip run.
        skip(item.label(), false);
    }

    /** Starts loading the next item when it is a plantilla, so the switch lands on a loaded page. */
    private void prepareNextPlantilla() {
        if (plantilla == null || items.isEmpty()) return;
        // Wraps around with a modulo: the last item looks at item 0, and a one-item list prepares
        // itself.
        JSONObject nextItem = items.get((index + 1) % items.size());
        if (PlantillaItems.kindOf(nextItem) == PlantillaItems.KIND_PLANTILLA) {
            plantilla.prepare(PlantillaItems.parse(nextItem));
        }
    }

    // ---- The list ------------------------------

    private List<JSONObject> readList() {
        List<JSONObject> out = new ArrayList<>();
        if (offline) {
            // Each scanned path becomes a {"fitxer": path} entry, so the offline and playlist
            // items pass through play() alike.
            if (offlineFiles != null) {
                for (String path : offlineFiles) out.add(new JSONObject(Collections.singletonMap("fitxer", path)));
            }
            return out;
        }
        // The ready part of the current list, else the last list whose files were all on disk.
        final File folder = new File(prefs().getString("folder_settings", ""));
        // Keeps entries whose file is in the media folder, using each entry's name and crc.
        JSONArray list = PlaylistCurrent.readyEntries(PlaylistCurrent.load(getFilesDir()),
            (fitxer, crc) -> PlaylistCurrent.onDisk(folder, fitxer, crc));
        // Falls back to playlist.txt only when no ready entry is left.
        if (list.length() == 0) list = readPlaylistTxt();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // Non-object entries are dropped silently.
            if (o != null) out.add(o);
        }
        return out;
    }

    /** playlist.txt holds one serialized String, {"fitxers":[...]}. */
    private JSONArray readPlaylistTxt() {
        File f = new File(getFilesDir(), "playlist.txt");
        if (!f.isFile()) return new JSONArray();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            JSONArray list = new JSONObject((String) in.readObject()).optJSONArray("fitxers");
            return list != null ? list : new JSONArray();
        } catch (Exception e) {
            AppLogger.w(TAG, "playlist.txt not readable: " + e);
            return new JSONArray();
        }
    }

    // ---- Offline mode --------------------------

    /** Scans the local and USB media off the main thread; the loop picks the result up. */
    private void rescanOffline() {
        if (gone()) return;
        final Context app = getApplicationContext();
        // Prefs are read here on the main thread; the worker only receives the plain strings.
        final String folder = prefs().getString("folder_settings", "");
        final String pinned = prefs().getString("offline_source", "");
        new Thread(() -> {
            List<String> found = LocalMediaScanner.scan(app, folder, pinned);
            // The result is posted back to the main thread, and onOfflineScan checks gone() again,
            // because the scan can outlive the activity.
            runOnUiThread(() -> onOfflineScan(found));
        }, "OfflineScan").start();
    }

    private void onOfflineScan(List<String> found) {
        if (gone()) return;
        offlineFiles = found;
        if (found.isEmpty()) {
            Toast.makeText(this, R.string.kiosk_offline_no_media, Toast.LENGTH_LONG).show();
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(mountAction) && LocalMediaScanner.lastUsbFileCount() > 0) {
            Toast.makeText(this, getString(R.string.kiosk_offline_usb_added,
                LocalMediaScanner.lastUsbFileCount()), Toast.LENGTH_LONG).show();
        }
        // Cleared so that a later rescan, for example after a USB file is verified, does not
        // repeat the mount toast.
        mountAction = null;
        // Nothing playing yet: start now instead of at the next retry.
        if (index < 0 && resumed) next();
    }

    private void registerMountReceiver() {
        IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction(Intent.ACTION_MEDIA_REMOVED);
        f.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount broadcasts carry file: data, so without this scheme the filter would match
        // none of them.
        f.addDataScheme("file");
        mountReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // The action is stored and handled later through the main handler.
                mountAction = intent.getAction();
                handler.post(new PlayerActionRunnable(PlayerActivity.this, 2));
            }
        };
        ContextCompat.registerReceiver(this, mountReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** A USB volume came or went: say so, scan again and sync the stick to the local folder. */
    private void onMountChanged() {
        if (gone() || mountAction == null) return;
        // Unmounted, removed and eject broadcasts are all reported as a removal.
        boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(mountAction);
        AppLogger.i(TAG, "USB " + (mounted ? "mounted" : "removed") + ": rescanning");
        Toast.makeText(this, mounted ? R.string.kiosk_offline_usb_mounted
            : R.string.kiosk_offline_usb_removed, Toast.LENGTH_SHORT).show();
        rescanOffline();
        // Syncing the stick to the local folder is attempted only on a mount.
        if (mounted) UsbToLocalSync.syncIfEnabled(this);
    }

    /** Disk full (from PlaylistResponseListener): the space a file needs against the free space. */
    private void showDiskFull(Intent intent) {
        long need = intent.getLongExtra("bytesFile", -1L);
        long free = intent.getLongExtra("bytesAvailable", -1L);
        // Both extras are needed; -1, the default for a missing extra, turns the warning off.
        if (need < 0 || free < 0) return;
        AppLogger.w(TAG, "disk full: a file needs " + need + " bytes, " + free + " free");
        Toast.makeText(this, Formatter.formatFileSize(this, need) + " > "
            + Formatter.formatFileSize(this, free), Toast.LENGTH_LONG).show();
    }

    private void applyStartVolume(SharedPreferences p) {
        int level = PlayerVolume.atPlayerStart(p.contains(PlayerVolume.PREF), p.getInt(PlayerVolume.PREF, 0));
        // PlayerVolume.atPlayerStart can ask to leave the current stream volume untouched.
        if (level == PlayerVolume.LEAVE_ALONE) return;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        } catch (SecurityException e) {
            // A denied volume change is logged, not thrown.
            AppLogger.w(TAG, "volume not restored: " + e.getMessage());
        }
    }

    // ---- The passcode card ---------------------

    private void setupCard() {
        exitButton = findViewById(id(R.id.exit_video, R.id.exit_videoRelative));
        etPassword = findViewById(id(R.id.passwordvideo, R.id.passwordvideoRelative));
        LinearLayout keypad = findViewById(id(R.id.teclat_numeric, R.id.teclat_numericR));
        // The card is the keypad's parent view, shown and hidden as one piece.
        card = (View) keypad.getParent();
        // Input comes only from the on-screen keypad.
        etPassword.setShowSoftInputOnFocus(false);
        // Each array's position is the digit its button types, so the order has to stay 0 to 9.
        int[] digits = stretch
            ? new int[]{R.id.boto0R, R.id.boto1R, R.id.boto2R, R.id.boto3R, R.id.boto4R,
                R.id.boto5R, R.id.boto6R, R.id.boto7R, R.id.boto8R, R.id.boto9R}
            : new int[]{R.id.boto0, R.id.boto1, R.id.boto2, R.id.boto3, R.id.boto4,
                R.id.boto5, R.id.boto6, R.id.boto7, R.id.boto8, R.id.boto9};
        for (int d = 0; d < digits.length; d++) {
            final String digit = String.valueOf(d);
            findViewById(digits[d]).setOnClickListener(v -> etPassword.append(digit));
        }
        findViewById(id(R.id.botoClear, R.id.botoClearR)).setOnClickListener(v -> etPassword.setText(""));
        findViewById(id(R.id.botoDelete, R.id.botoDeleteR)).setOnClickListener(v -> {
            CharSequence t = etPassword.getText();
            // Removes the last character, if there is one.
            if (t.length() > 0) etPassword.setText(t.subSequence(0, t.length() - 1));
        });
        findViewById(id(R.id.submitbutton2, R.id.submitbutton2Relative)).setOnClickListener(v -> checkPasscode());
        findViewById(id(R.id.cancelbutton2, R.id.cancelbutton2Relative)).setOnClickListener(v -> hideCard());
        exitButton.setOnClickListener(v -> showCard());

        findViewById(R.id.passcodeVolumeRow).setVisibility(
            prefs().getBoolean("passcode_show_volume", false) ? View.VISIBLE : View.GONE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes are given in dp: a 1920x1080 screen at density 2 passes 960x540.
        PasscodeCardFit.apply(keypad, (int) (dm.widthPixels / dm.density),
            (int) (dm.heightPixels / dm.density), dm.density);
        card.setVisibility(View.GONE);
    }

    private boolean cardShown() { return card.getVisibility() == View.VISIBLE; }

    private void showCard() {
        // Read on every opening, so a changed pref applies without a restart.
        boolean volume = prefs().getBoolean("passcode_show_volume", false);
        findViewById(R.id.passcodeVolumeRow).setVisibility(volume ? View.VISIBLE : View.GONE);
        if (volume) bindVolumeRow();
        etPassword.setText("");
        card.setVisibility(View.VISIBLE);
        exitButton.setVisibility(View.GONE);
        etPassword.requestFocus();
    }

    private void hideCard() {
        etPassword.setText("");
        etPassword.clearFocus();
        card.setVisibility(View.GONE);
        exitButton.setVisibility(View.VISIBLE);
        setImmersive();
    }

    /** The card's volume row: the STREAM_MUSIC level in percent, saved in the `volume` pref. */
    private void bindVolumeRow() {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final SeekBar seek = findViewById(R.id.passcodeSeekVolume);
        final TextView value = findViewById(R.id.passcodeTvVolumeValue);
        final SharedPreferences p = prefs();
        final int max = VolumeControl.maxLevel(am, AudioManager.STREAM_MUSIC);
        // Removed first, so that setMax and setProgress below do not reach the listener left over
        // from the previous opening.
        seek.setOnSeekBarChangeListener(null);
        seek.setMax(max);
        // Without an AudioManager, half of the maximum is passed as the current level.
        seek.setProgress(PlayerVolume.sliderStart(p.contains(PlayerVolume.PREF), p.getInt(PlayerVolume.PREF, 0),
            am != null ? am.getStreamVolume(AudioManager.STREAM_MUSIC) : max / 2, max));
        // For example, with a maximum of 15 a level of 7 shows round(46.67) = 47%.
        value.setText(Math.round(seek.getProgress() * 100f / max) + "%");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int level, boolean fromUser) {
                value.setText(Math.round(level * 100f / max) + "%");
                // Programmatic changes only update the label; user moves set the stream volume and
                // store the level.
                if (!fromUser) return;
                try {
                    if (am != null) am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
                } catch (SecurityException ignored) { }
                p.edit().putInt(PlayerVolume.PREF, level).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
    }

    private void checkPasscode() {
        String typed = etPassword.getText().toString();
        // hideCard empties the field, so the typed text is read first.
        hideCard();
        KioskBrowserActivity.submitPasscode(this, typed);
    }

    // ---- Keys, touches, full screen ------------

    @Override
    public void onBackPressed() {
        // The player is never left by BACK: it closes the card, or opens it on a TV.
        if (cardShown()) hideCard();
        else if (TvSupport.isTv(this)) showCard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is consumed here and never reaches the default handling that would leave the
        // player.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        // MENU only opens the card, and does nothing while it is already open.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!cardShown()) showCard();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch, with the card open or closed, counts as interaction for IdleMonitor.
        IdleMonitor.noteInteraction();
        // Taps are recorded only while the passcode card is closed.
        if (!cardShown()) TapLog.record(this, ev, getWindow().getDecorView(), "player");
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        IdleMonitor.noteInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is entered again whenever the window gets focus back.
        if (hasFocus) setImmersive();
    }

    private void setImmersive() {
        KioskBrowserActivity.setImmersive(getWindow());
    }
}

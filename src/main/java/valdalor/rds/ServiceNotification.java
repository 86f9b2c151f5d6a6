package valdalor.rds;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;

/**
 * The foreground notification of {@link AutoStartUp}: what plays, when it last synced, and a Stop
 * action that asks for the admin passcode ({@link StopActivity}).
 */
final class ServiceNotification {
    private static final String TAG = "NOTIF";
    /** AutoStartUp's FG_NOTIFICATION_ID: refresh() replaces the service's own notification. */
    static final int ID = 1001;
    static final String CHANNEL_ID = "rds_playing";
    static final String PREF_LAST_SYNC_AT = "last_sync_at";
    static final String PREF_LAST_SYNC_PLAYLIST = "last_sync_playlist";

    /** Change key of the last sync; null until the first sync of this process. */
    private static String sLastKey;

    private ServiceNotification() {}

    /** Only phones and tablets on Android 13+ ask for it; a TV shows no notification shade. */
    public static boolean needsRuntimePermission(int sdk, boolean isTv) {
        return sdk >= Build.VERSION_CODES.TIRAMISU && !isTv;
    }

    public static Notification build(Context ctx) {
        ensureChannel(ctx);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int title;
        if (!ManualEntryGate.isPaired(prefs.getString("usuari", ""), prefs.getString("num_serie", ""))) {
            title = R.string.notif_unpaired_title;
        } else if (prefs.getInt("pref_stop_player", 0) == 1) {
            // The server stopped the player.
            title = R.string.notif_paused_title;
        } else {
            title = R.string.notif_playing_title;
        }
        String lastSync = lastSyncTime(ctx, prefs);
        String content = contentLabel(prefs.getString("kiosk_mode", ""),
                prefs.getString(PREF_LAST_SYNC_PLAYLIST, ""), prefs.getString("kiosk_home_url", ""));
        String text = lastSync.isEmpty() ? ctx.getString(R.string.notif_waiting_sync)
                : content.isEmpty() ? ctx.getString(R.string.notif_last_sync, lastSync)
                : ctx.getString(R.string.notif_last_sync_named, lastSync, content);
        Intent stop = new Intent(ctx, StopActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent stopPi = PendingIntent.getActivity(ctx, 0, stop,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sync_black_24dp)
                .setContentTitle(ctx.getString(title))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(0, ctx.getString(R.string.notif_action_stop), stopPi)
                .build();
    }

    /** Fallback when build() fails: no app drawables, no prefs. */
    public static Notification minimal(Context ctx) {
        ensureChannel(ctx);
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /** Re-posts the service's notification with the current state; nothing while it is stopped. */
    public static void refresh(Context ctx) {
        if (!AutoStartUp.isRunning()) return;
        try {
            NotificationManagerCompat.from(ctx).notify(ID, build(ctx));
        } catch (Throwable t) {
            AppLogger.w(TAG, "notification refresh failed: " + t.getMessage());
        }
    }

    /** Local time of the last sync, or "" before the first one. */
    public static String lastSyncTime(Context ctx, SharedPreferences prefs) {
        long at = prefs.getLong(PREF_LAST_SYNC_AT, 0L);
        return at <= 0L ? "" : DateFormat.getTimeFormat(ctx).format(new Date(at));
    }

    /**
     * What the device shows: the home URL in web mode, nothing in offline mode (local media), else
     * the last synced playlist.
     */
    public static String contentLabel(String kioskMode, String lastSyncPlaylist, String kioskHomeUrl) {
        String label;
        if ("web".equals(kioskMode)) label = kioskHomeUrl;
        else if ("offline".equals(kioskMode)) label = "";
        else label = lastSyncPlaylist;
        return label == null ? "" : label.trim();
    }

    /**
     * A playlist reply arrived. The notification is only re-posted when the change key differs
     * from the last one (always on the first sync of the process), so a sync every minute does
     * not rebuild it every minute.
     */
    public static void onSync(Context ctx, String playlistName, String changeKey) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putLong(PREF_LAST_SYNC_AT, System.currentTimeMillis())
                .putString(PREF_LAST_SYNC_PLAYLIST, playlistName == null ? "" : playlistName)
                .apply();
        boolean changed = sLastKey == null || !sLastKey.equals(changeKey);
        sLastKey = changeKey;
        if (changed) refresh(ctx);
        SyncBadge.onSync(changed);
    }

    private static void ensureChannel(Context ctx) {
        // Channels exist from API 26; the compat call does nothing below it. Re-creating an
        // existing channel only updates its name and description.
        NotificationManagerCompat.from(ctx).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(ctx.getString(R.string.notif_channel_playing))
                        .setDescription(ctx.getString(R.string.notif_channel_playing_desc))
                        .setShowBadge(false)
                        .build());
    }
}

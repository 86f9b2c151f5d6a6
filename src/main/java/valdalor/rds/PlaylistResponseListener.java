/*
 * Applies the JSON reply of a playlist poll to the device and then syncs the media files it lists.
 * A nonzero "error" stops everything after logging. Otherwise the handler writes restart, update,
 * stop-player, passcode, crash-report, navigation-bar, kiosk and USB settings into preferences.
 * Unless the stored kiosk mode is "offline", it then checks each media entry against the download
 * folder and starts a DownloadTask for any file that is missing or has a wrong CRC. It writes
 * playlist.txt only once every media file and its ".ok" marker exist. All context, URLs and the
 * folder come from the PlaylistPollTask given to the constructor, and the kiosk preferences must
 * be written before the offline check reads them back.
 */
package valdalor.rds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.android.volley.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

/**
 * Volley success listener for one playlist poll. It keeps no state of its own besides the poll
 * task, so each reply is handled from scratch against what is already on disk and in preferences.
 */
class PlaylistResponseListener implements Response.Listener<JSONObject> {

    /**
     * Source of everything the handler needs: the AutoStartUp service used as Context, urlPref,
     * usrPref, numSeriePref, urlEstatPlaylist and the download folder path carpetaDescarga.
     */
    private final PlaylistPollTask pollTask;

    public PlaylistResponseListener(PlaylistPollTask pollTask) {
        this.pollTask = pollTask;
    }

    /**
     * Works through the reply in a fixed order: error check, settings, kiosk switch, then the file
     * sync. Any JSON or number error in the file sync, a folder that can't be created, an active
     * disk-full cooldown or a file that is still missing ends the method early without writing
     * playlist.txt.
     */
    @Override
    public void onResponse(JSONObject response) {
        JSONArray fitxers;


        // The opt getters never throw. A missing "msg" gives "", and a missing "error" gives 0, so
        // a reply without an "error" key is handled as a success.
        String serverMsg   = response.optString("msg");
        int    serverError = response.optInt("error");
        // When "fitxers" is an array, optString returns its JSON text. That text is used only as
        // part of the sync fingerprint below, not for parsing.
        String fitxersRaw = response.optString("fitxers");
        int estat = response.optInt("estat");



        // "estat" is only logged. The isCleaned branch can overwrite it with 1 for the later log
        // lines.
        AppLogger.i("PLAYLIST", "Response: error=" + serverError + " estat=" + estat + (serverMsg.isEmpty() ? "" : " msg=" + serverMsg));

        // Any nonzero value skips the whole else branch, so no setting is applied and no file is
        // checked for this reply.
        if (serverError != 0) {
            AppLogger.e("PLAYLIST", "Server refused: " + serverMsg);
            // Only this exact message goes to the clock-skew handler; every other refusal is just
            // logged.
            if ("invalid signature".equals(serverMsg)) {
                ClockSkew.onInvalidSignature(this.pollTask.autoStartUp, "playlist poll");
            }
        } else {
            int reinici;

            int forceReinici;

            int stopPlayer;

            int actualitzar;

            long apk_crc;

            String apkUrl;

            // The second argument joins the playlist name, raw file list, kiosk mode and home URL
            // with "|". For example, name "Lobby", files "[]", mode "web" and an empty home URL
            // give "Lobby|[]|web|".
            ServiceNotification.onSync(this.pollTask.autoStartUp,
                    response.optString("playlist_nom", ""),
                    response.optString("playlist_nom", "") + "|" + fitxersRaw + "|"
                            + response.optString("kiosk_mode", "") + "|"
                            + response.optString("home_url", ""));

            // optJSONArray returns null when "fitxers" is absent or not an array, so save is
            // skipped then. The count is logged only when save returns true.
            JSONArray fitxerArray = response.optJSONArray("fitxers");
            if (fitxerArray != null && PlaylistCurrent.save(this.pollTask.autoStartUp.getFilesDir(), PlantillaItems.playable(fitxerArray))) {
                AppLogger.i("PLAYLIST", "current list changed: " + PlantillaItems.playable(fitxerArray).length() + " item(s)");
            }

            // Panel-scheduled screen off/on.
            ScreenControl.handleServerResponse(this.pollTask.autoStartUp, response);
            IdleDim.handleServerResponse(this.pollTask.autoStartUp, response);

            // The result is used twice: intervalsChanged right here and kioskReload later, as part
            // of the kiosk change test.
            PanelSettings.Result panelResult = PanelSettings.apply(this.pollTask.autoStartUp, response);
            if (panelResult.intervalsChanged) {
                // Re-arm poll and heartbeat with the new periods.
                AppLogger.i("AUTOSTARTUP", "intervals changed by the panel: re-arming poll and heartbeat");
                // Starts AutoStartUp again as a foreground service through the application context
                // so it can re-arm its timers with the new periods.
                ContextCompat.startForegroundService(this.pollTask.autoStartUp.getApplicationContext(), new Intent(this.pollTask.autoStartUp.getApplicationContext(), AutoStartUp.class));
            }

            // optInt and optLong default to 0, so a reply missing any of these keys is read as "no
            // action" for it.
            reinici = response.optInt("reinici");
            forceReinici = response.optInt("force_reinici");
            stopPlayer = response.optInt("stop_player");
            actualitzar = response.optInt("actualitzar");
            apk_crc = response.optLong("apk_crc");

            // This one handle is used for the isCleaned flag here and for the disk-full cooldown
            // further down.
            SharedPreferences            sharedPreferences   = PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp);

            SharedPreferences.Editor     editor              = sharedPreferences.edit();

            // Read only at the offline check. By then the kiosk block below may have written
            // "kiosk_mode", and apply() updates the in-memory values at once, so p sees the new
            // mode.
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(pollTask.autoStartUp.getApplicationContext());

            // REMOTE CLEANING COMPLETED
            if (sharedPreferences.getBoolean("isCleaned", false)) {
                // The flag is consumed once. It is cleared so the next reply doesn't report it
                // again, and estat becomes 1, which only changes the log lines below.
                editor.putBoolean("isCleaned", false);
                editor.apply();
                editor.commit();
                estat = 1;
            }

            if (AutoStartUp.isDebug(this.pollTask.autoStartUp)) {
                AppLogger.i("AUTOSTARTUP", "playlist response received");
            }

            // Negative values also leave the setting alone. For example, with reinici = 2 and
            // "restart" stored as true, the stored value becomes false, the static flag becomes
            // false and the next restart is re-anchored.
            if (reinici >= 1) { // 1 = on, any higher value = off; 0 leaves the setting alone.

                // Reconcile the local toggle with the server's desired state (no-op when they agree).
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp);
                // Compares the wanted state with the stored one. commit() writes synchronously, so
                // the new value is on disk before scheduleNext runs.
                if ((reinici == 1) != prefs.getBoolean("restart", false)) {
                    AppLogger.i("AUTOSTARTUP", "server set scheduled restart = " + (reinici == 1 ? "on" : "off"));
                    prefs.edit().putBoolean("restart", reinici == 1).commit();
                    AutoStartUp.reinici = reinici == 1;
                    RestartScheduler.scheduleNext(this.pollTask.autoStartUp); // re-anchor
                }

                // Runs for every reinici of 1 or more, even when the stored toggle already
                // matched.
                RestartScheduler.ensureArmed(this.pollTask.autoStartUp);
            }

            // Remote restart schedule push: apply edits of days/time carried by the reply.
            if (RestartSchedule.applyFromReply(this.pollTask.autoStartUp, response, response.has("reinici") ? reinici : -1)) {
                // applyFromReply was given -1 when the reply has no "reinici" key, because optInt
                // gives 0 for both a missing key and an explicit 0. After a true return, the
                // static flag is reloaded from "restart" so it matches whatever is stored now.
                AutoStartUp.reinici = PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp).getBoolean("restart", false);
                RestartScheduler.scheduleNext(this.pollTask.autoStartUp); // re-anchor
            }

            // Only exactly 1 triggers the restart call. forcedOrderId may be null, which the log
            // line allows for. The method keeps running after fem_el_reinici returns.
            if(forceReinici==1) {
                // Forced reboot: pass along the order id, if any.
                String forcedOrderId = DeviceReboot.forcedOrderId(
                        response.optInt("reboot_force", 0),
                        response.optString("reboot_order_id", ""));
                AppLogger.i("AUTOSTARTUP", "server forced immediate restart"
                        + (forcedOrderId != null ? " (forced order " + forcedOrderId + ")" : ""));
                this.pollTask.autoStartUp.fem_el_reinici(this.pollTask.urlPref, this.pollTask.usrPref, this.pollTask.numSeriePref, forcedOrderId);
            }
            // Base folder for the APK, media files and ".ok" markers. It is also the boundary that
            // isInsideFolder checks against.
            File f = new File(this.pollTask.carpetaDescarga);

            File mAPKFile = new File(f, "promo-release.apk");

            // urlPref is joined to the script name with no separator added. The expected CRC goes
            // to the DownloadTask together with the fixed file name.
            if (actualitzar == 1) {
                AppLogger.i("AUTOSTARTUP", "legacy APK update requested (crc=" + apk_crc + ")");
                apkUrl = (pollTask.urlPref + "descarregar_apk.php");

                // The task is built and not kept; its constructor is the only call made here.
                new DownloadTask(pollTask.autoStartUp.getApplicationContext(), apkUrl, "promo-release.apk", apk_crc, pollTask.carpetaDescarga);
            }

            SharedPreferences sharedPrefCache = PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp.getApplicationContext());
            // The old value is read before it is overwritten, so the 1→0 transition can be
            // detected. Because optInt defaults to 0, a reply without "stop_player" that follows a
            // stored 1 also counts as a transition and relaunches the UI.
            int previousStopPlayer = sharedPrefCache.getInt("pref_stop_player", 0);

            SharedPreferences.Editor stopEditor = sharedPrefCache.edit();
            stopEditor.putInt("pref_stop_player", stopPlayer);
            stopEditor.apply();
            stopEditor.commit();

            // Re-reads the value just written, so stopPlayer equals the reply's value.
            stopPlayer = sharedPrefCache.getInt("pref_stop_player", 0);

            // Only a change from stopped (1) to running (0) relaunches the UI. A change from 0 to
            // 1, or no change at all, does nothing here.
            if ((previousStopPlayer == 1) && (stopPlayer == 0)) {
                AutoStartUp.accessRelaunchUiStopPlayer(this.pollTask.autoStartUp, this.pollTask.urlPref, this.pollTask.usrPref, this.pollTask.numSeriePref);
            }

            if (AutoStartUp.isDebug(this.pollTask.autoStartUp)) {
                AppLogger.i("AUTOSTARTUP", "stop_player pref: " + stopPlayer);
            }

            // Admin panel passcode sync: overwrite local passcode with the one set
            // from the panel. Only applied when server sends a 64-char hash.
            String remotePasscode = response.optString("android_passcode", "");
            // Only a string of exactly 64 characters is taken. An absent key gives "", so the
            // local passcode stays. The equality check avoids a rewrite and a log line when
            // nothing changed.
            if (remotePasscode.length() == 64) {
                SharedPreferences prefs = SecurePrefs.get(this.pollTask.autoStartUp);
                String currentPasscode = prefs.getString("contrassenya_settings", "");
                if (!remotePasscode.equals(currentPasscode)) {
                    prefs.edit().putString("contrassenya_settings", remotePasscode).apply();
                    AppLogger.i("AUTOSTARTUP", "remote admin passcode applied");
                }
            }

            // PIN de uso sync: same hash-only validation as the admin passcode
            // above, written to its own key.
            String remoteUserPasscode = response.optString("android_user_passcode", "");
            // Same rule as the admin passcode: exactly 64 characters, stored through SecurePrefs,
            // and written only when different from the stored value.
            if (remoteUserPasscode.length() == 64) {
                SharedPreferences prefs = SecurePrefs.get(this.pollTask.autoStartUp);
                String currentUserPasscode = prefs.getString("contraUser_settings", "");
                if (!remoteUserPasscode.equals(currentUserPasscode)) {
                    prefs.edit().putString("contraUser_settings", remoteUserPasscode).apply();
                    AppLogger.i("AUTOSTARTUP", "remote user passcode applied");
                }
            }

            // Kiosk mode configuration from server
            String serverKioskMode = response.optString("kiosk_mode", "");
            // A local offline override wins over the mode the server pushes.
            if (PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp).getBoolean("kiosk_offline_local_override", false)) {
                // Forcing "offline" also makes the mode non-empty. The kiosk block below then runs
                // and stores "offline", even when the server sent no mode.
                serverKioskMode = "offline";
            }
            // Missing keys give "" for the URL and whitelist, and 0 for the idle redirect. The
            // seconds fall back to KioskIdleConfig.DEFAULT_SECONDS.
            String serverHomeUrl = response.optString("home_url", "");
            String serverKioskWhitelist = response.optString("kiosk_whitelist", "");
            int serverKioskIdleRedirect = response.optInt("kiosk_idle_redirect", 0);
            int serverKioskIdleRedirectSeconds = response.optInt("kiosk_idle_redirect_seconds", KioskIdleConfig.DEFAULT_SECONDS);
            // Defaults apply when the "cache" block is missing. They match the defaults used when
            // reading the old preferences below, so a missing block compares equal to a fresh
            // install.
            boolean serverCacheEnabled = true;
            int serverCacheMaxMb = 256;
            JSONObject cacheObj = response.optJSONObject("cache");
            if (cacheObj != null) {
                serverCacheEnabled = cacheObj.optBoolean("enabled", true);
                serverCacheMaxMb = cacheObj.optInt("max_mb", 256);
            }
            // Without an "offline_web" block the bundle is disabled with empty URL and hash, entry
            // "index.html" and the FALLBACK_ONLY policy.
            boolean serverOfflineWebEnabled = false;
            String serverOfflineBundleUrl = "";
            String serverOfflineBundleHash = "";
            String serverOfflineEntry = "index.html";
            String serverOfflinePolicy = KioskHomeRoute.FALLBACK_ONLY;
            JSONObject offlineWeb = response.optJSONObject("offline_web");
            if (offlineWeb != null) {
                serverOfflineWebEnabled = offlineWeb.optBoolean("enabled", false);
                serverOfflineBundleUrl = offlineWeb.optString("bundle_url", "");
                serverOfflineBundleHash = offlineWeb.optString("bundle_hash", "");
                serverOfflineEntry = offlineWeb.optString("entry", "index.html");
                serverOfflinePolicy = offlineWeb.optString("policy", KioskHomeRoute.FALLBACK_ONLY);
            }
            // Signed-USB trust (absent USB block => disabled).
            boolean serverUsbEnabled = false;
            String serverUsbKeyId = "";
            boolean serverUsbAllowExport = true;
            // applyServerKeys gets a flag telling whether "legacy_hmac_until" is present and
            // non-null, plus its value, which is -1 when the key is absent. These key calls run
            // whenever the block exists, unlike the usb_* preferences, which are written only
            // inside the kiosk block.
            JSONObject usbObj = response.optJSONObject("usb");
            if (usbObj != null) {
                serverUsbEnabled = usbObj.optBoolean("enabled", false);
                serverUsbKeyId = usbObj.optString("key_id", "");
                serverUsbAllowExport = usbObj.optBoolean("allow_export", true);
                // Server-provided signing keys and the optional legacy HMAC cut-off.
                UsbSecurity.applyServerKeys(this.pollTask.autoStartUp,
                        usbObj.optString("alg", ""),
                        usbObj.optString("public_key", ""),
                        usbObj.optString("public_key_id", ""),
                        usbObj.has("legacy_hmac_until") && !usbObj.isNull("legacy_hmac_until"),
                        usbObj.optLong("legacy_hmac_until", -1L));
                // A server-side disable clears the USB latch.
                UsbSecurity.clearLatchIfServerOff(this.pollTask.autoStartUp, usbObj);
            }
            // Company assigned at enrollment.
            String serverEmpresaId = response.optString("empresa_id", "");
            // Crash reporting switch; without the block the setting stays as it is.
            JSONObject crashReports = response.optJSONObject("crash_reports");
            // With the block present but no "enabled" key, crash reports are switched on.
            if (crashReports != null) {
                PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp).edit()
                        .putBoolean("crash_reports_enabled", crashReports.optBoolean("enabled", true))
                        .apply();
            }
            // Navigation bar setting pushed by the operator; logged only when it changed.
            if (KioskNavBar.apply(PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp), KioskNavBar.fromReply(response))) {
                AppLogger.i("KIOSK", "Server pushed: kiosk_hide_nav=" + (KioskNavBar.isHidden(PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp)) ? 1 : 0));
            }

            // Everything parsed above for kiosk, cache, offline web, USB and company is stored
            // only when a mode is known. A reply with no "kiosk_mode" and no offline override
            // writes none of it.
            if (!serverKioskMode.isEmpty()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp);
                // Snapshot of the stored values before the write. Both the idle-redirect
                // notification and the change test compare against it.
                String oldMode = prefs.getString("kiosk_mode", "");
                String oldHome = prefs.getString("kiosk_home_url", "");
                String oldWhitelist = prefs.getString("kiosk_whitelist", "");
                boolean oldCacheEnabled = prefs.getBoolean("kiosk_cache_enabled", true);
                int oldCacheMax = prefs.getInt("kiosk_cache_max_mb", 256);
                boolean oldOfflineWebEnabled = prefs.getBoolean("kiosk_offline_web_enabled", false);
                String oldOfflineBundleHash = prefs.getString("kiosk_offline_bundle_hash", "");
                String oldOfflinePolicy = prefs.getString("kiosk_offline_policy", KioskHomeRoute.FALLBACK_ONLY);
                int oldIdleRedirect = prefs.getInt("kiosk_idle_redirect", 0);
                int oldIdleRedirectSeconds = prefs.getInt("kiosk_idle_redirect_seconds", KioskIdleConfig.DEFAULT_SECONDS);

                // One batch with apply(). An empty company id keeps the stored "empresa", and
                // every write marks the kiosk as remotely managed.
                prefs.edit()
                        .putString("kiosk_mode", serverKioskMode)
                        .putString("kiosk_home_url", serverHomeUrl)
                        .putString("kiosk_whitelist", serverKioskWhitelist)
                        .putInt("kiosk_idle_redirect", serverKioskIdleRedirect)
                        .putInt("kiosk_idle_redirect_seconds", serverKioskIdleRedirectSeconds)
                        .putBoolean("kiosk_cache_enabled", serverCacheEnabled)
                        .putInt("kiosk_cache_max_mb", serverCacheMaxMb)
                        .putBoolean("kiosk_offline_web_enabled", serverOfflineWebEnabled)
                        .putString("kiosk_offline_bundle_url", serverOfflineBundleUrl)
                        .putString("kiosk_offline_bundle_hash", serverOfflineBundleHash)
                        .putString("kiosk_offline_entry", serverOfflineEntry)
                        .putString("kiosk_offline_policy", serverOfflinePolicy)
                        .putBoolean("usb_content_enabled", serverUsbEnabled)
                        .putString("usb_key_id", serverUsbKeyId)
                        .putBoolean("usb_allow_export", serverUsbAllowExport)
                        .putString("empresa", serverEmpresaId.isEmpty() ? prefs.getString("empresa", "") : serverEmpresaId)
                        // Mark the kiosk configuration as remotely managed.
                        .putBoolean("kiosk_remotely_managed", true)
                        .apply();
                // Logs only when notifyIfChanged reports a difference between the old and new idle
                // settings.
                if (KioskIdleConfig.notifyIfChanged(oldIdleRedirect, oldIdleRedirectSeconds, serverKioskIdleRedirect, serverKioskIdleRedirectSeconds)) {
                    AppLogger.i("KIOSK", "Server pushed: idle return " + serverKioskIdleRedirect + "/" + serverKioskIdleRedirectSeconds + "s");
                }

                // The bundle is requested only when it is enabled and both its URL and hash are
                // non-empty. An enabled bundle with no hash is stored but not fetched.
                if (serverOfflineWebEnabled && !serverOfflineBundleUrl.isEmpty() && !serverOfflineBundleHash.isEmpty()) {
                    OfflineWebBundle.ensureAsync(this.pollTask.autoStartUp, serverOfflineBundleUrl, serverOfflineBundleHash, serverOfflineEntry);
                }

                AppLogger.i("KIOSK", "Server pushed: mode=" + serverKioskMode + " home=" + serverHomeUrl);
                // Changes to the bundle URL, hash or entry, the idle redirect, USB fields or the
                // company do not count here. The panel's kioskReload flag alone can force a
                // reload.
                boolean kioskConfigChanged = !oldMode.equals(serverKioskMode)
                        || !oldHome.equals(serverHomeUrl)
                        || !oldWhitelist.equals(serverKioskWhitelist)
                        || oldCacheEnabled != serverCacheEnabled
                        || oldCacheMax != serverCacheMaxMb
                        || oldOfflineWebEnabled != serverOfflineWebEnabled
                        || !oldOfflinePolicy.equals(serverOfflinePolicy)
                        || panelResult.kioskReload;

                // If kiosk mode changed, swap the visible activity so the user lands
                // in the right surface without having to re-open SettingsActivity.
                // Player and browser are different activities; a switch tears one down
                // and brings up the other.
                if (!oldMode.equals(serverKioskMode)) {
                    // Any mode other than "web", such as "offline", maps to PlayerActivity.
                    Class targetActivity = "web".equals(serverKioskMode)
                            ? KioskBrowserActivity.class
                            : PlayerActivity.class;
                    Intent switchIntent = new Intent(pollTask.autoStartUp.getApplicationContext(), targetActivity);
                    // NEW_TASK is needed to start an activity from the service context. CLEAR_TASK
                    // drops the task's current activities so only the target stays.
                    switchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    pollTask.autoStartUp.startActivity(switchIntent);
                    AppLogger.i("KIOSK", "Mode changed " + oldMode + " → " + serverKioskMode + ", switching activity");
                } else if (kioskConfigChanged && "web".equals(serverKioskMode)) {
                    // Reached only when the mode did not change. A config change in any mode other
                    // than "web" starts no activity.
                    Intent reloadIntent = new Intent(pollTask.autoStartUp.getApplicationContext(), KioskBrowserActivity.class);
                    reloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    pollTask.autoStartUp.startActivity(reloadIntent);
                    AppLogger.i("KIOSK", "Web kiosk config changed, reloading KioskBrowserActivity");
                }
            }

            if (AutoStartUp.isDebug(this.pollTask.autoStartUp)) {
                if (AutoStartUp.isDebug(this.pollTask.autoStartUp)) {
                    AppLogger.i("AUTOSTARTUP", "server playlist state: " + estat);
                }
            }

            // Offline kiosk: never download playlist files; the skip is logged once.
            if ("offline".equals(p.getString("kiosk_mode", ""))) {
                if (!AutoStartUp.isLoggedOfflineSkip(this.pollTask.autoStartUp)) {
                    AppLogger.i("AUTOSTARTUP", "Offline kiosk: playlist file-download skipped");
                    AutoStartUp.setLoggedOfflineSkip(this.pollTask.autoStartUp, true);
                }
            } else {
            AutoStartUp.setLoggedOfflineSkip(this.pollTask.autoStartUp, false);
            AppLogger.i("PLAYLIST", "Server estat=" + estat + ", verifying files");

            JSONArray mediaOnly;
            int       plantillas;
            try {
                // getJSONArray throws when "fitxers" is missing or not an array, and the catch
                // then ends the method. Media entries are counted apart from plantillas.
                fitxers = response.getJSONArray("fitxers");
                mediaOnly  = PlantillaItems.mediaOnly(fitxers);
                plantillas = PlantillaItems.countPlantilles(fitxers);
                AppLogger.i("PLAYLIST", "Files: " + mediaOnly.length() + (plantillas > 0 ? " + plantillas: " + plantillas : ""));

                boolean success; // true if created or already existed
                // A folder that already exists counts as success. When mkdirs fails the method
                // returns before any file is checked.
                if (!f.exists()) {
                    success = f.mkdirs();
                } else {
                    success = true;
                }

                AppLogger.i("PLAYLIST", "Storage: " + f.getAbsolutePath() + " exists=" + f.exists() + " success=" + success);
                if (!success) {
                    AppLogger.e("PLAYLIST", "Cannot create storage dir: " + f.getAbsolutePath());
                }
                if (!success) {
                    return;
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                return;
            }

            // Disk-full cooldown: skip downloads until it expires.
            long diskFullUntil = sharedPreferences.getLong("disk_full_until", 0L);
            // The cooldown is a time in epoch milliseconds. minutesLeft uses integer division, so
            // 90 seconds left logs "1 min left" and 50 seconds logs "0 min left".
            if (diskFullUntil > System.currentTimeMillis()) {
                long minutesLeft = (diskFullUntil - System.currentTimeMillis()) / 60000;
                AppLogger.w("PLAYLIST", "Skipping downloads — disk-full cooldown active (" + minutesLeft + " min left)");
                return;
            }

            // State 1 is reported as soon as the list has any item, before any file is checked.
            if (mediaOnly.length() + plantillas > 0) {
                AutoStartUp.accessActualitzaEstat(this.pollTask.autoStartUp, this.pollTask.urlEstatPlaylist, 1);
            }

            int ifile = 0;

            try {
                while (ifile < mediaOnly.length()) {
                    JSONObject fitxer = mediaOnly.getJSONObject(ifile);
                    // "mida", "temps" and "crc" arrive as strings. A non-numeric value throws
                    // NumberFormatException, and the catch at the end stops the loop for all
                    // remaining entries and skips playlist.txt.
                    int fitxer_id = fitxer.getInt("id");
                    long fitxer_size = Long.parseLong(fitxer.getString("mida"));
                    String fitxer_name = fitxer.getString("fitxer");
                    int fitxer_time = Integer.parseInt(fitxer.getString("temps"));
                    long fitxer_crc = Long.parseLong(fitxer.getString("crc"));
                    String crc = fitxer.getString("crc");

                    if (AutoStartUp.isDebug(this.pollTask.autoStartUp)) {
                        AppLogger.i("AUTOSTARTUP", "checking media file: " + fitxer_name);
                    }

                    // The name from the server is joined to the folder as given and may contain
                    // path parts, so it is checked before use.
                    File file = new File(f, fitxer_name);

                    // Each file has its own marker, its whole name plus ".ok": "clip.mp4" gives
                    // "clip.mp4.ok", so "clip.jpg" and "clip.mp4" keep their own CRCs.
                    File okFile = new File(f, PlaylistCurrent.okName(fitxer_name));

                    // An entry whose resolved path leaves the folder is skipped here, but the
                    // final check below returns on it. Such an entry therefore keeps playlist.txt
                    // from being written.
                    if (!isInsideFolder(f, file) || !isInsideFolder(f, okFile)) {
                        AppLogger.w("PLAYLIST", "Skip " + fitxer_name + ": name outside storage folder");
                        ++ifile;
                        continue;
                    }

                    if (AutoStartUp.isDebug(this.pollTask.autoStartUp)) {
                        AppLogger.i("AUTOSTARTUP", fitxer_name + " server-size=" + fitxer_size + " local-size=" + file.length());
                    }

                    // A file counts as present only when both it and its marker exist. A file
                    // without a marker is never trusted.
                    boolean needDownload;
                    // Skip download only when BOTH file and OK marker are present (check downloaded files)
                    if (okFile.exists() && file.exists()) {
                        // If server says CRC is 0, it's precached/unverified — trust local file
                        if (fitxer_crc == 0) {
                            // A server CRC of 0 accepts any existing file and marker pair,
                            // whatever the marker holds.
                            AppLogger.i("PLAYLIST", "OK (cached): " + fitxer_name);
                            if (AutoStartUp.isDebug(this.pollTask.autoStartUp)) {
                                AppLogger.i("AUTOSTARTUP", "already cached, skipping: " + fitxer_name);
                            }
                            needDownload = false;
                        } else {
                            // Read local .ok CRC and compare with server CRC
                            long localCrc = 0;
                            try {
                                // The marker holds the CRC as text, and trim removes surrounding
                                // whitespace. An empty or unreadable marker leaves localCrc at 0,
                                // which differs from any nonzero server CRC and leads to a new
                                // download.
                                int okLen = (int) okFile.length();
                                byte[] okBuf = new byte[okLen];
                                if (okLen > 0) {
                                    try (FileInputStream fis = new FileInputStream(okFile)) {
                                        fis.read(okBuf);
                                    }
                                    localCrc = Long.parseLong(new String(okBuf).trim());
                                }
                            } catch (Exception ignored) {
                            }
                            // Example: the marker holds "12345" and the server sends "12345", so
                            // the file is kept. If the server sends "67890", both files are
                            // deleted and downloaded again.
                            if (localCrc == fitxer_crc) {
                                AppLogger.i("PLAYLIST", "OK (cached): " + fitxer_name);
                                if (AutoStartUp.isDebug(this.pollTask.autoStartUp)) {
                                    AppLogger.i("AUTOSTARTUP", "already cached, skipping: " + fitxer_name);
                                }
                                needDownload = false;
                            } else {
                                AppLogger.i("PLAYLIST", "CRC changed or unverified for " + fitxer_name + ", re-downloading");
                                // Both are deleted so the branch below finds no file, does not
                                // take it for a download in progress, and starts a fresh one.
                                okFile.delete();
                                file.delete();
                                needDownload = true;
                            }
                        }
                    } else {
                        needDownload = true;
                    }

                    // Files that are kept go straight to the next entry.
                    if (needDownload) {
                        // Check if download is in progress (partial file)
                        if (!okFile.exists() && file.exists() && file.length() > 0 && file.length() < fitxer_size) {
                            // A file with no marker and a length between 1 and one byte under the
                            // server size is taken as a download still running, and no new task is
                            // started. For example, 400 of 1000 bytes waits, while 1000 of 1000
                            // with no marker starts a new download.
                            AppLogger.i("PLAYLIST", "In progress: " + fitxer_name + " " + file.length() + "/" + fitxer_size);
                        } else {
                            AppLogger.i("PLAYLIST", "Need: " + fitxer_name + " size=" + fitxer_size + " playExists=" + file.exists() + " okExists=" + okFile.exists());
                            String downloadUrl;
                            // Images use the "imatge" parameter and everything else uses "video".
                            // The name is appended as it is, with no URL encoding.
                            if (MediaTypes.isImage(fitxer_name)) {
                                downloadUrl = (pollTask.urlPref + "suport/descargar_video.php?imatge=");
                                downloadUrl = downloadUrl + fitxer_name;
                            } else {
                                downloadUrl = (pollTask.urlPref + "suport/descargar_video.php?video=");
                                downloadUrl = downloadUrl + fitxer_name;
                            }

                            // Without a connection the entry is only logged and skipped. The final
                            // check then keeps playlist.txt from being written.
                            boolean hasInternet = AutoStartUp.accessIsConnectingToInternet(this.pollTask.autoStartUp);

                            if (hasInternet) {
                                AppLogger.i("PLAYLIST", "Downloading: " + fitxer_name);

                                if (AutoStartUp.isDebug(this.pollTask.autoStartUp)) {
                                    AppLogger.i("AUTOSTARTUP", "downloading to: " + this.pollTask.carpetaDescarga);
                                }

                                // Free space is measured on the path in the "folder_settings"
                                // preference, which defaults to "carpeta", not on the folder f
                                // used for saving.
                                long neededBytes = Long.parseLong(fitxer.optString("mida"));
                                SharedPreferences folderPrefs = PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp);
                                String folderPath = folderPrefs.getString("folder_settings", "carpeta");
                                StatFs stat = new StatFs(folderPath);
                                // Bytes available to the app are the block size times the number
                                // of available blocks.
                                long freeBytes = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

                                if (neededBytes > freeBytes) {
                                    AutoStartUp autoStartUp = this.pollTask.autoStartUp;
                                    // A full disk removes the pending playlist runnable from its
                                    // handler. The loop still goes on with the remaining entries.
                                    autoStartUp.handler_playlist.removeCallbacks(autoStartUp.myRunnable);
                                    // In web kiosk mode PlayerActivity is not launched for a full disk.
                                    String kioskModePref = PreferenceManager.getDefaultSharedPreferences(this.pollTask.autoStartUp).getString("kiosk_mode", "");
                                    if ("web".equals(kioskModePref)) {
                                        AppLogger.w("PLAYLIST", "Disk full while in web kiosk — skipping PlayerActivity launch");
                                    } else {
                                        Intent diskFullIntent = new Intent(pollTask.autoStartUp.getApplication(), PlayerActivity.class);
                                        diskFullIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // The sizes travel as long extras, so PlayerActivity can
                                        // report how much space the file needs against how much is
                                        // available.
                                        diskFullIntent.putExtra("bytesFile", neededBytes);
                                        diskFullIntent.putExtra("bytesAvailable", freeBytes);
                                        pollTask.autoStartUp.startActivity(diskFullIntent);
                                    }
                                } else {
                                    // One task per file, given the server CRC for the check it
                                    // does after download.
                                    new DownloadTask(pollTask.autoStartUp.getApplicationContext(), downloadUrl, fitxer_name, fitxer_crc, pollTask.carpetaDescarga);
                                }
                            } else {
                                AppLogger.w("PLAYLIST", "Skip " + fitxer_name + ": no internet");
                            }
                        }
                    }


                    ++ifile;
                }

                // playlist.txt is written only once every media file and its .ok marker exist;
                // a list made only of plantillas is written straight away.
                if (mediaOnly.length() <= 0) {
                    // With no media and no plantillas the method returns and nothing is written. A
                    // list made only of plantillas goes straight to writing.
                    if (plantillas <= 0) {
                        return;
                    }
                } else {
                    // Any entry whose file or marker is missing, or whose path falls outside the
                    // folder, returns at once. playlist.txt then stays as it was.
                    for (int icheck = 0; icheck < mediaOnly.length(); icheck++) {
                        JSONObject fitxer = mediaOnly.getJSONObject(icheck);
                        // These results are discarded. The calls only make a malformed entry
                        // throw, so it reaches the catch below instead of letting the write go
                        // ahead.
                        fitxer.getInt("id");
                        Long.parseLong(fitxer.getString("mida"));
                        String fitxer_name = fitxer.getString("fitxer");
                        Long.parseLong(fitxer.getString("crc"));
                        File okFile = new File(f, PlaylistCurrent.okName(fitxer_name));
                        File mediaFile = new File(f, fitxer_name);
                        if (!isInsideFolder(f, mediaFile) || !isInsideFolder(f, okFile)) {
                            return;
                        }
                        if (!mediaFile.exists() || !okFile.exists()) {
                            return;
                        }
                    }
                }


            } catch (JSONException | NumberFormatException jsonException) {
                jsonException.printStackTrace();
                return;
            }

            try {
                // All media files exist and verified — write playlist.txt
                FileOutputStream fileos = this.pollTask.autoStartUp.openFileOutput("playlist.txt", Context.MODE_PRIVATE);
                // The file is written with Java serialization: one String object holding
                // {"fitxers": playable items}. A reader must use ObjectInputStream.readObject, not
                // plain text reading.
                ObjectOutputStream os = new ObjectOutputStream(fileos);

                JSONObject playlistJson = new JSONObject();
                playlistJson.put("fitxers", PlantillaItems.playable(fitxers));
                os.writeObject(playlistJson.toString());
                os.close();
                // State 3 is reported only after the write succeeded. An exception above skips
                // this call and the plantilla retain step.
                AutoStartUp.accessActualitzaEstat(this.pollTask.autoStartUp, this.pollTask.urlEstatPlaylist, 3);
                // Runs asynchronously on the URLs taken from the full "fitxers" list, including
                // plantillas.
                PlantillaCache.retainAsync(this.pollTask.autoStartUp.getFilesDir(), PlantillaItems.urls(fitxers));

            } catch (FileNotFoundException fileNotFoundException) {
                // Write failures are only printed. No state is reported, and the method ends
                // normally.
                fileNotFoundException.printStackTrace();

            } catch (IOException ioException) {
                ioException.printStackTrace();

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            } // end of the offline-kiosk else branch
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." and resolves links.
     * The check then tests the child against the base path plus a trailing separator.
     */
    private static boolean isInsideFolder(File base, File child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            // The added separator stops prefix matches between sibling folders. For example,
            // "/data/dl2/a.mp4" is not inside "/data/dl", because it does not start with
            // "/data/dl/". A child equal to the base itself also returns false.
            return childPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            // A path that can't be resolved counts as outside, so the caller skips that entry.
            return false;
        }
    }
}

/*
 * Runs a sticky Android foreground service that keeps a paired display device in touch with its
 * server. onStartCommand reads the pairing and timing preferences and picks a usable media folder.
 * It then starts the heartbeat, playlist-sync, log-upload and crash-report work, each loop being a
 * Runnable reposted on its own Handler. Every request goes to one web-service script as a GET or
 * form POST whose URL is signed by HmacHelper from usr, ref, accio and a seconds timestamp. A
 * server reboot order runs a three-step asynchronous chain (acknowledge, confirm cleared, reboot),
 * guarded by static in-flight and cool-off timestamps. Static fields and the access* forwarders
 * let the separate callback classes reach this instance's private state, and onDestroy restarts
 * the service unless the operator exit flag is set.
 */
package valdalor.rds;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.app.ServiceCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoStartUp extends Service
{
	Runnable counter = null;

	/**
	 * Only read and written through isLoggedOfflineSkip and setLoggedOfflineSkip, so the callback
	 * classes share one flag per service instance.
	 */
	private boolean loggedOfflineSkip = false;

	/**
	 * Media folder path. onStartCommand first takes folder_settings. If that is empty it uses "/0"
	 * under external storage, then any folder Distribution maps it to, and finally the app's
	 * external or internal files dir when the folder cannot be created. onCreate checks it is a
	 * directory before launching the player.
	 */
	private String carpeta = "0";

	// Mirar si estem en modo DEbug o no.
	private boolean debug = true;

	//VARIABLES GLOBALS
	public static int hem_reiniciat;
	/**
	 * Static, so it outlives a recreated service within the same process: the partial-download
	 * cleanup in onCreate runs once per process and then sets this to false.
	 */
	public static boolean isFirstTime = true;

	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static Service myService;
	/**
	 * Set only in onBind, so getIntance returns null until something has bound to the service.
	 */
	public static AutoStartUp instace;

	/**
	 * True from onCreate until onDestroy; volatile so a read on another thread sees the latest
	 * write without locking.
	 */
	private static volatile boolean sRunning;
	/**
	 * Once stopForOperatorExit sets it, nothing in this class clears it. It makes isRunning false
	 * and makes onDestroy skip its self-restart.
	 */
	private static volatile boolean sOperatorExit;

	// Handler i runnable pel tic-tac del botó estic viu.
	final Handler handler_estic_viu = new Handler();
	/**
	 * One Handler per loop, so each loop's pending post can be removed without touching the
	 * others. Each no-argument Handler uses the Looper of the thread constructing the service,
	 * which for a service is the main thread.
	 */
	final Handler handler_playlist = new Handler();
	final Handler handler_reinici = new Handler();
	final Handler handler_logs = new Handler();
	final Handler handler = new Handler();
	/**
	 * Heartbeat runnable, rebuilt by each estic_viu call. sendHeartbeat reposts whatever this
	 * field holds at that moment.
	 */
	Runnable myRunnableViu = null;
	/**
	 * Playlist poll task built by nou_sincronitza_playlist. onStartCommand, onDestroy and
	 * onLowMemory remove its pending post through this field.
	 */
	Runnable myRunnable = null;
	// Last playlist request and when it was sent, so a restarted service does not repeat it at once.
	private String lastPlaylistPollKey = null;
	/**
	 * elapsedRealtime of the last playlist request, or -1 before any. Set from outside through
	 * setLastPlaylistPollAt and paired with lastPlaylistPollKey in PlaylistPoll.firstDelayMs.
	 */
	private long lastPlaylistPollAt = -1L;
	/**
	 * Per-minute scheduled-restart check built by mirar_reinici and reposted on handler_reinici.
	 */
	Runnable myRunnableReinici = null;
	/**
	 * Current log-upload runnable. scheduleNextLogUpload reposts only the runnable that is
	 * identical to this one, so replacing it in uploadLogs ends the chain of the old one.
	 */
	Runnable myRunnableLogs = null;

	/**
	 * Restart time from preferences_time, default "hora". mirar_reinici splits it on ':' into hour
	 * and minute numbers.
	 */
	public static String hora;
	/**
	 * Copy of the "restart" preference, refreshed by each onStartCommand.
	 */
	public static boolean reinici;
	/**
	 * Index is Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday. The "dies" preference values
	 * "1".."7" map the same way: {"2","6"} sets indexes 1 and 5, Monday and Friday.
	 */
	public static int []dies_setmana = new int [7] ;

	/**
	 * The same id is used by both startForeground paths, so a re-promotion replaces the existing
	 * notification rather than adding a second one.
	 */
	private static final int FG_NOTIFICATION_ID = 1001;
	/**
	 * Multiplied by 60,000 in scheduleNextLogUpload: 5 becomes a 300,000 ms delay between log
	 * uploads.
	 */
	private static final int LOG_UPLOAD_INTERVAL_MINUTES = 5;

	public static final String UPDATE = "actualitzar";
	/**
	 * Used as the reason tag in reboot log entries and in relaunch requests for server restart
	 * orders.
	 */
	public static final String FORCE_REINICI = "force_reinici";
	/**
	 * Reason passed to relaunchUi by accessRelaunchUiStopPlayer.
	 */
	public static final String STOP_PLAYER = "stop_player";
	private static final String TAG = "AUTOSTARTUP";

	/**
	 * Sent as the version parameter in the heartbeat and in the order-cleared playlist request.
	 */
	private static final String APP_VERSION = BuildConfig.VERSION_NAME;

	/**
	 * Last IP-derived position. It is written only on a successful lookup, together with
	 * cachedIpTimestamp, which stays 0 until the first success.
	 */
	private double cachedIpLat = 0;
	private double cachedIpLon = 0;
	private long cachedIpTimestamp = 0;

	/**
	 * One hour in milliseconds; a cached IP position younger than this is reused without a
	 * request.
	 */
	private static final long IP_LOCATION_CACHE_MS = 3600_000L;

	/**
	 * Last radio signal value, written by the phone-state listener or the API 31+ telephony
	 * callback. It starts at 0 and is read by NetKind.read on each heartbeat.
	 */
	public int mSignalStrength = 0;

	// Elapsed-realtime moment the foreground state was dropped on timeout; 0 while foreground.
	private volatile long fgsDemotedAt = 0L;

	/**
	 * Shared Volley queue. estic_viu and nou_sincronitza_playlist set it from MySingleton, and
	 * several request methods set it lazily. getQueue hands it to the callback classes and can
	 * return null before any of these has run.
	 */
	private static RequestQueue queue;

	/**
	 * Registered in onCreate for ACTION_SHUTDOWN and unregistered in onDestroy, so RebootLog hears
	 * of an orderly power-off while the service lives.
	 */
	private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RebootLog.onShutdown(context);
		}
	};

	// Mirar si fa servir internet o no.
	private boolean isConnectingToInternet()
	{
		// Instance wrapper so the callback classes can reach the check through
		// accessIsConnectingToInternet.
		return isNetworkConnected(this);
	}

	/**
	 * Without a ConnectivityManager the answer is false. On API 23+ the device counts as online
	 * only if the default network has one of four transports. This checks which transport carries
	 * the link, not whether the internet is actually reachable through it.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network net = cm.getActiveNetwork();
				// No default network at all means offline, before any capability is read.
				if (net == null) return false;
				NetworkCapabilities caps = cm.getNetworkCapabilities(net);
				// Connected only over wifi, mobile data, ethernet or a VPN.
				return caps != null
						&& (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
						|| caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
						|| caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
						|| caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
			} else {
				// Below API 23 getActiveNetwork does not exist, so the older NetworkInfo connected
				// state is used instead.
				NetworkInfo info = cm.getActiveNetworkInfo();
				return info != null && info.isConnected();
			}
		}
		return false;
	}

	public static boolean isRunning()
	{
		// The operator exit wins: once it is marked this reports false even while the service
		// instance is still alive.
		return sRunning && !sOperatorExit;
	}

	public static AutoStartUp getIntance()
	{
		// Null until onBind has run.
		return instace;
	}

	/** Marks the exit as the operator's and stops the service so it does not restart itself. */
	public static void stopForOperatorExit(Context context) {
		// Set before stopService so the onDestroy that follows sees it and does not start the
		// service again. OperatorExit.mark also records the exit beyond this static flag.
		sOperatorExit = true;
		OperatorExit.mark(context);
		// Any failure to stop is swallowed. The flag is already set, so a later onDestroy still
		// skips the restart.
		try {
			context.stopService(new Intent(context, AutoStartUp.class));
		} catch (Throwable e) { }
	}

	@Override
	public Context getApplicationContext()
	{
		return super.getApplicationContext();
	}

	// Reste de l'autostartup.
	public static final int NOCOMENÇAT = 0;
	public static final int COMENÇAT = 1;
	public static final int ACABAT = 2;
	public static final int SINCRONITZAT = 3;

	public static final String FITXERS = "fitxers";
	public static final String ESTAT = "estat";
	public static final String REINICI = "reinici";
	public static final String APK_CRC = "apk_crc";
	public static final String MSG = "msg";
	public static final String ERROR = "error";

	// Envia l'estat al servidor amb una URL signada amb HmacHelper.
	private void actualitza_estat(final String usuari, final int estat_s)
	{
		// The identity comes from preferences on every call, not from the usuari argument. Values
		// are empty when the device is not paired.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AutoStartUp.this);
		final String serial_number = sharedPref.getString("num_serie", "");
		final String user = sharedPref.getString("usuari", "");
		final String url = sharedPref.getString("url", "");

		// Seconds since the epoch, handed to the signer together with the parameters.
		final long ts = System.currentTimeMillis()/1000L;
		final String secret = HmacHelper.getOrCreateToken(this);
		// LinkedHashMap keeps the entries in the order they are put, so HmacHelper always receives
		// usr, ref, accio, estat in that order.
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("usr", user);
		params.put("ref", serial_number);
		params.put("accio", "estat");
		params.put("estat", String.valueOf(estat_s));

		// The empty string sits in the body position because this is a GET. The POST methods below
		// pass their form body there instead.
		String signed_url = HmacHelper.buildSignedUrlV2(url + "suport/WebServiceTabletV2Android.php",
		                                                "estat", serial_number, ts, params, "", secret);

		// Fire and forget: the reply is only logged when debug is on, and a failure only produces
		// a warning, with no retry.
		RequestQueue q = MySingleton.getInstance(this).getRequestQueue();
		StringRequest r = new StringRequest(Request.Method.GET, signed_url,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (debug) AppLogger.i(TAG, "actualitza_estat response: " + response);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					AppLogger.w(TAG, "actualitza_estat failed");
				}
			});
		q.add(r);
	}

	/** Answer of a reboot step: true, false, or null when it is not known. */
	public interface BoolCallback { void done(Boolean b); }

	/** Result of the IP geolocation lookup; 0,0 when there is none. */
	public interface IpLocationCallback { void onResult(double lat, double lon); }

	// Copies src to dest via java.io streams, overwriting.
	private void copyFile( String src, String dest)
	{
		// Copies in 1 KB chunks until read returns -1. Every exception is logged and swallowed, so
		// the method returns normally whether or not the copy happened.
		try {
			InputStream in;
			OutputStream out;

			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			AppLogger.e(TAG, "copyFile: file not found: " + e.getMessage());
		} catch (Exception e) {
			AppLogger.e(TAG, "copyFile failed: " + e.getMessage());
		}
	}

	// Copies path + name to dest + "9" + name, creating dest when it is missing.
	private void moveFile(String path, String name, String dest, Boolean option)
	{
		// Despite the name, the source file is left in place. The destination name gets a literal
		// "9" prefix: path "/a/", name "x.mp4" and dest "/b/" write "/b/9x.mp4".
		try {
			File dir = new File(dest);
			if (!dir.exists()) {
				// All missing parent directories are created before the output stream is opened in
				// dest.
				dir.mkdirs();
			}
			InputStream in = new FileInputStream(path + name);
			OutputStream out = new FileOutputStream(dest + "9" + name);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			AppLogger.e(TAG, "moveFile: file not found: " + e.getMessage());
		} catch (Exception e) {
			AppLogger.e(TAG, "moveFile failed: " + e.getMessage());
		}
	}

	// Esborra els fitxers més antics de la carpeta "antic" fins a alliberar la mida demanada.
	private void esborrarFitxersAntics(long size)
	{
		// Files come from the "antic" folder under external storage and are deleted oldest first.
		// The running total of deleted bytes is compared with size after each delete.
		String d_del = Environment.getExternalStorageDirectory() + "/antic";
		File dirDel = new File(d_del);
		File[] filesDel = dirDel.listFiles();
		// Sorts by lastModified ascending, so index 0 is the oldest file.
		Arrays.sort( filesDel, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Long o1l = ((File) o1).lastModified();
				Long o2l = ((File) o2).lastModified();
				return o1l.compareTo(o2l);
			}
		});
		long mida = 0;
		for (int i = 0; i < filesDel.length; i++)
		{
			// The length is added before the delete and counted even if delete returns false.
			mida += filesDel[i].length();
			filesDel[i].delete();
			// The check comes after the delete, so with a non-empty folder at least one file goes.
			// For size 100 and oldest-first lengths 60, 50, 30: after 60 the total is not over
			// 100; after 50 it is 110, so the loop stops and the 30-byte file stays.
			if ( size < mida) break; //si ja he borrat suficient surto del for
		}
	}

	private static final long REBOOT_STEP_TIMEOUT_MS = 90_000L;
	/**
	 * 300,000 ms, the five minutes named in failRebootStep's message.
	 */
	private static final long REBOOT_RETRY_MS = 300_000L;
	/**
	 * elapsedRealtime when a reboot chain started, 0 when none is under way. It is static, so a
	 * re-created service instance still sees a chain already in flight.
	 */
	private static long sRebootInFlightSince;
	/**
	 * elapsedRealtime before which rebootForOrder ignores orders. It is 0 until a step fails.
	 */
	private static long sRebootRetryAfter;

	// Last step of a reboot order: the server answered whether the order is cleared.
	private void rebootStepResponse(String orderId, Boolean ok) {
		// The acknowledgement already succeeded, so the gate judges only the cleared answer. A
		// non-null result is the refusal reason and ends the chain with the cool-off.
		String gate = DeviceReboot.orderGate(true, ok);
		if (gate != null) {
			failRebootStep(gate);
			return;
		}
		// Cleared before rebooting, so if the device refuses and the fallback relaunches the app,
		// a later order is not held back by the 180 s in-flight window.
		sRebootInFlightSince = 0L;
		// The method reference runs only when the device refuses the reboot, turning the order
		// into an app relaunch.
		DeviceReboot.rebootNow(this, "remote", FORCE_REINICI,
				"server order " + FORCE_REINICI, orderId,
				this::rebootRefusedFallback);
	}

	private void failRebootStep(String why) {
		// Ends the chain and starts the cool-off. A failure at elapsed 1,000,000 ms makes
		// rebootForOrder ignore orders until 1,300,000 ms.
		sRebootInFlightSince = 0L;
		sRebootRetryAfter = SystemClock.elapsedRealtime() + REBOOT_RETRY_MS;
		refuseReboot("not rebooting: " + why
				+ ". Nothing was restarted; if the order is still pending on the server it is tried again in 5 min.");
	}

	private void refuseReboot(String detail) {
		// No brake deadline and no order, so the entry is not filed under any order and the reboot
		// log is not flushed.
		refuseReboot(detail, 0L, null, false);
	}

	/** Records why a reboot did not start and logs it once per distinct reason
	 *  (numbers in the reason are ignored for that comparison). With an order the
	 *  entry is filed under that order and the reboot log is flushed. */
	private void refuseReboot(String detail, long brakeUntilMs, String orderId,
			boolean withOrder) {
		// The order id goes in as "" when it is missing but an order applies, and as null when
		// none applies. The flush happens only when RebootLog.refused returns true for an
		// order-bound entry.
		if (RebootLog.refused(this, "remote", FORCE_REINICI, detail, brakeUntilMs,
				withOrder ? (orderId == null ? "" : orderId) : null) && withOrder) {
			RebootLog.flush(this, null);
		}
		// Digits collapse to '#', so "brake ends in 29 min" and "brake ends in 28 min" give the
		// same key and log once.
		String key = detail.replaceAll("[0-9]+", "#");
		// Only an immediate repeat is suppressed. Reasons A, B, A log three lines, because B
		// replaces the stored key.
		if (key.equals(sLastRebootRefusal)) return;
		sLastRebootRefusal = key;
		AppLogger.w("REBOOT", detail);
	}

	/**
	 * Static, so the once-per-reason logging also holds across service instances in one process.
	 */
	private static String sLastRebootRefusal;

	// Last network flavour logged, so the heartbeat logs it only when it changes.
	private static String sLastNetKind;

	/** Logs which kind of network the cobertura value was measured on, once per change. */
	private static void noteNetKind(NetKind.Reading r) {
		// The key holds kind, interface and link speed but not the signal percent. A change of
		// link speed logs a new line; a change of signal alone does not.
		String flavour = r.kind + "/" + r.iface + "/" + r.linkMbps;
		if (flavour.equals(sLastNetKind)) return;
		sLastNetKind = flavour;
		String says;
		// Any kind other than the three named ones falls to the default text.
		switch (r.kind) {
			case "wifi":
				says = "wifi" + (r.iface != null ? " (" + r.iface + ")" : "")
						+ ", signal " + r.cobertura + "%";
				break;
			case "ethernet":
				says = "wired (ethernet"
						+ (r.iface != null ? ", " + r.iface : "")
						+ (r.linkMbps != null ? ", " + r.linkMbps + " Mbit/s" : ", link speed not readable")
						+ "). cobertura is 0 because there is no radio to measure, not because the link is bad.";
				break;
			case "mobile":
				says = "mobile data, signal " + r.cobertura + "%";
				break;
			default:
				says = "unknown (no default network, or a VPN hiding what carries it);"
						+ " cobertura 0 means nothing";
		}
		AppLogger.i("NETKIND", "network: " + says);
	}

	/**
	 * A 180,000 ms window: a chain started at 10,000 ms blocks ticks until 190,000 ms, after which
	 * a new one may start even if the old one never answered.
	 */
	private void rebootForOrder(String url, String usuari, String num_serie, String orderId) {
		// A reboot already under way, or a failed one still cooling off: nothing to do this tick.
		long nowMs = SystemClock.elapsedRealtime();
		if (sRebootInFlightSince > 0 && nowMs - sRebootInFlightSince < 180_000L) return;
		// Cool-off after a failed step, set by failRebootStep.
		if (nowMs < sRebootRetryAfter) return;

		// A non-null result means the brake for this order still holds. The refusal is filed under
		// the order with the brake's end time, and nothing is sent.
		String brake = DeviceReboot.orderBrakeRefusal(this, orderId);
		if (brake != null) {
			refuseReboot("not rebooting for the server's order yet: " + brake
					+ ". The order stays pending on the server.",
					DeviceReboot.brakeUntilMs(this), orderId, true);
			return;
		}

		// Only a log line: when a general brake exists but the order brake passed, the order goes
		// ahead.
		if (orderId != null && DeviceReboot.brakeRefusal(this) != null) {
			AppLogger.i("REBOOT", "forced order " + orderId
					+ " from staff or the Administrador: the 30-min brake does not apply to a new order id");
		}

		// Marked before the asynchronous requests, so the next minute's check or another caller
		// does not start a second chain while this one waits for replies.
		sRebootInFlightSince = nowMs;

		AppLogger.i("REBOOT",
				"The server ordered a reboot and this device can reboot ("
				+ DeviceReboot.capabilityIfKnown(this)
				+ "): acknowledging the order, then confirming the server has cleared it,"
				+ " then rebooting the device");
		// The steps are chained through callbacks: acknowledgement, then the order-cleared check,
		// then rebootStepResponse. Each step runs only after the previous reply.
		sendRestartAck(url, usuari, num_serie, acked -> {
			// Boolean.TRUE.equals treats both false and null as a failed acknowledgement.
			if (!Boolean.TRUE.equals(acked)) {
				// orderGate with a failed acknowledgement yields the reason text for the cool-off.
				failRebootStep(DeviceReboot.orderGate(false, null));
				return;
			}
			confirmOrderCleared(url, usuari, num_serie,
					cleared -> rebootStepResponse(orderId, cleared));
		});
	}

	/** Asks the playlist service whether the restart order is cleared: true when
	 *  force_reinici is 0, false when it is still set, null when the answer is
	 *  missing or the request failed. */
	private void confirmOrderCleared(String baseUrl, String usuari, String num_serie, BoolCallback cb) {
		// Sends the same signed playlist request as a sync, including version and the
		// PlantillaItems declarations, but only force_reinici is read from the reply.
		long ts = System.currentTimeMillis() / 1000L;
		String secret = HmacHelper.getOrCreateToken(this);
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("usr", usuari);
		params.put("ref", num_serie);
		params.put("accio", "playlist");
		params.put("version", APP_VERSION);
		PlantillaItems.declare(params);
		String url = HmacHelper.buildSignedUrlV2(baseUrl + "suport/WebServiceTabletV2Android.php",
		                                         "playlist", num_serie, ts, params, "", secret);
		// Created lazily, because this can run before estic_viu has set the shared queue.
		if (queue == null) queue = MySingleton.getInstance(this).getRequestQueue();
		queue.add(new JsonObjectRequest(Request.Method.GET, url, null,
				response -> orderClearedResponse(cb, response),
				error -> cb.done(null)));
	}

	/**
	 * A missing "error" defaults to 1 and counts as failure. {"error":0,"force_reinici":0} gives
	 * true, {"error":0,"force_reinici":1} gives false, and {"error":0} or {"force_reinici":0} give
	 * null.
	 */
	static void orderClearedResponse(BoolCallback cb, JSONObject response) {
		if (response != null && response.optInt("error", 1) == 0
				&& response.has("force_reinici")) {
			cb.done(response.optInt("force_reinici", 1) == 0);
			return;
		}
		cb.done(null);
	}

	/**
	 * Sends the same signed esticViu/reinici=1 call as the acknowledgement, but the reply is only
	 * logged and does not steer anything.
	 */
	private void reportRestartDone(String url, String usuari, String num_serie) {
        long timestamp = System.currentTimeMillis() / 1000L;
        String secret = HmacHelper.getOrCreateToken(this);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("usr", usuari);
        params.put("ref", num_serie);
        params.put("accio", "esticViu");
        params.put("reinici", "1");
        String url_restart = HmacHelper.buildSignedUrlV2(url + "suport/WebServiceTabletV2Android.php",
                                                          "esticViu", num_serie, timestamp, params, "", secret);

        // Offline, no request goes out, but hem_reiniciat is still set below.
        if (isNetworkConnected(AutoStartUp.this))
        {
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url_restart,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
							// La resposta pot ser un nombre (0 = ok) o un JSON amb "msg" o "status".
							try {
								// A plain number is read as a status: 0 is accepted, anything else
								// is logged as not authorized.
								int ok = Integer.parseInt(response.trim());
								if (ok != 0) {
									AppLogger.e(TAG, "heartbeat \u2192 device not authorized (forcing re-onboarding)");
								}
							} catch (NumberFormatException nfe) {
								// A non-numeric body is tried as JSON. "invalid signature" gets
								// its own message, and any non-zero status counts as not
								// authorized.
								try {
									JSONObject obj = new JSONObject(response.trim());
									if ("invalid signature".equals(obj.optString("msg"))) {
										AppLogger.e(TAG, "Invalid token \u2014 unlock device in the management panel");
									} else if (obj.has("status") && obj.optInt("status", 1) != 0) {
										AppLogger.e(TAG, "heartbeat \u2192 device not authorized (forcing re-onboarding)");
									}
								} catch (Exception e) { /* no es JSON, ignorem */ }
							}
                        }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
			// Uses the static queue, which estic_viu fills when the service starts its loops.
			queue.add(stringRequest);
        }
        // Set whether or not the request went out. The next heartbeat reports reinici=1 and then
        // resets it to 0.
        hem_reiniciat = 1;
    }

    /**
     * Unlike confirmOrderCleared, a network error answers FALSE rather than null, so any failed
     * acknowledgement ends the chain.
     */
    private void sendRestartAck(String baseUrl, String usuari, String num_serie, BoolCallback cb) {
        long timestamp = System.currentTimeMillis() / 1000L;
        String secret = HmacHelper.getOrCreateToken(this);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("usr", usuari);
        params.put("ref", num_serie);
        params.put("accio", "esticViu");
        params.put("reinici", "1");
        String url = HmacHelper.buildSignedUrlV2(baseUrl + "suport/WebServiceTabletV2Android.php",
                                                 "esticViu", num_serie, timestamp, params, "", secret);
        // Created lazily, for the same reason as in confirmOrderCleared.
        if (queue == null) queue = MySingleton.getInstance(this).getRequestQueue();
        queue.add(new StringRequest(Request.Method.GET, url,
                response -> cb.done(DeviceReboot.isAuthorizedStatus(response)),
                error -> cb.done(Boolean.FALSE)));
    }

    // Mira cada minut si és l'hora d'un reinici programat.
    public void mirar_reinici() {

        // Read once and captured by the runnable, so preference changes are seen only when
        // mirar_reinici builds a new runnable.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AutoStartUp.this);
        final String usr_pref = sharedPref.getString("usuari", "num_serie_tablet");
        final String num_serie_pref = sharedPref.getString("num_serie", "num_serie_tablet");
        final String url_pref = sharedPref.getString("url", "url_tablet");

        // Checks the day table and the restart time, then reposts itself one minute later.
        myRunnableReinici = new Runnable() {
            @Override
            public void run() {

                Calendar calendar = Calendar.getInstance();
                // DAY_OF_WEEK runs 1..7 starting on Sunday, hence the day-1 index into
                // dies_setmana.
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                if (dies_setmana[day-1] == 1) // si és un dia seleccionat en el reinici
                {
                    // primer veiem que agafem les hores
                    DateFormat dateFormatHores = new SimpleDateFormat("H");
                    DateFormat dateFormatMinut = new SimpleDateFormat("m");
                    DateFormat dateFormatSegon = new SimpleDateFormat("s");

                    // The "H" and "m" patterns give unpadded numbers, so 03:05 formats as 3 and 5.
                    int hours = Integer.parseInt(dateFormatHores.format(calendar.getTime()));
                    int minuts = Integer.parseInt(dateFormatMinut.format(calendar.getTime()));
                    int segons = Integer.parseInt(dateFormatSegon.format(calendar.getTime()));

                    // ara agafem les hores que hi ha als preferences i les comparem
                    String[] parts = hora.split(":");
                    // Only hour and minute are compared. For hora "3:05" the parts are "3" and
                    // "05"; parseInt turns "05" into 5, so this matches at 03:05 on a selected
                    // day.
                    if (hours == Integer.parseInt(parts[0])
                            && minuts == Integer.parseInt(parts[1]))  {
                        // estem a l'hora de fer el reinici ara

                        AppLogger.i(TAG, "scheduled restart triggered at " + hora);
						// Goes through fem_el_reinici without an order id, so the capability check
						// decides between a device reboot and an app relaunch.
						fem_el_reinici( url_pref,  usr_pref,  num_serie_pref);

                    }

                }

                // Reposted on every tick, whether or not the restart fired.
                handler_reinici.postDelayed(this, 60000); // torno a mirar el reinici d'aqui a 1 minut
            }
        };

        // The first check runs at once on the calling thread; later ones run from handler_reinici.
        myRunnableReinici.run();

    }

    /**
     * Used only below API 31; onCreate registers it for signal-strength changes and onDestroy
     * unregisters it.
     */
    public class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged(signalStrength);
            // Stores the raw GSM signal value from the platform, not a percentage.
            AutoStartUp.this.mSignalStrength = signalStrength.getGsmSignalStrength();

        }

    }

    public LocationListener LocListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Stays null on API 31+, which is why onDestroy checks it before unregistering.
     */
    MyPhoneStateListener mPhoneStatelistener;
    TelephonyManager mTelephonyManager;


    /** Logs the reboot capability this device reported, and what a restart order will do. */
    static void logRebootCapability(DeviceReboot.Capability cap) {
        String action;
        // Three outcomes: no reboot support means an app restart, otherwise a reboot either
        // through su or without it.
        if (!cap.canReboot()) action = "restarts the app";
        else action = cap.viaRoot() ? "reboots the device through su" : "reboots the device";
        AppLogger.i("REBOOT", "reboot capability: " + cap
                + " - a restart order or the schedule " + action);
    }

     /** Applies the kiosk lockdown settings; runs on its own thread at startup. */
     private void applyKioskSettings() {
         // Runs on the KioskLockdown thread started in onCreate, so applying the lockdown does not
         // hold up service creation.
         KioskLockdown.applyFromPrefs(this);
         ImmersiveCling.preconfirmIfRooted(this);
     }

     static void logTapEnvelopeError(final String batchId, final VolleyError error) {
         // A null error logs "?" instead of a message.
         AppLogger.w(TAG, "tap envelope upload failed batch_id=" + batchId + ": "
                 + (error == null ? "?" : error.getMessage()));
     }

     /** The device refused to reboot: relaunch the app instead. */
     private void rebootRefusedFallback(String because) {
         // Logged as an error because the order turns into an app relaunch instead of a reboot.
         AppLogger.e("REBOOT", "the device did not reboot: " + because
                 + ". Relaunching the app instead; the server already holds the acknowledgement.");
         // No completion callback here, so no restart report follows this relaunch.
         RemoteRestart.request(this, FORCE_REINICI + " (reboot refused)", null);
     }

    /**
     * Opaque handle from TelephonyCallbackS.register on API 31+. It is handed back to unregister
     * in onDestroy and stays null on older APIs or when registration failed.
     */
    private Object mSignalCallback;

    // Sends one tap envelope as a form-encoded POST signed with HmacHelper.
    private void postTapEnvelope(final RequestQueue queue, final String token,
            final String user, final String serial, final String baseUrl,
            final String body, final String batchId, final File file,
            final int dropped, final int entries) {
        // The envelope travels URL-encoded in a single "batch" form field. The same postBody
        // string goes to the signer and out through getBody.
        String encodedBody;
        // Java always supports UTF-8, so the raw-body fallback is effectively never used.
        try { encodedBody = URLEncoder.encode(body, "UTF-8"); }
        catch (UnsupportedEncodingException uee) { encodedBody = body; }
        final String postBody = "batch=" + encodedBody;

        long timestamp = System.currentTimeMillis() / 1000L;
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("usr", user);
        params.put("ref", serial);
        params.put("accio", "taplog");
        String url = HmacHelper.buildSignedUrlV2(
                baseUrl + "suport/WebServiceTabletV2Android.php",
                "taplog", serial, timestamp, params, postBody, token);

        // A null file marks the coverage envelope, which has no batch file on disk.
        AppLogger.i(TAG, "tap envelope attempt batch_id=" + batchId
                + " taps=" + entries + " dropped=" + dropped
                + (file == null ? " (coverage)" : " file=" + file.getName()));

        queue.add(new StringRequest(Request.Method.POST, url,
                response -> {
                    // Every reply is sorted into one of the TapLog.Reply kinds before any file
                    // handling.
                    TapLog.Reply reply = TapLog.classifyReply(response);
                    // Any parseable reply means the server answered.
                    if (reply != TapLog.Reply.UNPARSEABLE) {
                        InteractionV2.noteServerAnswered();
                    }
                    switch (reply) {
                        // Stored and duplicate both mean the server holds the batch. Only then is
                        // the file deleted, the dropped count it carried cleared, and its refusal
                        // record forgotten; a coverage envelope has nothing to clean up.
                        case STORED:
                        case DUPLICATE:
                            JSONObject obj = null;
                            // Parsed only to log the counts, each of which shows -1 when missing
                            // or unparseable.
                            try { obj = new JSONObject(response); } catch (Exception ex) { }
                            if (file != null) {
                                file.delete();
                                TapLog.clearDropped(AutoStartUp.this, dropped);
                                TapLog.forgetRefusal(AutoStartUp.this, batchId);
                            }
                            AppLogger.i(TAG, "taps accepted batch_id=" + batchId
                                    + " result=" + (reply == TapLog.Reply.DUPLICATE
                                            ? "duplicate" : "stored")
                                    + " stored=" + (obj == null ? -1 : obj.optInt("stored", -1))
                                    + " rejected=" + (obj == null ? -1 : obj.optInt("rejected", -1))
                                    + " duplicate=" + (obj == null ? -1 : obj.optInt("duplicate", -1))
                                    + (file != null ? " - deleted " + file.getName()
                                                   : " (coverage)"));
                            break;
                        // The file stays on disk. The refusal is counted with wall-clock time, and
                        // the logged backoff is whole minutes by integer division, so 90,000 ms
                        // shows as 1.
                        case REFUSED: {
                            String reason = "", serverMsg = "";
                            try {
                                JSONObject o = new JSONObject(response);
                                reason = o.optString("reason", "");
                                serverMsg = o.optString("msg", "");
                            } catch (Exception ex) { }
                            // A refused file is kept and retried after a backoff.
                            int refusals = 0;
                            if (file != null) {
                                refusals = TapLog.noteRefused(AutoStartUp.this, batchId, System.currentTimeMillis());
                            }
                            AppLogger.w(TAG, "tap envelope REFUSED batch_id=" + batchId
                                    + " reason=" + reason + " msg=" + serverMsg
                                    + (file != null
                                            ? " refusals=" + refusals
                                              + " next_retry_in_min="
                                              + (TapLog.refusalBackoffMs(refusals) / 60000L)
                                            : "")
                                    + (file == null ? " (coverage)" : " - keeping " + file.getName()));
                            break;
                        }
                        // The server answered but did not store the batch; the file stays for the
                        // next upload period without any refusal being counted.
                        case TRANSIENT: {
                            // Not stored this time; the file is kept for the next period.
                            String msg = "";
                            long code = -1;
                            try {
                                JSONObject o = new JSONObject(response);
                                msg = o.optString("msg", "");
                                code = o.optLong("error", -1);
                            } catch (Exception ex) { }
                            AppLogger.w(TAG, "tap envelope not stored (transient)"
                                    + " batch_id=" + batchId + " error=" + code
                                        + " msg=" + msg
                                        + (file == null ? " (coverage)" : " - keeping " + file.getName()));
                            break;
                        }
                        // At most 80 characters of the body are logged, with newlines turned into
                        // spaces to keep one log line.
                        default:
                            AppLogger.w(TAG, "tap envelope reply unparseable batch_id="
                                    + batchId + " body="
                                    + (response == null ? "null"
                                       : response.substring(0, Math.min(80, response.length()))
                                          .replace('\n', ' '))
                                    + (file == null ? " (coverage)" : " - keeping " + file.getName()));
                            break;
                    }
                },
                error -> logTapEnvelopeError(batchId, error)) {
            @Override public byte[] getBody() {
                // Returns the exact form string signed above; the default charset is used only if
                // UTF-8 were missing.
                try { return postBody.getBytes("UTF-8"); }
                catch (UnsupportedEncodingException e) { return postBody.getBytes(); }
            }
            @Override public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        });
    }

    private String tapEnvelopeMode() {
        // Combines the app mode with the kiosk_mode preference; TapLog decides the value sent as
        // "m".
        return TapLog.envelopeMode(AppState.mode(),
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("kiosk_mode", ""));
    }

    /** Whether the declared touch capability is a finger or a stylus. */
    private boolean tapTouchDeclared() {
        String cap = TouchCapability.describe(this);
        // Only "finger" or "stylus" counts as declared touch; any other description sends touch=0.
        return "finger".equals(cap) || "stylus".equals(cap);
    }

    /** Starts the heartbeat loop. */
    public void estic_viu (String usuari, String num_serie, String url, float min_estic_viu)
    {
        // Set before the first run, because sendHeartbeat adds to the static queue without
        // creating it.
        queue = MySingleton.getInstance(this).getRequestQueue();

        // A fresh runnable each call. onStartCommand has already removed the old one's pending
        // post.
        myRunnableViu = new AutoStartUpLocationCallback(
                this,
                usuari,
                num_serie,
                url,
                min_estic_viu
        );

        // The first run happens at once on the calling thread; sendHeartbeat then reposts whatever
        // myRunnableViu holds.
        myRunnableViu.run();
    }

    /** Starts the playlist sync loop, delaying the first request when the same one was sent recently. */
    public void nou_sincronitza_playlist(String usuari, String num_serie, String url, float min_playlist,
            String url_estat, String folder) {
        // An interval of 0 or less turns playlist sync off: no runnable is built and myRunnable
        // keeps its previous value.
        if (min_playlist > 0.0F) {
            queue = MySingleton.getInstance(this).getRequestQueue();
            myRunnable = new PlaylistPollTask(this, usuari, num_serie, url, folder, url_estat, min_playlist);
            // The interval in ms is minutes × 60,000, so min_playlist 1.5 gives 90,000.
            // PlaylistPoll compares the key and the last send time to decide how long the first
            // request waits.
            long firstDelayMs = PlaylistPoll.firstDelayMs(PlaylistPoll.key(url, usuari, num_serie),
                    SystemClock.elapsedRealtime(), lastPlaylistPollKey, lastPlaylistPollAt,
                    Math.round(60.0F * min_playlist * 1000.0F));
            // Zero or less means the same request was not sent recently, so the first poll runs at
            // once.
            if (firstDelayMs <= 0L) {
                myRunnable.run();
                return;
            }
            // Elapsed time is logged in ms and the wait in whole seconds, by integer division.
            AppLogger.i("PLAYLIST", "same request sent " + (SystemClock.elapsedRealtime() - lastPlaylistPollAt)
                    + " ms ago; next one in " + firstDelayMs / 1000L + " s");
            handler_playlist.postDelayed(myRunnable, firstDelayMs);
        }
    }

    public void fem_el_reinici(final String url, final String usuari, final String num_serie) {
        // Forwards with a null order id, as the scheduled restart does.
        fem_el_reinici(url, usuari, num_serie, null);
    }

    public void fem_el_reinici(final String url, final String usuari, final String num_serie, final String orderId) {
        // Reboot the device when it can, relaunch the app when it cannot,
        // and wait while the capability is not known yet.
        DeviceReboot.Capability cap = DeviceReboot.capabilityIfKnown(this);
        // With the capability not yet known, nothing is logged to RebootLog and nothing is sent.
        // The next call decides again.
        if (cap == null) {
            AppLogger.i("REBOOT", "Restart order: waiting for the root check before deciding between a"
                    + " device reboot and an app restart; the order stays pending");
            return;
        }
        // A device that can reboot goes through the guarded order chain.
        if (cap.canReboot()) {
            rebootForOrder(url, usuari, num_serie, orderId);
            return;
        }
        // The refusal is recorded first, then the app is relaunched, and the restart is reported
        // to the server afterwards.
        RebootLog.refused(this, "remote", FORCE_REINICI, cap.reason + ": this device cannot reboot itself"
                + " (reboot_cap=" + cap.cap + "); the app is relaunched instead");
        relaunchUi(FORCE_REINICI, url, usuari, num_serie);
    }

    // Relaunches the app and then reports the restart to the server.
    private void relaunchUi(String reason, String url, String usuari, String num_serie) {
        // reportRestartDone is passed as the completion callback of the relaunch request.
        RemoteRestart.request(this, reason,
                () -> reportRestartDone(url, usuari, num_serie));
    }

    private void fetchIpLocation(IpLocationCallback callback) {
        // When IP geolocation is not allowed, the callback gets 0,0 and no request is made.
        if (!PanelSettings.ipGeolocationAllowed(PreferenceManager.getDefaultSharedPreferences(this))) {
            callback.onResult(0.0, 0.0);
            return;
        }
        long now = System.currentTimeMillis();
        // Reused for one hour: a fix stored at time T answers every call until T+3,599,999 ms.
        // Failures are never cached, so each call after one makes a new request.
        if (cachedIpTimestamp > 0L && now - cachedIpTimestamp < IP_LOCATION_CACHE_MS) {
            callback.onResult(cachedIpLat, cachedIpLon);
            return;
        }
        if (queue == null) queue = MySingleton.getInstance(this).getRequestQueue();
        // The lookup is a plain GET to a public IP geolocation service; the reply is parsed in
        // onIpLocationResponse.
        StringRequest request = new StringRequest(Request.Method.GET, "https://ipwho.is/",
                response -> onIpLocationResponse(callback, response),
                error -> ipLocationFailed(callback, error));
        queue.add(request);
    }

    static void ipLocationFailed(IpLocationCallback callback, VolleyError error) {
        // When the error has no message, its class name is logged instead.
        AppLogger.w(TAG, "IP geolocation request failed: "
                + (error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName()));
        callback.onResult(0.0, 0.0);
    }

    private void onIpLocationResponse(IpLocationCallback callback, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // "success" defaults to true, so a reply that lacks it but has both coordinates is
            // accepted.
            if (obj.optBoolean("success", true) && obj.has("latitude") && obj.has("longitude")) {
                // The cache is written only here, and the timestamp last, right before the
                // callback.
                cachedIpLat = obj.getDouble("latitude");
                cachedIpLon = obj.getDouble("longitude");
                cachedIpTimestamp = System.currentTimeMillis();
                AppLogger.i(TAG, "IP geolocation: " + cachedIpLat + "," + cachedIpLon);
                callback.onResult(cachedIpLat, cachedIpLon);
                return;
            }
            AppLogger.w(TAG, "IP geolocation API returned no coords");
            callback.onResult(0.0, 0.0);
        } catch (Exception e) {
            AppLogger.w(TAG, "IP geolocation parse error: " + e.getMessage());
            callback.onResult(0.0, 0.0);
        }
    }

    // Brings the service back to the foreground an hour after it was dropped on timeout.
    private void maybeRepromoteForeground() {
        // Returns early if never demoted, if below API VANILLA_ICE_CREAM, or if under 3,600,000 ms
        // have passed. A demotion at elapsed 5,000,000 allows re-promotion from 8,600,000.
        if (fgsDemotedAt == 0L || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                || SystemClock.elapsedRealtime() - fgsDemotedAt < 3_600_000L) {
            return;
        }
        try {
            // A false result is turned into an exception, so both kinds of failure go through the
            // same catch.
            if (!startForegroundCompat()) throw new IllegalStateException("startForeground refused");
            fgsDemotedAt = 0L;
            AppLogger.i(TAG, "FGS re-promoted \u2014 dataSync budget freed up again");
        } catch (Throwable e) {
            // On failure the clock restarts, so the next attempt waits another full hour.
            fgsDemotedAt = SystemClock.elapsedRealtime();
            AppLogger.w(TAG, "FGS re-promotion refused, will retry: " + e);
        }
    }

    /** False when the service could not be promoted. */
    private boolean startForegroundCompat() {
        Notification notification;
        try {
            // If the regular notification cannot be built, a minimal one is tried. Only when that
            // also fails does the method give up.
            notification = ServiceNotification.build(this);
        } catch (Throwable e) {
            try {
                AppLogger.e(TAG, "notification build failed, using a plain one: " + e);
                notification = ServiceNotification.minimal(this);
            } catch (Throwable e1) {
                AppLogger.e(TAG, "startForeground failed: " + e1);
                return false;
            }
        }
        try {
            // A type of 0 means no foreground service type applies for this SDK, so the untyped
            // startForeground is used.
            int type = ForegroundType.forSdk(Build.VERSION.SDK_INT);
            if (type != 0) {
                ServiceCompat.startForeground(this, FG_NOTIFICATION_ID, notification, type);
                return true;
            }
            startForeground(FG_NOTIFICATION_ID, notification);
            return true;
        } catch (Throwable e) {
            AppLogger.e(TAG, "startForeground failed: " + e);
            return false;
        }
    }

    private void scheduleNextLogUpload(Runnable runnable) {
        // Ignores a runnable that uploadLogs has already replaced, so at most one upload chain
        // stays alive.
        if (runnable != myRunnableLogs) {
            return;
        }
        // Removing first keeps at most one pending post of this runnable.
        handler_logs.removeCallbacks(runnable);
        handler_logs.postDelayed(runnable, LOG_UPLOAD_INTERVAL_MINUTES * 60_000L);
    }

    // Envia el batec amb la posicio i l'estat del dispositiu, i programa el seguent.
    private void sendHeartbeat(double lat, double lon, String user, String code, String url, float min_estic_viu) {

        long timestamp = System.currentTimeMillis()/1000L;
        String secret = HmacHelper.getOrCreateToken(this);

        // Next scheduled restart in UTC, empty when the restart is off.
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // proxim stays empty when the scheduled restart is off; otherwise it carries the next
        // restart time in UTC.
        boolean reiniciActiu = sharedPref.getBoolean("restart", false);
        String proxim = "";
        if (reiniciActiu) {
            proxim = RestartScheduler.formatProximUtc(
                    RestartScheduler.nextRestartAt(this));
        }

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("usr", user);
        params.put("ref", code);
        params.put("accio", "gps");
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lon));
        params.put("version", APP_VERSION);
        // Reports a restart recorded by reportRestartDone. The flag is reset below once the URL is
        // built, so it is reported once even if this request fails.
        params.put("reinici", String.valueOf(hem_reiniciat));
        // Combines the last radio value with the current network to give cobertura and the network
        // kind.
        NetKind.Reading net = NetKind.read(this, mSignalStrength);
        params.put("cobertura", String.valueOf(net.cobertura));
        // Which network the cobertura above was measured on.
        params.put("net_kind", net.kind);
        // Link speed is sent only when NetKind could read it.
        if (net.linkMbps != null) params.put("net_link_mbps", String.valueOf(net.linkMbps));
        noteNetKind(net);
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("webview", WebViewInfo.majorAsParam(this));
        params.put("model", Build.DEVICE);
        params.put("uptime", String.valueOf(SystemClock.elapsedRealtime() / 1000L));
        params.put("proxim", proxim);
        DeviceReboot.putHeartbeatFields(params, DeviceReboot.capabilityIfKnown(this));
        // Restart calendar in UTC, plus the current UTC offset when known.
        String[] restartUtc = RestartSchedule.report(this);
        params.put("restart_days_utc", restartUtc[0]);
        params.put("restart_time_utc", restartUtc[1]);
        if (restartUtc[2] != null) params.put("utc_offset_min", restartUtc[2]);
        params.put("touch", TouchCapability.describe(this));
        params.put("touch_seen", TapLog.everSeenTouch(this) ? "1" : "0");
        String tvKind = TvSupport.kind(this);
        // The tv parameter is sent only when TvSupport reports a kind.
        if (!tvKind.isEmpty()) params.put("tv", tvKind);
        DisplaySize.putCurrent(this, params);
        Distribution.addHeartbeatParams(this, params);
        String signed_url = HmacHelper.buildSignedUrlV2(url + "suport/WebServiceTabletV2Android.php",
                                                        "gps", code, timestamp, params, "", secret);
        hem_reiniciat = 0; // ja he informat del reinici
        // The override sees every network response Volley parses, so ClockSkew reads the headers
        // before the JSON body reaches onHeartbeatResponse.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                signed_url, null, this::onHeartbeatResponse,
                AutoStartUp::logHeartbeatError) {

			@Override
			public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				ClockSkew.noteHeaders(response);
				return super.parseNetworkResponse(response);
			}
		};
        queue.add(jsonObjReq);
        AppLogger.i(TAG, "heartbeat sent");

        // cridem de nou el batec a l'interval que toca
        handler_estic_viu.removeCallbacks(myRunnableViu);
        // The interval in minutes becomes ms: min_estic_viu 0.5 gives 30,000. The next beat is
        // scheduled at once and does not wait for this reply.
        handler_estic_viu.postDelayed(myRunnableViu, Math.round(min_estic_viu * 60 * 1000));
    }

    // Hands the heartbeat reply to every module that reads commands from it.
    private void onHeartbeatResponse(JSONObject response) {
        // Any reply counts as the server answering, even one with an invalid signature.
        InteractionV2.noteServerAnswered();
        // An invalid signature goes to ClockSkew, and none of the command modules below sees the
        // reply.
        if (response != null && "invalid signature".equals(response.optString("msg"))) {
            ClockSkew.onInvalidSignature(this, "heartbeat");
            return;
        }
        InteractionV2.noteHeartbeatReply(this, response);
        // A screenshot is taken only when the reply sets screenshot to 1. Its failure is caught so
        // the remaining handlers still run.
        if (response != null && response.optInt("screenshot", 0) == 1) {
            try {
                ScreenshotCapture.capture(this);
            } catch (Throwable e) {
                AppLogger.e("SCREENSHOT", "Dispatch failed: " + e);
            }
        }
        // Each module reads its own fields from the same reply, in this fixed order.
        KioskCommands.handleHeartbeatResponse(this, response);
        CleanMedia.handleHeartbeatResponse(this, response);
        LogBundle.handleHeartbeatResponse(this, response);
        Distribution.onHeartbeatResponse(this, response);
        LicenseGuard.handleHeartbeatResponse(this, response);
        ScreenControl.handleServerResponse(this, response);
        IdleDim.handleServerResponse(this, response);
    }

    // Uploads the pending taps.jsl batches, or a coverage envelope when none went up.
    public void uploadTapLog(final String user, final String serial,
                                 final String baseUrl) {
        // When tap logging is off, nothing is sent, not even the coverage envelope.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("taplog_enabled", true)) {
            return;
        } else {
            // Refusal records are swept and the current tap log sealed before the pending files
            // are listed.
            TapLog.sweepRefusals(AutoStartUp.this);
            TapLog.sealForUpload(AutoStartUp.this);
            File[] files = TapLog.pending(AutoStartUp.this);

            final String secret = HmacHelper.getOrCreateToken(this);
            final RequestQueue queue = MySingleton.getInstance(this).getRequestQueue();

            // Refused batches wait out their backoff before they are tried again.
            long now = System.currentTimeMillis();
            // Splits the files into those due now and those still waiting out a refusal backoff. A
            // file with no batch id counts as due so the loop below can drop it.
            java.util.ArrayList<File> due = new java.util.ArrayList<>();
            int awaiting = 0;
            for (File f : files) {
                String bid = TapLog.batchIdOf(f);
                if (bid.isEmpty() || TapLog.dueForAttempt(AutoStartUp.this, bid, now)) {
                    due.add(f);
                } else {
                    awaiting++;
                }
            }
            if (awaiting > 0) {
                AppLogger.i(TAG, "tap upload: " + awaiting
                        + " refused batch(es) waiting out their backoff, "
                        + due.size() + " due");
            }

            // The dropped-tap count rides on the newest file that goes up.
            File newest = due.isEmpty() ? null : due.get(due.size() - 1);
            // Whether a batch went up that has not been refused before.
            boolean sentTouch = false;

            // Each due file is read, split and, when anything remains, posted. Files that cannot
            // be read or built are deleted.
            for (File f : due) {
                String batchId = TapLog.batchIdOf(f);
                // Without a batch id the server reply cannot be tied back to the file, so it is
                // deleted unsent.
                if (batchId.isEmpty()) {
                    AppLogger.w(TAG, "tap batch has no recoverable batch_id,"
                            + " dropping: " + f.getName());
                    f.delete();
                    continue;
                }
                String raw;
                try {
                    // One read into an array sized to the file length. A read returning 0 or less
                    // deletes the file as empty.
                    byte[] content = new byte[(int) f.length()];
                    FileInputStream fis = new FileInputStream(f);
                    if (fis.read(content) > 0) {
                        raw = new String(content, "UTF-8");
                    } else {
                        f.delete();
                        fis.close();
                        continue;
                    }
                    fis.close();
                } catch (Exception e) {
                    AppLogger.w(TAG, "tap batch unreadable, dropping: " + f.getName());
                    f.delete();
                    continue;
                }

                // The dropped-tap count rides only on the last entry of due, taken as the newest;
                // every other file sends 0.
                int dropped = f == newest ? TapLog.droppedCount(AutoStartUp.this) : 0;

                String body;
                int entryCount;
                try {
                    boolean sendV2 = InteractionV2.sendV2();
                    boolean sendActs = InteractionV2.sendActs();
                    // splitBatch separates taps, views and acts according to what the server
                    // accepts.
                    TapLog.Split split = TapLog.splitBatch(raw, sendV2, sendActs);

                    // The file is skipped without being deleted, so it is tried again on the next
                    // upload.
                    if (!sendV2 && (split.viewLines > 0 || split.actLines > 0)
                            && InteractionV2.holdViewsForCapability()) {
                        AppLogger.i(TAG, "tap batch with views held until the server"
                                + " capability is known: " + f.getName());
                        continue;
                    }
                    // These views are left out of the envelope, and they are lost for good once
                    // the file is stored and deleted.
                    if (!sendV2 && split.viewLines > 0) {
                        AppLogger.w(TAG, "server does not take taplog v2: "
                                + split.viewLines + " view(s) discarded from " + f.getName());
                    }
                    // Acts not sent and not already counted as over are only logged. With 10 act
                    // lines, 6 kept and 1 over, 3 are reported as left out.
                    if (split.actLines > split.acts.length() + split.actsOver) {
                        AppLogger.i(TAG, "server does not advertise taplog_act: "
                                + (split.actLines - split.acts.length() - split.actsOver)
                                + " act(s) left out of " + f.getName());
                    }
                    JSONArray entries = split.taps;

                    // When nothing is left to send, the file is deleted without a request.
                    if (entries.length() == 0 && split.views.length() == 0
                            && split.acts.length() == 0) {
                        // Nothing left to send in this batch.
                        f.delete();
                        continue;
                    }

                    JSONObject envelope = new JSONObject();
                    // Version 2 is used only when the server takes taplog v2.
                    envelope.put("v", sendV2 ? 2 : 1);
                    envelope.put("batch_id", batchId);
                    envelope.put("now", System.currentTimeMillis());
                    TimeZone tz = TimeZone.getDefault();
                    // The offset is in minutes: a zone two hours ahead gives 7,200,000 / 60,000 =
                    // 120.
                    envelope.put("utc_offset_min", tz.getOffset(System.currentTimeMillis()) / 60000);
                    // The dropped count adds the acts that were over the limit to the taps dropped
                    // before logging.
                    envelope.put("dropped", dropped + split.actsOver);
                    envelope.put("touch", tapTouchDeclared() ? 1 : 0);
                    envelope.put("touch_seen", TapLog.everSeenTouch(AutoStartUp.this) ? 1 : 0);
                    envelope.put("m", tapEnvelopeMode());
                    envelope.put("taps", entries);
                    // Views are attached only in v2, and acts only when the server also takes
                    // them.
                    if (sendV2 && split.views.length() > 0) {
                        envelope.put("views", split.views);
                    }
                    if (sendV2 && sendActs && split.acts.length() > 0) {
                        envelope.put("acts", split.acts);
                    }
                    entryCount = entries.length();
                    body = envelope.toString();
                } catch (Exception e) {
                    AppLogger.w(TAG, "could not build tap batch, dropping: "
                            + f.getName());
                    f.delete();
                    continue;
                }

                // Posted asynchronously; the file is deleted or kept later in the reply handler.
                postTapEnvelope(queue, secret, user, serial, baseUrl, body, batchId,
                        f, dropped, entryCount);
                // Checked right after queuing, before any reply, so it reflects earlier refusals.
                // A batch never refused before counts as a new touch batch.
                if (TapLog.refusalCount(AutoStartUp.this, batchId) == 0) sentTouch = true;
            }

            // Coverage envelope with no taps, sent when no batch went up this time.
            if (!sentTouch) {
                try {
                    // A fresh random id of 32 hex characters: the UUID with its dashes removed.
                    String coverageId = UUID.randomUUID().toString().replace("-", "");
                    JSONObject envelope = new JSONObject();
                    envelope.put("v", 1);
                    envelope.put("batch_id", coverageId);
                    envelope.put("now", System.currentTimeMillis());
                    TimeZone tz = TimeZone.getDefault();
                    envelope.put("utc_offset_min", tz.getOffset(System.currentTimeMillis()) / 60000);
                    envelope.put("touch", tapTouchDeclared() ? 1 : 0);
                    envelope.put("touch_seen", TapLog.everSeenTouch(AutoStartUp.this) ? 1 : 0);
                    envelope.put("dropped", 0);
                    envelope.put("m", tapEnvelopeMode());
                    envelope.put("taps", new JSONArray());
                    postTapEnvelope(queue, secret, user, serial, baseUrl,
                            envelope.toString(), coverageId, null, 0, 0);
                } catch (Throwable e) {
                    AppLogger.w(TAG, "tap coverage envelope not sent: " + e);
                }
            }
        }
    }

    // Starts the periodic log upload.
    public void uploadLogs(final String usuari, String num_serie, String url) {

        // Removes the old runnable's pending post. Replacing the field below also makes
        // scheduleNextLogUpload ignore that runnable.
        handler_logs.removeCallbacks(myRunnableLogs);

        myRunnableLogs = new AutoStartUpFetchCallback(
                this,
                usuari,
                num_serie,
                url
        );
        // The first upload runs at once; the runnable's later runs are meant to go through
        // scheduleNextLogUpload.
        myRunnableLogs.run();
    }

    // Uploads the pending play event batches.
    public void uploadPlayLog(final String user, final String serial,
                                  final String baseUrl) {
        // When play logging is off, nothing is sealed or sent.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("playlog_enabled", true)) {
            return;
        } else {
            // The current play log is sealed before the pending files are listed.
            PlayLog.sealForUpload(AutoStartUp.this);
            File[] files = PlayLog.pending(AutoStartUp.this);

            final String secret = HmacHelper.getOrCreateToken(this);
            final RequestQueue queue = MySingleton.getInstance(this).getRequestQueue();

            for (File f : files) {
                String raw;
                try {
                    byte[] content = new byte[(int) f.length()];
                    FileInputStream fis = new FileInputStream(f);
                    try {
                        // One read into an array sized to the file length. The finally block
                        // closes the stream on every path, including the empty-file continue.
                        if (fis.read(content) > 0) {
                            raw = new String(content, "UTF-8");
                        } else {
                            f.delete();
                            continue;
                        }
                    } finally {
                        fis.close();
                    }
                } catch (Exception e) {
                    AppLogger.w(TAG, "play batch unreadable, dropping: " + f.getName());
                    f.delete();
                    continue;
                }

                // One JSON event per line; they travel together in one envelope.
                String body;
                try {
                    JSONArray events = new JSONArray();
                    // One JSON object per line. Blank lines are skipped, and a line that does not
                    // parse is dropped on its own.
                    for (String line : raw.split("\n")) {
                        if (line.trim().isEmpty()) continue;
                        try {
                            events.put(new JSONObject(line));
                        } catch (Exception ex) {
                            // A corrupt line is skipped; the rest of the batch still goes up.
                        }
                    }
                    // A batch with no valid line is deleted unsent.
                    if (events.length() == 0) {
                        f.delete();
                        continue;
                    }
                    JSONObject envelope = new JSONObject();
                    envelope.put("v", 1);
                    envelope.put("now", System.currentTimeMillis());
                    envelope.put("events", events);
                    body = envelope.toString();
                } catch (Exception e) {
                    AppLogger.w(TAG, "could not build play batch, dropping: "
                            + f.getName());
                    f.delete();
                    continue;
                }

                String encodedBody;
                try { encodedBody = URLEncoder.encode(body, "UTF-8"); }
                catch (UnsupportedEncodingException uee) { encodedBody = body; }
                // Sent as a single "batch" form field. The same string is signed and returned by
                // getBody.
                final String postBody = "batch=" + encodedBody;

                long timestamp = System.currentTimeMillis() / 1000L;
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("usr", user);
                params.put("ref", serial);
                params.put("accio", "playlog");
                String url = HmacHelper.buildSignedUrlV2(
                    baseUrl + "suport/WebServiceTabletV2Android.php",
                    "playlog", serial, timestamp, params, postBody, secret);

                // playEventsUploaded deletes the file only on error 0, so any other reply or a
                // network error keeps it for the next run.
                queue.add(new StringRequest(Request.Method.POST, url,
                        response -> playEventsUploaded(f, response),
                        AutoStartUp::logPlayLogUploadError) {
                    @Override
                    public byte[] getBody() {
                        try { return postBody.getBytes("UTF-8"); }
                        catch (UnsupportedEncodingException e) { return postBody.getBytes(); }
                    }
                    @Override
                    public String getBodyContentType() {
                        return "application/x-www-form-urlencoded; charset=UTF-8";
                    }
                });
            }
        }
    }

    /** Puja els crash reports pendents. */
    public void uploadCrashReports(final String usuari, final String num_serie, final String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // When crash reports are off, pending reports stay on disk.
        if (!sp.getBoolean("crash_reports_enabled", true)) return;
        File[] files = CrashReporter.pending(this);
        // With no reports, the token and queue are never fetched.
        if (files.length == 0) return;
        final String secret = HmacHelper.getOrCreateToken(this);
        final RequestQueue queue = MySingleton.getInstance(this).getRequestQueue();
        for (final File f : files) {
			String content;
			try {
				byte[] raw = new byte[(int) f.length()];
				// try-with-resources closes the stream even on the empty-file continue.
				try (FileInputStream in = new FileInputStream(f)) {
					if (in.read(raw) <= 0) { f.delete(); continue; }
				}
				content = new String(raw, "UTF-8");
			} catch (Exception e) { AppLogger.w(TAG, "crash report unreadable, dropping: " + f.getName()); f.delete(); continue; }
            String encodedContent;
            try { encodedContent = URLEncoder.encode(content, "UTF-8"); }
            catch (UnsupportedEncodingException ex) { encodedContent = content; }
            // Sent as a "report" form field, signed together with the URL like the other POSTs.
            final String postBody = "report=" + encodedContent;
            long timestamp = System.currentTimeMillis() / 1000L;
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("usr", usuari);
            params.put("ref", num_serie);
            params.put("accio", "crash_report");
            String signed_url = HmacHelper.buildSignedUrlV2(
                url + "suport/WebServiceTabletV2Android.php",
                "crash_report", num_serie, timestamp, params, postBody, secret);
            // crashReportUploaded deletes the file only on error 0; other replies and errors keep
            // it.
            queue.add(new StringRequest(Request.Method.POST, signed_url,
                    response -> crashReportUploaded(f, response),
                    AutoStartUp::logCrashUploadError) {
                @Override public byte[] getBody() {
                    try { return postBody.getBytes("UTF-8"); }
                    catch (UnsupportedEncodingException ex) { return postBody.getBytes(); }
                }
                @Override public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Records the instance for getIntance but returns null, so a binding client gets no
        // interface.
        instace = this;
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myService = this;
        sRunning = true;
        // Comes before the rest of setup, because a service started with startForegroundService
        // must call startForeground promptly. The result is not checked here.
        startForegroundCompat();
        AppLogger.init(getApplicationContext());
        // On API 30+ the screenshot accessibility service must be enabled for full-screen
        // captures, so its absence is logged at startup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !ScreenshotAccessibilityService.isEnabled(getApplicationContext())) {
            AppLogger.w("SCREENSHOT", "Full-screen captures disabled \u2014 enable '" + getString(R.string.app_name)
                    + "' in Settings \u2192 Accessibility for captures that work even when the kiosk app is not foreground.");
        }
        AppLogger.logAppStart(APP_VERSION, String.valueOf(BuildConfig.VERSION_CODE));
        SecurePrefs.get(getApplicationContext());
        // Lets RebootLog record this process start before anything else happens in the service.
        RebootLog.onProcessStart(this);
        try {
            // ContextCompat adds the export flag that newer API levels ask for on runtime
            // registration. A failure only costs the shutdown record.
            ContextCompat.registerReceiver(this, shutdownReceiver,
                    new IntentFilter(Intent.ACTION_SHUTDOWN), ContextCompat.RECEIVER_EXPORTED);
        } catch (Throwable e) {
            AppLogger.w(TAG, "could not watch for shutdown: " + e);
        }
        NoSuspend.start(this);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // API 31+ uses the telephony callback; older devices use the PhoneStateListener subclass
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                mSignalCallback = TelephonyCallbackS.register(this, mTelephonyManager,
                        strength -> mSignalStrength = strength);
            } catch (Throwable e) {
                AppLogger.w(TAG, "registerTelephonyCallback failed: " + e);
            }
        } else {
            mPhoneStatelistener = new MyPhoneStateListener();
            mTelephonyManager.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int stopPlayer = sharedPref.getInt("pref_stop_player", 0);
        if (sharedPref.getString("folder_settings", "carpeta") != "carpeta") {
            carpeta = sharedPref.getString("folder_settings", "carpeta");
        }
        AppLogger.i(TAG, "service onCreate");
        LicenseGuard.start(this);
        RestartScheduler.scheduleNext(this);
        // The capability is logged once DeviceReboot knows it, which may be after onCreate
        // returns.
        DeviceReboot.whenKnown(this, AutoStartUp::logRebootCapability);
        ScreenControl.onProcessStart(this);
        ScreenSchedule.onProcessStart(this);
        // Lockdown settings are applied off the main thread.
        new Thread(this::applyKioskSettings, "KioskLockdown").start();
        AppLogger.i(TAG, "first-time playlist cleanup: " + isFirstTime);
        // Once per process, removes media files whose download never finished.
        if (isFirstTime) {
            // Esborra els fitxers a mig descarregar (sense el seu marcador .ok).
            String folderPref = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("folder_settings", "Carpeta1234");
            File dir;
            // The default folder name maps to "/0" under external storage; any other value is
            // taken as an absolute path from the root.
            if (folderPref.equals("Carpeta1234")) {
                dir = new File(Environment.getExternalStorageDirectory() + "/0");
            } else {
                dir = new File("/".concat(folderPref));
            }
            if (dir.exists() && dir.isDirectory()) {
                String[] names = dir.list();
                for (int i = 0; i < names.length; i++) {
                    // Protected agent state files are never considered for deletion.
                    if (!AgentStateFiles.isProtected(dir, names[i], getFilesDir())) {
                        // Each file's marker is its whole name plus ".ok": "clip.mp4" looks for
                        // "clip.mp4.ok". Markers themselves stay.
                        String okName = PlaylistCurrent.okName(names[i]);
                        // A file is deleted only when it is not itself a marker, its marker is
                        // missing, and video_mode is "1". "clip.mp4" without "clip.mp4.ok" is
                        // removed; "clip.mp4.ok" is kept.
                        if (!names[i].endsWith(".ok") && !new File(dir, okName).exists()
                                && sharedPref.getString("video_mode", "0").equals("1")) {
                            AppLogger.i(TAG, "removing partial media (no .ok marker): " + names[i]);
                            new File(dir, names[i]).delete();
                        }
                    }
                }
            }
            isFirstTime = false;
        }
        File folder = new File(carpeta);
        // The player may start only on a paired device, judged from url, user, serial and kiosk
        // mode.
        boolean serviceMayStartPlayer = PlayerStart.serviceMayStartPlayer(
                sharedPref.getString("url", "url_tablet"),
                sharedPref.getString("usuari", ""),
                sharedPref.getString("num_serie", ""),
                sharedPref.getString("kiosk_mode", ""));
        if (!serviceMayStartPlayer) {
            AppLogger.i(TAG, "not paired yet: no player launch, the pairing screen stays up");
        }
        // All four conditions must hold. PlayerStart.claim is asked last, so it is consulted only
        // when the others pass.
        if (folder.isDirectory() && serviceMayStartPlayer && stopPlayer == 0 && PlayerStart.claim("service")) {
            AppLogger.i(TAG, "launching player activity");
            // Web kiosk mode opens the browser activity; any other mode opens the media player.
            Class<?> activity = "web".equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("kiosk_mode", "")) ? KioskBrowserActivity.class : PlayerActivity.class;
            Intent intent = new Intent(getApplicationContext(), activity);
            // A start from a Service context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP reuses an
            // existing instance at the top of its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so isRunning turns false before teardown.
        sRunning = false;
        try {
            unregisterReceiver(shutdownReceiver);
        } catch (Throwable e) { }
        NoSuspend.stop(this);
        // The signal listener registered in onCreate goes with this instance.
        TelephonyCallbackS.unregister(mTelephonyManager, mSignalCallback);
        // Only the pre-API 31 listener is unregistered here; the callback handle went to
        // TelephonyCallbackS above.
        if (mPhoneStatelistener != null) mTelephonyManager.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_NONE);
        AppLogger.i(TAG, "service onDestroy");
        // Pending loop posts are removed so none runs against this destroyed instance.
        handler_estic_viu.removeCallbacks(myRunnableViu);
        handler_playlist.removeCallbacks(myRunnable);
        handler_logs.removeCallbacks(myRunnableLogs);
        if (reinici && hora != "hora") {
            handler_reinici.removeCallbacks(myRunnableReinici);
        }
        // After an operator exit, the service stops here and is not started again.
        if (sOperatorExit) {
            AppLogger.i(TAG, "operator exit: service stopped and not restarted");
            return;
        }
        // Es torna a engegar el servei.
        Intent intent = new Intent(getApplicationContext(), AutoStartUp.class);
        // Otherwise the service starts itself again, which runs onCreate and onStartCommand on a
        // new instance.
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLogger.w(TAG, "service onLowMemory \u2014 cancelling background runnables");
        // Cancels the three loops and then asks the system to start the service again.
        handler_estic_viu.removeCallbacks(myRunnableViu);
        handler_playlist.removeCallbacks(myRunnable);
        handler_logs.removeCallbacks(myRunnableLogs);
        // The service still exists, so this only delivers a new onStartCommand, which rebuilds the
        // loops.
        Intent intent = new Intent(getApplicationContext(), AutoStartUp.class);
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.i(TAG, "onStartCommand");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String usuari = sharedPref.getString("usuari", "");
        String num_serie = sharedPref.getString("num_serie", "");
        String url = sharedPref.getString("url", "url_tablet");
        // Sync interval in minutes, stored as a string and "1" when unset; the heartbeat's "batec"
        // is read the same way.
        float min_playlist = Float.parseFloat(sharedPref.getString("sync_playlist", "1"));
        // Status URL left unsigned and ending in "estat=", so the playlist task can append the
        // state value.
        String url_estat = url + "suport/WebServiceTabletV2Android.php?usr=" + HmacHelper.urlEnc(usuari)
                + "&ref=" + HmacHelper.urlEnc(num_serie) + "&accio=estat&estat=";
        float min_estic_viu = Float.parseFloat(sharedPref.getString("batec", "1"));
        // Resolves the media folder step by step, saving any replacement so later reads agree.
        carpeta = sharedPref.getString("folder_settings", "");
        if (carpeta.isEmpty()) {
            carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/0";
        }
        String mediaFolder = Distribution.mediaFolder(this, carpeta);
        if (!mediaFolder.equals(carpeta)) {
            AppLogger.w(TAG, "folder_settings outside app storage on this build, using: ".concat(mediaFolder));
            carpeta = mediaFolder;
            sharedPref.edit().putString("folder_settings", carpeta).apply();
        }
        // Only when the folder is missing and cannot be created does the code fall back to app
        // storage, the external files dir first and internal files otherwise.
        if (!new File(carpeta).exists() && !new File(carpeta).mkdirs()) {
            File externalFilesDir = getExternalFilesDir(null);
            carpeta = (externalFilesDir == null ? getFilesDir() : externalFilesDir).getAbsolutePath();
            AppLogger.w(TAG, "folder_settings unreachable, using: " + carpeta);
            sharedPref.edit().putString("folder_settings", carpeta).apply();
            new File(carpeta).mkdirs();
        }
        AppLogger.i(TAG, "Storage folder: " + carpeta + " exists=" + new File(carpeta).exists());
        // Old posts are removed before estic_viu and nou_sincronitza_playlist build new runnables,
        // so repeated start commands do not stack loops.
        handler_estic_viu.removeCallbacks(myRunnableViu);
        handler_playlist.removeCallbacks(myRunnable);
        reinici = sharedPref.getBoolean("restart", false);
        hora = sharedPref.getString("preferences_time", "hora");
        // The day table is rebuilt only when the restart is on, a time is set and no restart
        // report is pending.
        if (reinici && hora != "hora" && hem_reiniciat == 0) {
            // Dies de la setmana en que toca el reinici.
            Set<String> dies = sharedPref.getStringSet("dies", null);
            if (dies != null) {
                String[] diesArray = dies.toArray(new String[dies.size()]);
                // Cleared first, so days removed from the preference stop counting.
                for (int i = 0; i < dies_setmana.length; i++) {
                    dies_setmana[i] = 0;
                }
                for (int i = 0; i < diesArray.length; i++) {
                    // Day strings "1".."7" become indexes 0..6.
                    dies_setmana[Integer.parseInt(diesArray[i]) - 1] = 1;
                }
            }
        }
        // The heartbeat starts first and sets the shared queue; playlist sync, log upload and
        // crash reports follow.
        estic_viu(usuari, num_serie, url, min_estic_viu);
        nou_sincronitza_playlist(usuari, num_serie, url, min_playlist, url_estat, carpeta);
        uploadLogs(usuari, num_serie, url);
        uploadCrashReports(usuari, num_serie, url);
        KioskWatchdog.start(this);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTimeout(int startId) {
        // Called when a foreground service of this type reaches its time limit; the foreground
        // state must be dropped at once.
        AppLogger.w(TAG, "dataSync FGS hit the Android 15 6h/24h cap \u2014 dropping foreground state to avoid"
                + " ForegroundServiceDidNotStopInTimeException. Playback continues while PlayerActivity is visible.");
        try {
            // STOP_FOREGROUND_REMOVE exists from API 24; older versions use the boolean form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Throwable e) {
            AppLogger.e(TAG, "stopForeground on timeout failed: " + e);
        }
        // Marks the demotion time, so maybeRepromoteForeground can try again an hour later.
        fgsDemotedAt = SystemClock.elapsedRealtime();
        AppState.note("fgs_timeout");
    }

    // Static forwarders to private members and reply handlers, used by the callback classes.
    static void rebootStepResponse(AutoStartUp up, String orderId, Boolean ok) { up.rebootStepResponse(orderId, ok); }
    /**
     * Forwarders expose private instance methods and the small reply handlers to the separate
     * callback classes.
     */
    static void rebootRefusedFallback(AutoStartUp up, String because) { up.rebootRefusedFallback(because); }
    static void reportRestartDoneFor(AutoStartUp up, String url, String usuari, String num_serie) { up.reportRestartDone(url, usuari, num_serie); }
    static void handleHeartbeatReply(AutoStartUp up, JSONObject response) { up.onHeartbeatResponse(response); }
    static void ipLocationParsed(AutoStartUp up, IpLocationCallback callback, String response) { up.onIpLocationResponse(callback, response); }
    static void setSignalStrength(AutoStartUp up, int strength) { up.mSignalStrength = strength; }
    /**
     * Same mapping as the acknowledgement lambda in sendRestartAck: the status text decides.
     */
    static void restartAckResponse(BoolCallback cb, String response) { cb.done(DeviceReboot.isAuthorizedStatus(response)); }
    /**
     * A network error counts as a failed acknowledgement.
     */
    static void onRestartAckError(BoolCallback cb, VolleyError error) { cb.done(Boolean.FALSE); }
    /**
     * A network error leaves the cleared state unknown, as in confirmOrderCleared.
     */
    static void notifyOrderClearFailed(BoolCallback cb, VolleyError error) { cb.done(null); }

    static void logHeartbeatError(VolleyError error) {
        // A null error logs "?" instead of a message.
        AppLogger.w(TAG, "heartbeat failed: " + (error == null ? "?" : error.getMessage()));
    }

    static void logPlayLogUploadError(VolleyError error) {
        AppLogger.w(TAG, "play event upload failed: " + (error == null ? "?" : error.getMessage()));
    }

    static void logCrashUploadError(VolleyError error) {
        AppLogger.w(TAG, "crash report upload failed: " + (error == null ? "?" : error.getMessage()));
    }

    /**
     * The file is deleted only when the reply parses and error is 0. Anything else leaves it for
     * the next upload.
     */
    static void playEventsUploaded(File f, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.optInt("error", 1) == 0) {
                f.delete();
                AppLogger.i(TAG, "play events uploaded: " + f.getName()
                        + " stored=" + obj.optInt("stored", -1)
                        + " duplicate=" + obj.optInt("duplicate", -1));
            }
        } catch (Exception e) { }
    }

    /**
     * Same rule as playEventsUploaded: only a JSON reply with error 0 deletes the report.
     */
    static void crashReportUploaded(File f, String response) {
        try {
            if (new JSONObject(response).optInt("error", 1) == 0) {
                f.delete();
                AppLogger.i(TAG, "crash report uploaded: " + f.getName());
            }
        } catch (Exception e) { }
    }

    // Access for the heartbeat, playlist and log runnables.

    public static void accessActualitzaEstat(AutoStartUp up, String usuari, int estat) {
        // Lets the playlist callback report sync state through the signed status call.
        up.actualitza_estat(usuari, estat);
    }

    public static void accessFetchIpLocation(AutoStartUp up, IpLocationCallback callback) {
        up.fetchIpLocation(callback);
    }

    public static boolean accessIsConnectingToInternet(AutoStartUp up) {
        return up.isConnectingToInternet();
    }

    public static void accessMaybeRepromoteForeground(AutoStartUp up) {
        // Lets the heartbeat runnable retry foreground promotion on each beat.
        up.maybeRepromoteForeground();
    }

    public static void accessRelaunchUiStopPlayer(AutoStartUp up, String url, String usuari, String num_serie) {
        // Relaunches the app with the stop-player reason and reports the restart once it is done.
        up.relaunchUi(STOP_PLAYER, url, usuari, num_serie);
    }

    public static void accessScheduleNextLogUpload(AutoStartUp up, Runnable runnable) {
        // The runnable passes itself, so stale runnables are ignored inside scheduleNextLogUpload.
        up.scheduleNextLogUpload(runnable);
    }

    public static void accessSendHeartbeat(AutoStartUp up, double lat, double lon, String user, String code,
            String url, float min_estic_viu) {
        up.sendHeartbeat(lat, lon, user, code, url, min_estic_viu);
    }

    public static RequestQueue getQueue() {
        // Null until estic_viu, nou_sincronitza_playlist or a lazy request method has set it.
        return queue;
    }

    public static boolean isDebug(AutoStartUp up) {
        return up.debug;
    }

    public static boolean isLoggedOfflineSkip(AutoStartUp up) {
        return up.loggedOfflineSkip;
    }

    public static void setLastPlaylistPollAt(AutoStartUp up, long lastPlaylistPollAt) {
        // elapsedRealtime of the playlist request just sent, read by the next
        // nou_sincronitza_playlist.
        up.lastPlaylistPollAt = lastPlaylistPollAt;
    }

    public static void setLastPlaylistPollKey(AutoStartUp up, String lastPlaylistPollKey) {
        // Key of the last request, built the same way as PlaylistPoll.key is called in
        // nou_sincronitza_playlist.
        up.lastPlaylistPollKey = lastPlaylistPollKey;
    }

    public static void setLoggedOfflineSkip(AutoStartUp up, boolean loggedOfflineSkip) {
        up.loggedOfflineSkip = loggedOfflineSkip;
    }
}

/*
 * Polls the server for the playlist on a repeating cycle. Each run builds a signed playlist
 * request from the stored user, serial and base URL, records which poll it is and when, enqueues
 * it on the shared Volley queue and posts itself again on handler_playlist. Replies go to
 * PlaylistResponseListener, errors are only logged, and each parsed response's Date header is
 * passed to ClockSkew.
 */
package valdalor.rds;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

class PlaylistPollTask implements Runnable {
    public PlaylistPollTask(AutoStartUp service, String usrPref, String numSeriePref, String urlPref, String carpetaDescarga, String urlEstatPlaylist, float sincroPlaylist) {
        this.autoStartUp = service;
        this.usrPref = usrPref;
        this.numSeriePref = numSeriePref;
        this.urlPref = urlPref;
        this.carpetaDescarga = carpetaDescarga;
        this.urlEstatPlaylist = urlEstatPlaylist;
        this.sincroPlaylist = sincroPlaylist;
    }

    final AutoStartUp autoStartUp;
    final String usrPref;
    final String numSeriePref;
    final String urlPref;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    final String carpetaDescarga;
    final String urlEstatPlaylist;
    final float sincroPlaylist;

    @Override
    public void run() {
        long tsSeconds = System.currentTimeMillis() / 1000L;
        // The timestamp is in Unix seconds; it and the token both go into buildSignedUrlV2
        // together with params.
        String seed = HmacHelper.getOrCreateToken(autoStartUp);

        final Map<String, String> params = new LinkedHashMap<>();
        params.put("usr", usrPref);
        params.put("ref", numSeriePref);
        params.put("accio", "playlist");
        params.put("version", BuildConfig.VERSION_NAME);
        PlantillaItems.declare(params);

        String url = HmacHelper.buildSignedUrlV2(
                urlPref + "suport/WebServiceTabletV2Android.php",
                "playlist", numSeriePref, tsSeconds, params, "", seed);

        AppLogger.i("PLAYLIST", "Request → ref=" + numSeriePref + " ts=" + tsSeconds);

        // Key and time are stored before the request goes out; elapsedRealtime is monotonic, so
        // wall-clock changes do not shift the recorded time.
        AutoStartUp.setLastPlaylistPollKey(autoStartUp, PlaylistPoll.key(urlPref, usrPref, numSeriePref));
        AutoStartUp.setLastPlaylistPollAt(autoStartUp, android.os.SystemClock.elapsedRealtime());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new PlaylistResponseListener(this), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Falls back to the error's class name when there is no message, and appends the
                // HTTP status when a response came back.
                String msg = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
                if (error.networkResponse != null) msg += " HTTP " + error.networkResponse.statusCode;
                AppLogger.e("PLAYLIST", "Volley error: " + msg);
            }
        }) {
            @Override
            public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Notes the server Date before the body is parsed, for each response Volley
                // parses.
                ClockSkew.noteHeaders(response);
                return super.parseNetworkResponse(response);
            }
        };
        AutoStartUp.getQueue().add(jsonObjectRequest);

        // Reschedules whatever the request's outcome is; sincroPlaylist is in minutes, so 0.5
        // posts the next run after 30000 ms.
        autoStartUp.handler_playlist.postDelayed(this, Math.round(sincroPlaylist * 60 * 1000));
    }
}

/*
 * Holds one Volley request queue for the process, built on first use from the application context,
 * whose HTTP stack hands each new connection to ApiTokenHeader before Volley uses it.
 */
package valdalor.rds;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** The app's one Volley queue, on the application context. */
public final class MySingleton {

    /**
     * Built by the first getInstance call and kept after that; getInstance is synchronized so two
     * threads cannot build two queues.
     */
    private static MySingleton instance;
    private final RequestQueue requestQueue;

    private MySingleton(final Context app) {
        // Every connection gets the api token header when it is a signed v2 request.
        requestQueue = Volley.newRequestQueue(app, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection conn = super.createConnection(url);
                // Runs before Volley sets up and opens the connection, while headers can still be
                // added.
                ApiTokenHeader.apply(conn, app);
                return conn;
            }
        });
    }

    public static synchronized MySingleton getInstance(Context ctx) {
        if (instance == null) {
            Context app = ctx.getApplicationContext();
            // Uses the given context when getApplicationContext returns null.
            instance = new MySingleton(app != null ? app : ctx);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}

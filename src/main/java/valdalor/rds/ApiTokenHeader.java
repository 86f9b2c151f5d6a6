package valdalor.rds;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Añade la cabecera del token de API a las peticiones v2 (sig_v=2).
 */
final class ApiTokenHeader {
    static final String NAME = "X-RDS-Api-Token";
    private static final String V2_PATH = "/suport/WebServiceTabletV2Android.php";

    private ApiTokenHeader() {}

    public static boolean appliesTo(URL url) {
        if (url == null) return false;
        String path = url.getPath();
        // Only the path suffix is checked; the host and the scheme are not.
        if (path == null || !path.endsWith(V2_PATH)) return false;
        String query = url.getQuery();
        if (query == null) return false;
        // The whole parameter must match exactly, so "sig_v=20" or an encoded form does not count.
        for (String part : query.split("&")) {
            if (part.equals("sig_v=2")) return true;
        }
        return false;
    }

    public static void apply(HttpURLConnection conn, Context ctx) {
        // All other URLs are sent without the token header.
        if (conn == null || !appliesTo(conn.getURL())) return;
        try {
            conn.setRequestProperty(NAME, HmacHelper.getOrCreateToken(ctx));
        } catch (RuntimeException e) {
            // Sin token, la petición sigue sin la cabecera.
            AppLogger.w("ApiTokenHeader", "api_token header not added: "
                    + e.getClass().getSimpleName());
        }
    }
}

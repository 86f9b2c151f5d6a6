package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The server side of a test, on 127.0.0.1: answers each path (the part after the last '/' before
 * '?', or the accio parameter when there is one) with the body set for it, "{"error":0}" otherwise,
 * and records every request as "METHOD path?query" with its body.
 */
final class TestServer implements AutoCloseable {

    static final class Call {
        final String line;
        final byte[] body;
        final Map<String, List<String>> headers;

        Call(String line, byte[] body, Map<String, List<String>> headers) {
            this.line = line;
            this.body = body;
            this.headers = headers;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = readAll(ex.getRequestBody());
            String query = ex.getRequestURI().getRawQuery();
            String path = ex.getRequestURI().getPath();
            calls.add(new Call(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query), body,
                    ex.getRequestHeaders()));
            byte[] reply = replies.get(key(path, query));
            if (reply == null) reply = replies.get(path.substring(path.lastIndexOf('/') + 1) + "?" + query);
            if (reply == null) reply = replies.get(path.substring(path.lastIndexOf('/') + 1));
            if (reply == null) reply = "{\"error\":0}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
    }

    /** The base URL, as the app's `url` preference holds it. */
    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * A device paired with this server (the prefs pairing writes, user demo, device TAB1), with the
     * logger started and the outside IP geolocation off; commit() the editor.
     */
    SharedPreferences.Editor pair(Context app) {
        AppLogger.init(app);
        return PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", url())
                .putString("usuari", "demo").putString("num_serie", "TAB1").putBoolean("ip_geolocation", false);
    }

    /** Answers an accio, or a file name such as "start.php" (with its query, if given), with this body. */
    TestServer reply(String accioOrFile, String body) {
        return reply(accioOrFile, body.getBytes(StandardCharsets.UTF_8));
    }

    TestServer reply(String accioOrFile, byte[] body) {
        replies.put(accioOrFile, body);
        return this;
    }

    /** The calls whose line contains the text, e.g. "accio=gps". */
    List<Call> callsWith(String text) {
        List<Call> out = new CopyOnWriteArrayList<>();
        for (Call c : calls) if (c.line.contains(text)) out.add(c);
        return out;
    }

    /** The device's own launcher, its home app (the kiosk is home only where it was chosen). */
    static void stockLauncherIsHome(Context app) {
        android.content.pm.ResolveInfo home = new android.content.pm.ResolveInfo();
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        home.nonLocalizedLabel = "Launcher";
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_HOME), home);
    }

    /** The media folder, on a disk with room for the downloads. */
    static java.io.File mediaFolder(Context app) {
        java.io.File media = new java.io.File(app.getFilesDir(), "media");
        media.mkdirs();
        org.robolectric.shadows.ShadowStatFs.registerStats(media, 100_000, 50_000, 50_000);
        return media;
    }

    /** stubs/bin/su appends every line it is given here: what reached the device's shell. */
    static final java.io.File SU_LOG = new java.io.File("target/su.log");

    /** What reached the device's shell since the log had the given length. */
    static String suLogSince(long mark) {
        try {
            byte[] all = SU_LOG.isFile() ? java.nio.file.Files.readAllBytes(SU_LOG.toPath()) : new byte[0];
            return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Runs the main looper (where Volley delivers) until the condition holds or 30 s pass (a busy machine). */
    static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    private static String key(String path, String query) {
        if (query == null) return path;
        for (String kv : query.split("&")) {
            if (kv.startsWith("accio=")) return kv.substring(6);
        }
        return path;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

package valdalor.rds;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 Carga de una plantilla: sirve el documento, sus datos ({@code /dades}) y sus recursos,
 y al terminar la pagina confirma o descarta la copia offline.
 */
final class PlantillaLoad {

  static final int DOC_PENDING = 0; // el document no ha empezado / est\u00e1 en vuelo.
  static final int DOC_LIVE = 1; // documento servido en vivo
  static final int DOC_CACHED = 2; // ha caido al committed.
  static final int DOC_GONE = 3; // el servidor respondio 404/410.
  static final int DOC_FAILED = 4; // falla y sin copia offline.

  private static final Charset UTF8 = StandardCharsets.UTF_8;

  /**
   * Blank answers share this array, because Answer keeps the body it is given, so it must not be
   * modified.
   */
  static final byte[] BLANK = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title></title>" + "</head><body style=\"margin:0;background:#000\"></body></html>").getBytes(UTF8);

  public interface Fetcher {
    PlantillaFetch.Result get(String url, Map<String, String> headers);
  }

  public interface Clock {
    long now();
  }

  public static final class Answer {
    final int status;
    final String reason;
    final String mime;
    final String encoding;
    final Map<String, String> headers;
    final byte[] body;

    public Answer(int status, String mime, String enc, Map<String, String> headers, byte[] body) {
      this.status = status;
      this.reason = reasonFor(status);
      this.mime = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
      this.encoding = (enc == null || enc.isEmpty()) ? null : enc;
      this.headers = (headers == null) ? new LinkedHashMap<String, String>() : headers;
      this.body = (body == null) ? new byte[0] : body;
    }
  }

  final PlantillaItems.Item item;
  private final PlantillaCache cache;
  private final Fetcher fetcher;
  private final Clock clock;
  private final String origin; // "https://example.com" norm, o vac\u00edo
  private final String docUrl; // norm(item.url)
  private final String dadesUrl; // norm(item.url) sin barra final + "/dades"
  private final String transitUrl; // norm(item.url) sin barra final + "/transit"

  /* ---- estado (synchronized todo) ------------------------------ */
  private int doc = DOC_PENDING;
  private long copyAt = -1L; // momento del commit de la copia offline servida
  private boolean complete = true;
  private String why = "";
  private PlantillaCache.Staging staging;
  private boolean finished; // page finished

  public PlantillaLoad(PlantillaItems.Item item, PlantillaCache cache, Fetcher fetcher, Clock clock) {
    this.item = item;
    this.cache = cache;
    this.fetcher = fetcher;
    this.clock = clock;
    this.origin = originOf(item.url);
    String noBarra = norm(item.url);
    while (noBarra.endsWith("/")) noBarra = noBarra.substring(0, noBarra.length() - 1);
    this.docUrl = norm(item.url);
    this.dadesUrl = noBarra + "/dades";
    this.transitUrl = noBarra + "/transit";
  }

  /** Enruta una peticion: documento, dades o recurso; null si no se intercepta. */
  public Answer handle(String url, String method, boolean esNavegacion, Map<String, String> headersNav) {
    if (url == null) return null;
    if (method != null && !"GET".equalsIgnoreCase(method)) return null;
    // An empty origin means item.url is not http(s), so nothing is intercepted at all.
    if (origin.isEmpty() || !origin.equals(originOf(url))) return null; // otro origen: no se intercepta
    String p = norm(url);
    // Any path ending in "/transit" always goes to the network, even under another page.
    if (p.equals(transitUrl) || p.startsWith(transitUrl + "/") || p.endsWith("/transit")) return null; // transit: no se intercepta
    if (esNavegacion) {
      // Any other same-origin navigation gets the blank page instead of loading.
      return p.equals(docUrl) ? document(headersNav) : blank(); // navegaci\u00f3n a otra p\u00e1gina: vuelve a blanco.
    }
    if (p.equals(dadesUrl)) return dades(url, headersNav);
    return file(url, headersNav);
  }

  /** Carga el documento principal; si falla, sirve la copia offline comprometida. */
  private Answer document(Map<String, String> headers) {
    synchronized (this) {
      if (doc != DOC_PENDING && (doc == DOC_GONE || doc == DOC_FAILED)) return blank(); // ya se dio por perdido o fallido.
    }
    // The fetch runs outside the lock so other requests are not blocked while it waits.
    PlantillaFetch.Result live = fetcher.get(item.url, headers);
    long now = clock.now();
    if (live.ok()) {
      PlantillaCache.Staging st = cache.begin(item.url, item.stamp);
      st.put(item.url, entry(live, now)); // the document is itself a cacheable file.
      boolean closed;
      synchronized (this) {
        // Each live document load replaces the staging and resets completeness, so a reload starts
        // a fresh copy, while the page is still open.
        closed = finished;
        if (!closed) {
          if (staging != null) staging.abandon(); // el staging anterior se descarta.
          staging = st;
        }
        doc = DOC_LIVE;
        complete = true;
      }
      // Page already closed: as file() does, the fresh document goes to the committed copy.
      if (closed) {
        st.abandon();
        cache.addToCommitted(item.url, item.url, entry(live, now));
      }
      return answer(live);
    }
    // 404/410 deletes the saved copy and never falls back to it.
    if (live.status == 404 || live.status == 410) {
      cache.drop(item.url); // el servidor dice que ya no existe: se borra la copia.
      synchronized (this) {
        doc = DOC_GONE;
        why = "gone (" + live.status + ")";
      }
      return blank();
    }
    // A negative value means there is no usable committed copy. Otherwise it is the commit time,
    // kept in copyAt.
    long committedAt = cache.committedAt(item.url, item.offlineMaxH, now);
    PlantillaCache.Entry copy = (committedAt < 0) ? null : cache.get(item.url, item.url, item.offlineMaxH, now);
    // Only a saved 200 is served as the document.
    if (copy != null && copy.status == 200) {
      synchronized (this) {
        doc = DOC_CACHED;
        copyAt = committedAt;
        why = failure(live);
      }
      return answer(copy);
    }
    synchronized (this) { // ni vivo ni copia
      doc = DOC_FAILED;
      why = failure(live) + ", no offline copy";
    }
    return blank();
  }

  /** Pide los datos en vivo; con el documento desde copia, cae a los datos guardados tras ese commit. */
  private Answer dades(String url, Map<String, String> headers) {
    PlantillaFetch.Result live = fetcher.get(url, headers);
    long now = clock.now();
    PlantillaCache.Entry entry;
    if (live.ok()) {
      // Bodies without an "items" key are not stored, so they never replace saved data.
      if (hasItems(live.body)) cache.putDades(item.url, entry(live, now)); // solo se guardan respuestas con items
      return answer(live);
    }
    boolean cached;
    long committedAt;
    synchronized (this) {
      cached = doc == DOC_CACHED;
      committedAt = copyAt;
    }
    // Saved data is used only when the document came from the copy and the data was fetched
    // strictly after that copy's commit.
    if (cached && (entry = cache.dades(item.url, item.offlineMaxH, now)) != null && entry.fetched > committedAt) return answer(entry);
    return unavailable();
  }

  /** Sirve un recurso de la pagina, en vivo o desde la copia offline. */
  private Answer file(String url, Map<String, String> headers) {
    int state;
    synchronized (this) {
      state = doc;
    }
    long now = clock.now();
    PlantillaCache.Entry entry;
    // With the document from the copy, resources come from the copy first, without a network
    // request.
    if (state == DOC_CACHED && (entry = cache.get(item.url, url, item.offlineMaxH, now)) != null) return answer(entry); // documento desde copia: el recurso tambien
    PlantillaFetch.Result live = fetcher.get(url, headers);
    if (live.ok()) {
      PlantillaCache.Entry fresh = entry(live, now);
      PlantillaCache.Staging st;
      boolean closed;
      synchronized (this) {
        st = staging;
        closed = finished;
      }
      // pagina aun abierta: al staging; si no, a la copia ya comprometida.
      if (state == DOC_LIVE && st != null && !closed) st.put(url, fresh);
      else if (state == DOC_LIVE) cache.addToCommitted(item.url, url, fresh);
      return answer(live);
    }
    // Only css/js failures block the commit. A failed image still lets the copy be saved.
    if (isCode(url)) synchronized (this) {
      complete = false; // un css/js fallido deja la copia incompleta.
    }
    PlantillaCache.Entry copy = cache.get(item.url, url, item.offlineMaxH, now);
    if (copy != null) return answer(copy);
    // A 4xx/5xx with no saved copy is passed through. Status 0 or anything else becomes a 503.
    if (live.status >= 400 && live.status <= 599) return answer(live);
    return unavailable();
  }

  /**
   Cierra la carga: confirma el staging si el documento vino en vivo y completo;
   si no, lo descarta.
   <p>Es idempotente.
   @return el doc state POST-close.
   */
  public int pageFinished() {
    final PlantillaCache.Staging st;
    final boolean commit;
    final int docFinal;
    synchronized (this) {
      // A second call only reports the state. It never commits or abandons again.
      if (finished) return doc;
      finished = true;
      st = staging;
      docFinal = doc;
      commit = docFinal == DOC_LIVE && complete;
    }
    // There is no staging when the document never came live or abandon() already took it.
    if (st == null) return docFinal;
    if (commit) {
      // A failed commit is only logged. The returned state is the same.
      if (!st.commit(clock.now())) AppLogger.w("PLANTILLA", item.label() + ": offline copy not saved");
    } else st.abandon();
    return docFinal;
  }

  /** true para hojas de estilo y scripts. */
  public static boolean isCode(String url) {
    String path = stripQuery(url).toLowerCase(Locale.ROOT);
    return path.endsWith(".css") || path.endsWith(".js");
  }

  /** true si el cuerpo es un objeto JSON con clave "items". */
  public static boolean hasItems(byte[] body) {
    try {
      // Invalid JSON, a top-level array or bad input all give false.
      return new JSONObject(new String(body, UTF8)).has("items");
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   URL canonica: origen + ruta, sin query ni fragmento; vacia si no es http(s).
   */
  public static String norm(String url) {
    String origin = originOf(url);
    if (origin.isEmpty()) return "";
    String clean = stripQuery(url);
    int slash = clean.indexOf('/', clean.indexOf("://") + 3);
    return origin + (slash < 0 ? "/" : clean.substring(slash));
  }

  /**
   {@code "scheme://host"} en minusculas y sin puerto por defecto; vacio si no es http(s),
   lleva userinfo o no tiene host.
   */
  public static String originOf(String url) {
    if (url == null) return "";
    int schemeEnd = url.indexOf("://");
    if (schemeEnd <= 0) return "";
    String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
    if (!scheme.equals("http") && !scheme.equals("https")) return "";
    int stop = url.length();
    for (int i = schemeEnd + 3; i < url.length(); i++) {
      char c = url.charAt(i);
      if (c == '/' || c == '?' || c == '#') {
        stop = i;
        break;
      }
    }
    String rawHost = url.substring(schemeEnd + 3, stop);
    // URLs with userinfo get no origin and so are never intercepted.
    if (rawHost.contains("@")) return "";
    String host = rawHost.toLowerCase(Locale.ROOT);
    if (scheme.equals("https") && host.endsWith(":443")) host = host.substring(0, host.length() - 4);
    if (scheme.equals("http") && host.endsWith(":80")) host = host.substring(0, host.length() - 3);
    if (host.isEmpty()) return "";
    return scheme + "://" + host;
  }

  /** Frase de estado HTTP para el codigo. */
  public static String reasonFor(int status) {
    switch (status) {
      case 200: return "OK";
      case 404: return "Not Found";
      case 410: return "Gone";
      case 500: return "Internal Server Error";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      default:
        // Unlisted codes get a generic phrase. Anything below 400, including 0, reads "OK".
        if (status >= 500) return "Server Error";
        if (status >= 400) return "Client Error";
        return "OK";
    }
  }

  /** true si ambas URL normalizan al mismo documento. */
  public static boolean sameDocument(String a, String b) {
    String na = norm(a);
    return !na.isEmpty() && na.equals(norm(b));
  }

  /**
   Quita query y fragmento; null da "".
   */
  public static String stripQuery(String url) {
    if (url == null) return "";
    int q = url.indexOf('?');
    int f = url.indexOf('#');
    // The cut is at whichever of '?' or '#' comes first. "a?b#c" and "a#b?c" both give "a".
    int cut = (q < 0) ? f : (f < 0 ? q : Math.min(q, f));
    return cut < 0 ? url : url.substring(0, cut);
  }

  /** 503 sin cuerpo, con no-store para que no se cachee. */
  public static Answer unavailable() {
    Map<String, String> h = new LinkedHashMap<String, String>();
    h.put("Cache-Control", "no-store");
    return new Answer(503, "text/plain", "utf-8", h, new byte[0]);
  }

  /** Pagina HTML vacia con fondo negro. */
  public static Answer blank() {
    return new Answer(200, "text/html", "utf-8", null, BLANK);
  }

  // -------------------------------------------------------------------------
  // read accessors
  // -------------------------------------------------------------------------

  public synchronized int docState() {
    return doc;
  }

  public synchronized boolean wasComplete() {
    // This is true only when the document came live and no css/js failed.
    return doc == DOC_LIVE && complete;
  }

  public synchronized String why() {
    return why;
  }

  /** Marca la pagina como terminada y descarta el staging sin confirmarlo. */
  public void abandon() {
    PlantillaCache.Staging st;
    synchronized (this) {
      // Setting finished makes a later pageFinished() return without committing.
      finished = true;
      st = staging;
      staging = null;
    }
    if (st != null) st.abandon();
  }

  private static Answer answer(PlantillaFetch.Result live) {
    return new Answer(live.status, live.mime, live.encoding, live.headers, live.body);
  }

  private static Answer answer(PlantillaCache.Entry entry) {
    return new Answer(entry.status, entry.mime, entry.encoding, entry.headers, entry.body);
  }

  private static PlantillaCache.Entry entry(PlantillaFetch.Result live, long fetched) {
    return new PlantillaCache.Entry(live.status, live.mime, live.encoding, live.headers, live.body, fetched);
  }

  private static String failure(PlantillaFetch.Result live) {
    // A status of 0 or less means no response arrived, so the error text is reported instead.
    return live.status > 0 ? "HTTP " + live.status : "no answer: " + (live.error.isEmpty() ? "?" : live.error);
  }
}

/* RDS content/interaction collector. KioskCollector wraps this file and calls
 * RDSCollector.start({sink}) once the page's RDSAnalytics transport is there; the sink takes
 * JSON strings that InteractionV2.parseMessage checks: "tap" (one per touch, folded into the
 * app's own tap by its time), "view" (dwell, active time and scroll of a page, sent when the
 * page is left or hidden), "snap" (asks for a screenshot of the loaded page) and, on local PDF
 * pages only, "act" (page turns and links out).
 * A page is keyed as the app keys it: a <meta name="rds-content" content="pdf:N"> names a PDF,
 * otherwise "url:" + the first 8 bytes (hex) of the SHA-1 of the normalised URL. */
var RDSCollector = (function () {
  'use strict';
  var TOKEN = ':token', PDF_KEY = /^pdf:[1-9][0-9]{0,9}$/;
  var UUID = /^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$/;
  var JWT = /^[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{8,}$/;

  // Path segments that look like secrets (InteractionV2.urlSecretSegment).
  function secret(seg) {
    var s = seg;
    if (s.indexOf('%') >= 0) { try { s = decodeURIComponent(s); } catch (e) { /* verbatim */ } }
    if (!s || s === TOKEN) return false;
    if (s.indexOf('@') >= 0 || /^[0-9a-fA-F]{16,}$/.test(s) || UUID.test(s)
        || /^[0-9]{9,}$/.test(s) || JWT.test(s)) return true;
    if (s.length >= 20 && /^[A-Za-z0-9_-]+$/.test(s) && /[0-9]/.test(s)
        && s !== s.toLowerCase() && s !== s.toUpperCase()) return true;
    var parts = s.split(/[-_.~]/);
    for (var i = 0; i < parts.length; i++) {
      if (parts[i].length >= 16 && /[A-Za-z]/.test(parts[i])
          && parts[i].replace(/[^0-9]/g, '').length >= 3) return true;
    }
    return false;
  }

  // InteractionV2.redactPath: secret-looking segments become ":token".
  function redact(path) {
    var seg = path.split('/');
    for (var i = 1; i < seg.length; i++) {
      if ((i === 2 && (seg[1] === 'pdf' || seg[1] === 'snapshot'))
          || (i === 3 && seg[1] === 'menu' && seg[2] === 't')) {
        if (seg[i]) { seg[i] = TOKEN; continue; }
      }
      if (secret(seg[i])) seg[i] = TOKEN;
    }
    return seg.join('/');
  }

  // InteractionV2.normaliseUrl: http(s) only; lower-case scheme and host, no user info,
  // default port, query or fragment; null when it cannot be read.
  function normalise(raw) {
    if (typeof raw !== 'string') return null;
    var src = raw.trim(), se = src.indexOf('://');
    if (se <= 0) return null;
    var scheme = src.slice(0, se).toLowerCase();
    if (scheme !== 'http' && scheme !== 'https') return null;
    var rest = src.slice(se + 3), ae = rest.search(/[\/?#]/);
    if (ae < 0) ae = rest.length;
    var auth = rest.slice(0, ae), after = rest.slice(ae), host, port;
    auth = auth.slice(auth.lastIndexOf('@') + 1);
    if (auth.charAt(0) === '[') {
      var close = auth.indexOf(']');
      if (close < 0) return null;
      host = auth.slice(0, close + 1);
      var tail = auth.slice(close + 1);
      if (tail.charAt(0) === ':') port = tail.slice(1); else if (tail === '') port = ''; else return null;
    } else {
      var colon = auth.lastIndexOf(':');
      host = colon >= 0 ? auth.slice(0, colon) : auth;
      port = colon >= 0 ? auth.slice(colon + 1) : '';
    }
    host = host.toLowerCase();
    if (!host) return null;
    if (port) {
      if (!/^[0-9]{1,5}$/.test(port)) return null;
      var p = parseInt(port, 10);
      if (!(scheme === 'http' && p === 80) && !(scheme === 'https' && p === 443)) host += ':' + p;
    }
    var q = after.search(/[?#]/), path = q < 0 ? after : after.slice(0, q);
    var out = scheme + '://' + host + redact(path || '/');
    return out.length > 512 ? out.slice(0, 512) : out;
  }

  function rol(v, s) { return (v << s) | (v >>> (32 - s)); }
  function hex(v) { return ('0000000' + (v >>> 0).toString(16)).slice(-8); }

  // InteractionV2.urlKey: "url:" + the first 8 bytes of the SHA-1 of the UTF-8 text, in hex.
  function urlKey(text) {
    var b = unescape(encodeURIComponent(text)), n = b.length, i, j;
    var words = (((n + 8) >>> 6) + 1) << 4, w = [], x = [];
    for (i = 0; i < words; i++) w[i] = 0;
    for (i = 0; i < n; i++) w[i >> 2] |= b.charCodeAt(i) << (24 - (i & 3) * 8);
    w[n >> 2] |= 0x80 << (24 - (n & 3) * 8);
    w[words - 1] = n * 8;
    var h = [0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0];
    for (i = 0; i < words; i += 16) {
      var a = h[0], bb = h[1], c = h[2], d = h[3], e = h[4];
      for (j = 0; j < 80; j++) {
        x[j] = j < 16 ? w[i + j] : rol(x[j - 3] ^ x[j - 8] ^ x[j - 14] ^ x[j - 16], 1);
        var f = j < 20 ? ((bb & c) | (~bb & d)) + 0x5A827999
          : j < 40 ? (bb ^ c ^ d) + 0x6ED9EBA1
          : j < 60 ? ((bb & c) | (bb & d) | (c & d)) + 0x8F1BBCDC
          : (bb ^ c ^ d) + 0xCA62C1D6;
        var t = (rol(a, 5) + f + e + x[j]) | 0;
        e = d; d = c; c = rol(bb, 30); bb = a; a = t;
      }
      h[0] = (h[0] + a) | 0; h[1] = (h[1] + bb) | 0; h[2] = (h[2] + c) | 0;
      h[3] = (h[3] + d) | 0; h[4] = (h[4] + e) | 0;
    }
    return 'url:' + hex(h[0]) + hex(h[1]);
  }

  // The page's key, or null when the page has none (a local page without a PDF key).
  function pageKey() {
    var m = document.querySelector('meta[name="rds-content" i]');
    var v = m ? (m.getAttribute('content') || '').trim() : '';
    if (PDF_KEY.test(v)) return v;
    var n = normalise(location.href);
    return n && urlKey(n);
  }

  // The PDF page shown, from the usual "#page=N" fragment; 1 without one.
  function pdfPage() {
    var m = /[#&]page=([1-9][0-9]{0,4})\b/.exec(location.hash);
    return m ? Math.min(10000, parseInt(m[1], 10)) : 1;
  }

  function frac(v) { return Math.round(Math.min(1, Math.max(0, v)) * 10000) / 10000; }

  function start(opts) {
    var sink = opts && opts.sink;
    // Once per document: the app may evaluate the script again on the same page.
    if (typeof sink !== 'function' || document.__rdsCollector) return false;
    try {
      Object.defineProperty(document, '__rdsCollector', { value: true, enumerable: false });
    } catch (e) { return false; }
    var view = null;

    function post(o) { try { sink(JSON.stringify(o)); } catch (e) { /* never into the page */ } }
    function listen(target, type, fn) {
      EventTarget.prototype.addEventListener.call(target, type, function (ev) {
        try { fn(ev); } catch (e) { /* never into the page */ }
      }, true);
    }
    function visible() { return document.visibilityState !== 'hidden'; }
    function docHeight() { return Math.max(1, document.documentElement.scrollHeight); }

    // Starts counting a view of the current page.
    function begin() {
      var key = pageKey(), now = Date.now();
      view = key && { key: key, pdf: key.indexOf('pdf:') === 0, u: normalise(location.href), t: now,
        active: 0, since: visible() ? now : 0, sd: 0, sc: 0, lastScroll: 0,
        pages: {}, pg: pdfPage(), pgSince: now };
      depth();
    }
    function depth() {
      if (!view) return;
      var y = (window.scrollY || 0) + window.innerHeight;
      view.sd = Math.max(view.sd, frac(y / docHeight()));
    }
    function pageStat(p) { return view.pages[p] || (view.pages[p] = { p: p, ms: 0, taps: 0 }); }
    function turnPage(now) {
      pageStat(view.pg).ms += now - view.pgSince;
      view.pg = pdfPage();
      view.pgSince = now;
    }
    // Sends the view so far (the app flushes it before it navigates) and starts the next one.
    function flushView() {
      if (view) {
        var now = Date.now(), d = now - view.t;
        if (view.since) view.active += now - view.since;
        if (d > 0) {
          var m = { k: 'view', t: view.t, c: view.key, d: d, a: Math.min(view.active, d), sd: view.sd,
            sc: view.sc, dh: Math.round(docHeight() / Math.max(1, window.innerHeight) * 100) / 100 };
          if (view.pdf) {
            turnPage(now);
            m.pages = [];
            for (var p in view.pages) m.pages.push(view.pages[p]);
          } else {
            m.u = view.u;
          }
          post(m);
        }
      }
      begin();
    }

    // The first pagehide listener is the one the app's flush calls.
    listen(window, 'pagehide', flushView);
    listen(document, 'visibilitychange', function () {
      if (!view) return;
      var now = Date.now();
      if (!visible() && view.since) { view.active += now - view.since; view.since = 0; }
      else if (visible() && !view.since) view.since = now;
    });
    listen(window, 'scroll', function () {
      if (!view) return;
      var now = Date.now();
      // A pause of a second between scroll events starts a new scroll.
      if (now - view.lastScroll > 1000) view.sc++;
      view.lastScroll = now;
      depth();
    });
    listen(document, 'pointerdown', function (ev) {
      if (ev.isPrimary === false) return;
      // A page that changed its URL in place is a new view.
      if (!view || view.key !== pageKey()) flushView();
      if (!view) return;
      var de = document.documentElement;
      var m = { k: 'tap', t: Date.now(), c: view.key,
        cx: frac(ev.pageX / Math.max(1, de.scrollWidth)), cy: frac(ev.pageY / docHeight()) };
      if (view.pdf) { m.pg = view.pg; pageStat(view.pg).taps++; }
      post(m);
    });
    // PDF pages: a page turn and a link out are acts.
    listen(window, 'hashchange', function () {
      if (!view || !view.pdf || pdfPage() === view.pg) return;
      var from = view.pg;
      turnPage(Date.now());
      post({ k: 'act', t: Date.now(), c: view.key, a: 'goto', pg: from, to: view.pg });
    });
    listen(document, 'click', function (ev) {
      var a = ev.target && ev.target.closest ? ev.target.closest('a[href]') : null;
      if (!view || !view.pdf || !a || !/^https?:$/.test(a.protocol) || !a.hostname) return;
      post({ k: 'act', t: Date.now(), c: view.key, a: 'web', h: a.hostname.toLowerCase(), pg: view.pg });
    });
    // A snapshot of the page once it has loaded and settled.
    function snapLater() {
      setTimeout(function () { var k = pageKey(); if (k) post({ k: 'snap', c: k }); }, 2000);
    }
    if (document.readyState === 'loading') {
      listen(document, 'DOMContentLoaded', begin);
    } else {
      begin();
    }
    if (document.readyState === 'complete') snapLater(); else listen(window, 'load', snapLater);
    return true;
  }

  return { version: '1.1.0', start: start };
})();

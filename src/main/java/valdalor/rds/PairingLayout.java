package valdalor.rds;

/**
 * Pure sizing for the pairing screen (no Android framework). Decides how the
 * QR-code|identifiers pane is arranged from the available size and derives the
 * element sizes from the same box, so it never overflows or outgrows the
 * screen.
 */
final class PairingLayout {

    /** Two panes side-by-side (landscape, smaller screen). */
    static final int SIDE = 2;
    /** QR on top, identifiers below (portrait). */
    static final int STACKED = 1;
    /** Full oversized texts (roomy landscape screen). */
    static final int NORMAL = 0;

    /** Minimum width (dp) for the regular texts. */
    static final int NORMAL_MIN_W_DP = 700;
    /** Minimum height (dp) for the regular texts. */
    static final int NORMAL_MIN_H_DP = 400;

    private PairingLayout() {}

    /**
     * How the pane is arranged for the available size: STACKED (QR on top,
     * identifiers below) when portrait (height > width); NORMAL for a roomy
     * landscape size; SIDE (QR left, identifiers right) otherwise. A 0x0 size
     * defaults to SIDE.
     */
    public static int mode(int width, int height) {
        // A square size is not portrait and takes the landscape checks; 0x0 falls through to SIDE.
        if (height > width) return STACKED;
        // Roomy landscape (a tablet or a TV) keeps the large classic texts;
        // anything smaller uses compact texts.
        if (width >= NORMAL_MIN_W_DP && height >= NORMAL_MIN_H_DP) return NORMAL;
        return SIDE;
    }

    /** QR side in pixels: the largest multiple of one module not above {@code px}. */
    public static int qrSidePx(int px, int modules) {
        if (modules <= 0 || px <= 0) {
            return 0;
        }
        // Integer division drops the remainder so every module gets the same whole pixels: 500 px
        // with 33 modules gives 15 * 33 = 495.
        return px / modules * modules;
    }

    /**
     * Element sizes (px) for an arrangement. SIDE splits width between the QR
     * and the identifiers; STACKED splits height between the QR and the text
     * below (the instructions are shown only when they fit).
     */
    public static Sizes compact(int mode, int widthPx, int heightPx, float density,
                         int urlLines) {
        Sizes sizes = new Sizes();
        if (widthPx <= 0 || heightPx <= 0) {
            return sizes;
        }
        // A zero or negative density counts as 1, keeping the dp products below positive.
        float d = density > 0f ? density : 1f;
        // The gap is 8 dp but never under 4 px: density 0.4 gives round(3.2) = 3, raised to 4.
        int gapPx = Math.max(4, Math.round(8 * d));
        int qrSidePx;
        if (mode == STACKED) {
            // Portrait: QR on top, identifiers below; share the height.
            int capPx = Math.max(Math.round(widthPx * 0.75f), Math.round(320 * d));
            int qrPx = Math.min(Math.round(heightPx * 0.5f), capPx);
            qrPx = Math.min(qrPx, widthPx);          // never wider than the pane
            qrSidePx = Math.max(0, qrPx);
            heightPx -= qrSidePx + gapPx;            // text below the QR
        } else {
            // Landscape: QR left, identifiers right; share the width.
            int qrPx = Math.min(heightPx, Math.round(widthPx * 0.45f));
            qrSidePx = Math.max(0, qrPx);
            widthPx -= qrSidePx + gapPx;             // the right-hand text
        }
        // Keep the leftover box positive even when a degenerate size zeroed it.
        widthPx = Math.max(1, widthPx);
        heightPx = Math.max(1, heightPx);

        sizes.qrMaxPx = qrSidePx;
        // Each text is capped by the width and by the height fitted to texts.
        sizes.codePx = Math.min(Math.min(widthPx / 4.6f, heightPx * 0.34f), 120 * d);
        sizes.urlPx = Math.min(
                Math.min(widthPx / (Math.max(1, urlLines) * 0.56f), sizes.codePx * 0.36f),
                24 * d);
        sizes.statusPx = Math.min(sizes.urlPx * 0.85f, 14 * d);
        // The title is shown only when the text box allows it.
        float heightDp = heightPx / d;
        float widthDp = widthPx / d;
        sizes.showTitle = heightDp >= 220 && widthDp >= 240;
        sizes.titlePx = Math.min(Math.min(widthPx / 9.6f, sizes.codePx * 0.45f), 26 * d);
        // The instructions only in portrait, and only when the text box is large enough.
        sizes.showInstructions = mode == STACKED && heightDp >= 360 && widthDp >= 280;
        return sizes;
    }

    /** Planned element sizes; all zero when the available box is empty. */
    public static final class Sizes {
        int qrMaxPx;
        float codePx;
        float urlPx;
        float statusPx;
        float titlePx;
        boolean showTitle;
        boolean showInstructions;
    }
}

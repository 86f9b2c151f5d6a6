/*
 * Reads the real pixel size of the default display and stores it as strings under screen_w and
 * screen_h in an info map. Sizes with any side under 64 or over 16384 are treated as unusable. An
 * unusable size, a null map or a failed lookup leaves the map as it was.
 */
package valdalor.rds;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.Map;

final class DisplaySize {
    static final String W = "screen_w";
    static final String H = "screen_h";

    static final int MIN_SIDE = 64;
    static final int MAX_SIDE = 16384;

    private DisplaySize() {
    }

    /**
     * Both bounds are inclusive, so 64x16384 passes while 63x1080 fails.
     */
    public static boolean plausible(int width, int height) {
        return width >= MIN_SIDE && height >= MIN_SIDE
                && width <= MAX_SIDE && height <= MAX_SIDE;
    }

    public static void put(Map<String, String> info, int widthPx, int heightPx) {
        // Either check failing writes neither key, so width and height are always stored as a
        // pair.
        if (info == null || !plausible(widthPx, heightPx)) return;
        info.put(W, String.valueOf(widthPx));
        info.put(H, String.valueOf(heightPx));
    }

    public static void putCurrent(Context ctx, Map<String, String> info) {
        int[] size = read(ctx);
        if (size != null) put(info, size[0], size[1]);
    }

    public static int[] read(Context ctx) {
        if (ctx == null) return null;
        try {
            // The application context is used, so the Activity passed in is not held.
            DisplayManager dm = (DisplayManager) ctx.getApplicationContext()
                    .getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null) return null;
            Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) return null;
            Point size = new Point();
            // getRealSize gives the full display size, without subtracting system decorations.
            display.getRealSize(size);
            if (!plausible(size.x, size.y)) return null;
            return new int[]{size.x, size.y};
        } catch (Throwable ignored) {
            return null;
        }
    }
}

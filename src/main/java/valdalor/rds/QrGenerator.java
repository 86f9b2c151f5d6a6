package valdalor.rds;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Genera codis QR en local amb ZXing.
 */
public final class QrGenerator {

    private QrGenerator() {
    }

    /**
     * Codifica {@code text} com a mapa de bits QR de {@code size} px (quadrat).
     *
     * @param text el contingut del QR (ha de ser no buit)
     * @param size dimensió en píxels del costat
     * @return la bitmap, o {@code null} si el text és buit, la mida no és positiva o el codificador
     *         falla
     */
    public static Bitmap encode(String text, int size) {
        if (text == null || text.isEmpty() || size <= 0) {
            return null;
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(
                    text, BarcodeFormat.QR_CODE, size, size, hints());
            // Bitmap size comes from the matrix, not from size, so pixels and bitmap always agree
            // on dimensions.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    // One pixel per matrix cell: dark cells black, the rest white, fully opaque in
                    // ARGB_8888.
                    pixels[row + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            return bmp;
        } catch (WriterException | IllegalArgumentException e) {
            AppLogger.w("QR", "encode failed: " + e.getMessage());
            return null;
        }
    }

    private static Map<EncodeHintType, Object> hints() {
        Map<EncodeHintType, Object> h = new EnumMap<>(EncodeHintType.class);
        h.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M); // error correction mitjà
        h.put(EncodeHintType.MARGIN, 1);                               // marge d'un mòdul
        // Lets non-ASCII text be encoded as UTF-8 bytes.
        h.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        return h;
    }

    /** Mòduls per costat per un text donat, o 0 si no es pot codificar. */
    public static int modules(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            // With a requested size of 0 the matrix is not scaled up, so the width is one cell per
            // module including the one-module margin. For example, a 21-module code returns 23.
            return new QRCodeWriter()
                    .encode(text, BarcodeFormat.QR_CODE, 0, 0, hints())
                    .getWidth();
        } catch (WriterException | IllegalArgumentException e) {
            return 0;
        }
    }
}

/*
 * Scales image files into a display box. Each file is decoded at a reduced sample size and wrapped
 * in a drawable that either fills the box and crops the image (Cover) or shows the whole image
 * with black bars (Letterbox). sampleSize picks a power-of-two decode factor. fit and coverSource
 * compute the destination and source rectangles on every draw, so the drawables follow whatever
 * bounds they are given. Rectangles are {left, top, right, bottom}.
 */
package valdalor.rds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class MediaFit {

    /**
     * Largest power of two that keeps both decoded sides at or above the request. For example,
     * 4000x3000 requested at 1920x1080: n=2 gives 2000x1500, which is enough, and n=4 gives
     * 1000x750, which is too small, so the result is 2. Any non-positive input gives 1.
     */
    public static int sampleSize(int w, int h, int reqW, int reqH) {
        int s = 1;
        if (w <= 0 || h <= 0 || reqW <= 0 || reqH <= 0) return s;
        for (;;) {
            int n = s * 2;
            if (w / n < reqW || h / n < reqH) break;
            s = n;
        }
        return s;
    }

    /**
     * Centred aspect fit, comparing cross products in long to avoid overflow and division. For
     * example, 1920x1080 into a 1000x1000 box is wider, so w=1000, h=round(562.5)=563 and the top
     * offset is (1000-563)/2=218. A non-positive size returns the whole destination.
     */
    public static int[] fit(int srcW, int srcH, int dstLeft, int dstTop, int dstW, int dstH) {
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0)
            return new int[]{dstLeft, dstTop, dstLeft + Math.max(0, dstW), dstTop + Math.max(0, dstH)};
        int w, h;
        if ((long) srcW * dstH >= (long) dstW * srcH) { w = dstW; h = (int) Math.round((double) dstW * srcH / srcW); }
        else { h = dstH; w = (int) Math.round((double) dstH * srcW / srcH); }
        int l = dstLeft + (dstW - w) / 2, t = dstTop + (dstH - h) / 2;
        return new int[]{l, t, l + w, t + h};
    }

    /**
     * Centred crop of the source that has the box's aspect ratio. For example, 4000x3000 for a
     * 1920x1080 box: 4000*1080 < 1920*3000, so w=4000, h=round(4000*1080/1920)=2250 and
     * t=(3000-2250)/2=375. Clamping keeps the crop inside the source and at least one pixel wide.
     * A non-positive size returns the whole source.
     */
    public static int[] coverSource(int srcW, int srcH, int boxW, int boxH) {
        if (srcW <= 0 || srcH <= 0 || boxW <= 0 || boxH <= 0)
            return new int[]{0, 0, Math.max(0, srcW), Math.max(0, srcH)};
        int w, h;
        if ((long) srcW * boxH >= (long) boxW * srcH) {
            h = srcH; w = (int) Math.round((double) srcH * boxW / boxH);
        } else { w = srcW; h = (int) Math.round((double) srcW * boxH / boxW); }
        w = Math.max(1, Math.min(w, srcW));
        h = Math.max(1, Math.min(h, srcH));
        int l = (srcW - w) / 2;
        int t = (srcH - h) / 2;
        return new int[]{l, t, l + w, t + h};
    }

    private MediaFit() {}

    public static final class Cover extends Drawable {
        private final Bitmap bmp;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Rect src = new Rect();

        public Cover(Bitmap bmp) { this.bmp = bmp; }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Computed on every draw so changed bounds are followed.
            int[] s = coverSource(bmp.getWidth(), bmp.getHeight(), b.width(), b.height());
            src.set(s[0], s[1], s[2], s[3]);
            canvas.drawBitmap(bmp, src, b, paint);
        }

        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override
        public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }

        @Override
        public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    public static Drawable cover(String path, int roomW, int roomH) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // A bounds-only pass reads the size without allocating pixels; a non-positive size means
        // the file could not be read as an image.
        BitmapFactory.decodeFile(path, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
        // Both requested sides are the room's longer side, so the decoded bitmap stays at least
        // that large in each dimension before cropping.
        int long_ = Math.max(roomW, roomH);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize(opt.outWidth, opt.outHeight, long_, long_);
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        return bmp == null ? null : new Cover(bmp);
    }

    public static final class Letterbox extends Drawable {
        private final Bitmap bmp;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Rect dst = new Rect();

        public Letterbox(Bitmap bmp) { this.bmp = bmp; }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Whatever the fitted image leaves uncovered stays black.
            canvas.drawColor(Color.BLACK);
            int[] r = fit(bmp.getWidth(), bmp.getHeight(), b.left, b.top, b.width(), b.height());
            dst.set(r[0], r[1], r[2], r[3]);
            // A null source rectangle draws the whole bitmap.
            canvas.drawBitmap(bmp, null, dst, paint);
        }

        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override
        public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }

        @Override
        public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    public static Drawable letterbox(String path, int roomW, int roomH) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
        int long_ = Math.max(roomW, roomH);
        int short_ = Math.min(roomW, roomH);
        // The room's long side is matched to the image's long side. For example, a portrait image
        // in a 1920x1080 room is requested at 1080x1920.
        int s = (opt.outWidth >= opt.outHeight)
                ? sampleSize(opt.outWidth, opt.outHeight, long_, short_)
                : sampleSize(opt.outWidth, opt.outHeight, short_, long_);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = s;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        return bmp == null ? null : new Letterbox(bmp);
    }
}

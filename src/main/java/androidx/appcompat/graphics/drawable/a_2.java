package androidx.appcompat.graphics.drawable;

import valdalor.rds.AppLogger;

/**
 * The project's shared catch-block logging: the prefix followed by the throwable, under the tag.
 */
public final class a_2 {

    private a_2() {
    }

    public static void m(String prefix, String tag, Throwable t) {
        AppLogger.w(tag, prefix + t);
    }

    public static void n(Throwable t, StringBuilder prefix, String tag) {
        AppLogger.e(tag, prefix.append(t).toString());
    }

    public static void q(Throwable t, StringBuilder prefix, String tag) {
        AppLogger.w(tag, prefix.append(t).toString());
    }
}

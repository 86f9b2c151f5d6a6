/*
 * Classifies file paths as still image, GIF or video by extension, matched case-insensitively
 * against fixed sets; isPlayable accepts any of the three.
 */
package valdalor.rds;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class MediaTypes {
    private static final Set<String> IMAGE_EXTS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "jpe", "jfif", "png", "webp", "bmp", "heic", "heif", "avif"));
    private static final Set<String> GIF_EXTS = new HashSet<>(Arrays.asList("gif"));
    private static final Set<String> VIDEO_EXTS = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "mkv", "webm", "3gp", "3gpp", "ts", "mov", "avi", "mpg", "mpeg",
            "m2ts", "flv", "wmv", "ogv", "divx"));

    //lowercased extension, "" when there is none
    public static String ext(String path) {
        if (path == null) return "";
        // Both separators are checked, so only the last name segment is searched for a dot; for
        // example, "dir.v2/clip" has no extension.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        int dot = name.lastIndexOf('.');
        // A trailing dot also gives "", and Locale.US keeps the lowercasing independent of the
        // device language.
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean isImage(String name) {
        return IMAGE_EXTS.contains(ext(name));
    }

    public static boolean isGif(String name) {
        return GIF_EXTS.contains(ext(name));
    }

    public static boolean isVideo(String name) {
        return VIDEO_EXTS.contains(ext(name));
    }

    public static boolean isPlayable(String name) {
        return isImage(name) || isGif(name) || isVideo(name);
    }

    private MediaTypes() {}
}

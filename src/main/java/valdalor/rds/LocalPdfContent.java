package valdalor.rds;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and checks the "rds-content" PDF key of local HTML files.
 */
final class LocalPdfContent {

    static final int MAX_HEAD_BYTES = 64 * 1024;

    private static final Pattern PDF_KEY = Pattern.compile("^pdf:[1-9][0-9]{0,9}$");
    private static final Pattern META = Pattern.compile("<meta\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile(
            "([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

    private LocalPdfContent() {}

    public static boolean accept(String url, boolean documentFinished, String rdsContent, String expected) {
        return url != null
                && url.regionMatches(true, 0, "file://", 0, 7)
                && documentFinished
                && rdsContent != null
                && expected != null
                && PDF_KEY.matcher(rdsContent).matches()
                && rdsContent.equals(expected);
    }

    public static boolean inside(String url, String canonicalRoot) {
        if (url == null || canonicalRoot == null || canonicalRoot.isEmpty()
                || !canonicalRoot.endsWith(File.separator)
                || !url.regionMatches(true, 0, "file://", 0, 7)) {
            return false;
        }
        try {
            String raw = url.substring(7);
            int end = raw.length();
            for (int index = 0; index < raw.length(); index++) {
                char value = raw.charAt(index);
                if (value == '?' || value == '#') {
                    end = index;
                    break;
                }
            }
            String path = InteractionV2.percentDecode(raw.substring(0, end));
            if (path.isEmpty() || path.indexOf('\u0000') >= 0) return false;
            return new File(path).getCanonicalPath().startsWith(canonicalRoot);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String keyFromHtml(String html) {
        if (html == null) return null;
        String lower = html.toLowerCase(Locale.US);
        int end = lower.indexOf("</head");
        String head = end >= 0 ? html.substring(0, end) : html;
        Matcher metas = META.matcher(head);
        String found = null;
        while (metas.find()) {
            Matcher attributes = ATTR.matcher(metas.group(1));
            String name = null;
            String content = null;
            while (attributes.find()) {
                String key = attributes.group(1).toLowerCase(Locale.US);
                String value = attributes.group(3);
                if (value == null) value = attributes.group(4);
                if (value == null) value = attributes.group(5);
                if (key.equals("name") && name == null) {
                    name = value;
                } else if (key.equals("content") && content == null) {
                    content = value;
                }
            }
            if (name == null || !"rds-content".equalsIgnoreCase(name.trim())) continue;
            String trimmed = content == null ? "" : content.trim();
            if (!PDF_KEY.matcher(trimmed).matches()
                    || found != null && !found.equals(trimmed)) {
                return null;
            }
            found = trimmed;
        }
        return found;
    }

    public static String readKey(File file) {
        if (file == null) return null;
        try (InputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[MAX_HEAD_BYTES];
            int total = 0;
            while (total < bytes.length) {
                int read = input.read(bytes, total, bytes.length - total);
                if (read <= 0) break;
                total += read;
            }
            return keyFromHtml(new String(bytes, 0, total, StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            return null;
        }
    }
}

/*
 * Masks template link parts before text is logged. The segment after /plantilla/ becomes <key>, a
 * signature after /s/<digits>- becomes <sig>, and a k= value of 16 to 128 hex digits becomes
 * <key>.
 */
package valdalor.rds;

import java.util.regex.Pattern;

/**
 * Oculta la llave y la firma de los enlaces "/plantilla/" y el parametro "k="
 * antes de que el texto se registre.
 */
final class LogRedact {
    static final String KEY = "<key>";
    static final String SIG = "<sig>";

    private static final Pattern PLANTILLA_KEY =
            Pattern.compile("(/plantilla/)(?!" + KEY + ")([^/?#\\s\"'<>|]+)");
    private static final Pattern PLANTILLA_SIG =
            Pattern.compile("(/plantilla/" + KEY + "/s/[0-9]+-)(?!" + SIG + ")([^/?#\\s\"'<>|]+)");
    private static final Pattern QUERY_K =
            Pattern.compile("([?&]k=)(?!" + KEY + ")([0-9A-Fa-f]{16,128})(?![0-9A-Za-z])");

    private LogRedact() {}

    public static String apply(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        if (text.indexOf("/plantilla/") >= 0) {
            text = PLANTILLA_KEY.matcher(text).replaceAll("$1" + KEY);
            // This runs after the key pass because its pattern expects <key> already in place:
            // /plantilla/ab12/s/7-ff ends as /plantilla/<key>/s/7-<sig>.
            text = PLANTILLA_SIG.matcher(text).replaceAll("$1" + SIG);
        }
        if (text.indexOf("k=") >= 0) {
            text = QUERY_K.matcher(text).replaceAll("$1" + KEY);
        }
        return text;
    }
}

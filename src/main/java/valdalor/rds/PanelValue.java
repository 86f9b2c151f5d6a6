package valdalor.rds;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Tolerant reading of remote-panel settings.
 *
 * <p>A value that is absent, null, of the wrong type or not one this app
 * understands reads as null, so the caller can leave the current setting alone.
 */
final class PanelValue {

  private PanelValue() {}

  /** A boolean setting, or null when the panel did not send one. */
  public static Boolean bool(JSONObject config, String key) {
    Object v = raw(config, key);
    if (v == null) {
      return null;
    }
    return KioskNavBar.parse(v);
  }

  /**
   * Expects min <= max. A value already inside the range is returned unchanged.
   */
  public static int clamp(int requested, int min, int max) {
    if (requested < min) {
      return min;
    }
    if (requested > max) {
      return max;
    }
    return requested;
  }

  public static Integer clamped(JSONObject config, String key, int min, int max) {
    Integer value = integer(config, key);
    if (value == null) {
      return null;
    }
    return clamp(value, min, max);
  }

  /**
   * An integer setting, or null when missing or unusable.
   *
   * <p>Booleans are refused rather than treated as 1.
   */
  public static Integer integer(JSONObject config, String key) {
    return integer(raw(config, key));
  }

  /**
   * The trimmed, lower-cased string must be one of {@code allowed}. Anything
   * else is ignored.
   */
  public static String oneOf(JSONObject config, String key, String... allowed) {
    Object v = raw(config, key);
    if (!(v instanceof String)) {
      return null;
    }
    // Locale.ROOT keeps lower-casing the same on every device locale, including Turkish.
    String s = ((String) v).trim().toLowerCase(Locale.ROOT);
    for (String a : allowed) {
      if (a.equals(s)) {
        return a;
      }
    }
    return null;
  }

  /** Null when the config or key is missing, or the field is absent or null. */
  public static Object raw(JSONObject config, String key) {
    // A JSON null reads as null here rather than as a placeholder object, so every reader treats
    // it like an absent key.
    if (config == null || key == null || !config.has(key) || config.isNull(key)) {
      return null;
    }
    return config.opt(key);
  }

  /** The tolerant parse itself, on a plain Object. */
  public static Integer integer(Object v) {
    if (v == null || v instanceof Boolean) {
      return null;
    }

    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        return null;
      }
      // Both bounds are checked before the cast, so an out-of-range double never reaches the
      // saturating (int) conversion. For example, 7.0 gives 7.
      if (d == Math.rint(d) && d <= Integer.MAX_VALUE && d >= Integer.MIN_VALUE) {
        return (int) d;
      }
      // A real non-integer (1.5) or an out-of-range number (3e18): not rounded,
      // ignored.
      return null;
    }

    if (v instanceof String) {
      String s = ((String) v).trim();
      // At most nine digits means parseInt cannot overflow. "1234567890" is refused even though it
      // fits, and "+5" and "1.0" are refused too.
      if (s.matches("-?\\d{1,9}")) {
        return Integer.parseInt(s);
      }
      return null;
    }

    return null;
  }
}

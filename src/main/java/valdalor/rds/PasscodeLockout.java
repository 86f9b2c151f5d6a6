package valdalor.rds;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts wrong passcodes and locks out after too many. The count and the
 * lockout are persisted in {@link SecurePrefs}.
 */
public final class PasscodeLockout {

  private static final String KEY_FAILS = "passcode_fail_count";
  private static final String KEY_LOCK_UNTIL = "passcode_locked_until";

  /** Failures before a lockout begins. */
  public static final int MAX_FAILS = 5;
  /** How long the lockout lasts. */
  public static final long LOCKOUT_MS = 30 * 60 * 1000L;

  private PasscodeLockout() {}

  public static final class LockState {
    public final boolean locked;
    public final long remainingMs;
    public final int fails;

    public LockState(boolean locked, long remainingMs, int fails) {
      this.locked = locked;
      this.remainingMs = remainingMs;
      this.fails = fails;
    }
  }

  public static LockState peek(Context ctx) {
    SharedPreferences p = SecurePrefs.get(ctx);
    long until = p.getLong(KEY_LOCK_UNTIL, 0L);
    long now = System.currentTimeMillis();
    // Measured against the wall clock, so changing the device time shortens or lengthens a running
    // lockout. The default of 0 means never locked.
    if (until > now) {
      return new LockState(true, until - now, p.getInt(KEY_FAILS, 0));
    }
    return new LockState(false, 0L, p.getInt(KEY_FAILS, 0));
  }

  /**
   * Records a wrong attempt. Returns the lockout just started, in ms, or 0.
   */
  public static long recordFailure(Context ctx) {
    SharedPreferences p = SecurePrefs.get(ctx);
    int fails = p.getInt(KEY_FAILS, 0) + 1;
    SharedPreferences.Editor e = p.edit().putInt(KEY_FAILS, fails);
    long lockMs = 0L;
    // The fifth failure starts a 30-minute lockout (1,800,000 ms) and sets the count back to 0.
    // Another five failures are then needed for the next lockout.
    if (fails >= MAX_FAILS) {
      // Start the lockout and reset the counter.
      lockMs = LOCKOUT_MS;
      e.putLong(KEY_LOCK_UNTIL, System.currentTimeMillis() + LOCKOUT_MS)
          .putInt(KEY_FAILS, 0);
    }
    e.apply();
    return lockMs;
  }

  public static void recordSuccess(Context ctx) {
    // A success clears the failure count and any running lockout.
    SecurePrefs.get(ctx).edit()
        .remove(KEY_FAILS).remove(KEY_LOCK_UNTIL).apply();
  }
}

package valdalor.rds;

/**
 * Reboots the device through su.
 *
 * The ladder is, in order:
 *
 *   1. {@code svc power reboot} -- goes through the framework's power
 *      manager;
 *   2. {@code reboot};
 *   3. {@code setprop sys.powerctl reboot}.
 *
 * "Accepted" means the command exited 0, or that it was still running after
 * {@link #COMMAND_TIMEOUT_MS}: a reboot may kill the root shell before it can
 * report success. After an accepted command the ladder waits
 * {@link #GRACE_AFTER_ACCEPTED_MS} for the device to go down, after a rejected
 * one {@link #GRACE_AFTER_FAILED_MS}, and then tries the next command.
 *
 * The decisions live in small statics taking plain inputs, and {@link #run}
 * takes the shell, the clock and the log as parameters, so the ladder can be
 * tested without a device.
 */
final class RootReboot {

    private static final String TAG = "REBOOT";

    /** How long one su command may run before it counts as still running. */
    static final long COMMAND_TIMEOUT_MS = 15_000L;

    /** How long the device gets to go down after an accepted command. */
    static final long GRACE_AFTER_ACCEPTED_MS = 60_000L;
    /** Pause after a rejected command before the next one is tried. */
    static final long GRACE_AFTER_FAILED_MS = 2_000L;

    /** The reboot ladder, in the order the commands are tried. */
    static final String[][] COMMANDS = {
        {"svc", "power", "reboot"},
        {"reboot"},
        {"setprop", "sys.powerctl", "reboot"},
    };

    private RootReboot() {
    }

    // --- Pure decisions (host tests) -------------------------------------

    /**
     * Whether the command was accepted: it exited 0, or it was still running
     * at the timeout (EXIT_TIMED_OUT), which is the reboot, not a rejection.
     */
    public static boolean accepted(RootHelper.ExecResult exec) {
        // A null result means su could not be run at all, and it never counts as accepted.
        if (exec == null) return false;
        // EXIT_TIMED_OUT is the still-running marker that resultText also reads; any other non-zero
        // exit is a rejection.
        return exec.exit == 0 || exec.exit == RootHelper.EXIT_TIMED_OUT;
    }

    /** The command line as typed on the shell: {@code svc power reboot}. */
    public static String describe(String[] command) {
        StringBuilder s = new StringBuilder();
        for (String arg : command) {
            // The separator goes only between arguments, so {"reboot"} stays "reboot" with no
            // stray space.
            if (s.length() > 0) s.append(' ');
            s.append(arg);
        }
        return s.toString();
    }

    /** A stderr dump is cut to this length for the log and status line. */
    private static final int MAX_STDERR_CHARS = 120;

    /** What came back from one command, for the log line and the status line. */
    public static String resultText(RootHelper.ExecResult exec) {
        if (exec == null) return "su could not be run";
        // For example, 15_000 ms / 1000 gives "still running after 15 s".
        if (exec.exit == RootHelper.EXIT_TIMED_OUT) return "still running after " + (COMMAND_TIMEOUT_MS / 1000) + " s";
        String err = exec.stderr == null ? "" : exec.stderr.trim();
        // Only the first 120 characters of the trimmed stderr are kept, so one noisy command
        // cannot flood the log or status line.
        if (err.length() > MAX_STDERR_CHARS) err = err.substring(0, MAX_STDERR_CHARS);
        return "exit " + exec.exit + (err.isEmpty() ? "" : " (" + err + ")");
    }

    // --- The ladder, tested against a fake shell and a fake clock --------

    /** Runs one su command. */
    public interface Shell {
        RootHelper.ExecResult run(String[] cmd, long timeoutMs);
    }

    /** Passes time: {@link Thread#sleep} in production. */
    public interface Sleeper {
        void sleep(long ms) throws InterruptedException;
    }

    /** Receives the ladder's log lines. */
    public interface Log {
        void line(String line);
    }

    /** Observes every command the ladder tries, as it is tried. */
    public interface AttemptListener {
        void attempted(String command, String result);
    }

    /**
     * @param listener optional (see {@link AttemptListener}); guarded -- a
     *                 failing listener must not take a reboot down with it.
     * @return the status line describing what was tried
     */
    public static String run(Shell shell, Sleeper sleeper, Log log, AttemptListener listener) {
        StringBuilder tried = new StringBuilder();
        for (String[] command : RootReboot.COMMANDS) {
            String text = RootReboot.describe(command);
            RootHelper.ExecResult r = null;
            try {
                r = shell.run(command, RootReboot.COMMAND_TIMEOUT_MS);
            } catch (Throwable t) { /* a shell that throws is reported like one that fails */ }
            // r stays null when the shell threw, so this reports "su could not be run" and the
            // ladder moves on.
            String result = RootReboot.resultText(r);
            boolean accepted = RootReboot.accepted(r);
            log.line("reboot via su: `" + text + "` -> " + result
                    + (accepted ? "; waiting up to "
                        + (RootReboot.GRACE_AFTER_ACCEPTED_MS / 1000) + " s for the device to go down"
                        : "; trying the next command"));
            if (listener != null) {
                // Listener errors are swallowed so that the remaining commands still run.
                try { listener.attempted(text, result); } catch (Throwable ignore) { }
            }
            if (tried.length() > 0) tried.append("; ");
            tried.append('`').append(text).append("` ").append(result);
            // An accepted command gets time to take the device down; a
            // rejected one only a short pause before the next command.
            long grace = accepted ? RootReboot.GRACE_AFTER_ACCEPTED_MS
                    : RootReboot.GRACE_AFTER_FAILED_MS;
            try {
                // Both outcomes wait before the next command. If all three commands are accepted
                // and each hits its timeout, the ladder takes about 3 × (15 + 60) = 225 s.
                sleeper.sleep(grace);
            } catch (InterruptedException e) {
                // This restores the interrupt flag for the caller and stops the ladder rather than
                // trying the remaining commands.
                Thread.currentThread().interrupt();
                return "interrupted while waiting for the reboot; tried " + tried;
            }
            if (accepted) {
                // Still up although the command was accepted.
                log.line("reboot via su: the device is still up "
                        + (RootReboot.GRACE_AFTER_ACCEPTED_MS / 1000) + " s after `" + text + "`");
            }
        }
        // Reached only when every command returned and the device stayed up after each wait.
        return "no su reboot command took the device down (" + tried + ")";
    }

    // --- The production callbacks ----------------------------------------

    /** Runs the ladder on the device, logging through {@link AppLogger}. */
    public static String runOnDevice(AttemptListener listener) {
        // In production this uses the real su, Thread.sleep and AppLogger under the REBOOT tag.
        return run(RootHelper::execRootReportingTimeout, Thread::sleep, RootReboot::logRebootLine, listener);
    }

    static void logRebootLine(String line) { AppLogger.i(TAG, line); }
}

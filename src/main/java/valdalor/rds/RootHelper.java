package valdalor.rds;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Shell command execution via {@code su}.
 */
public final class RootHelper {

    /** Absolute limit per shell exec. */
    static final long ROOT_CMD_TIMEOUT_MS = 8000L;

    /**
     * Valor de «exit» quan l'{@code su} ha superat el límit i s'ha matat.
     */
    static final int EXIT_TIMED_OUT = Integer.MIN_VALUE;

    private static final String TAG = "RootHelper";

    /**
     * Root state: -1 = not probed, 0 = no, 1 = yes.
     */
    private static volatile int sRootState = -1;

    /** Set while a background probe is running. */
    private static volatile boolean sProbing;

    private RootHelper() {
    }

    /**
     * Runs the root check on a background thread, then {@code afterProbe}. When the
     * answer is already known, {@code afterProbe} runs right away on this thread.
     */
    public static void probeInBackground(Runnable afterProbe) {
        if (sRootState != -1) {
            // Here the callback runs on the caller's thread before this method returns.
            if (afterProbe != null) afterProbe.run();
            return;
        }
        // A caller with a callback still starts its own thread. That thread blocks in isRooted()
        // until the running check ends, then runs its callback.
        if (sProbing && afterProbe == null) return;
        sProbing = true;
        new Thread(() -> runProbe(afterProbe), "RootProbe").start();
    }

    /**
     * {@code true} if {@code su} runs commands as uid 0.
     *
     * Checked once and cached; the check is synchronized so that only one runs.
     */
    public static boolean isRooted() {
        // sRootState is volatile, so this read needs no lock. The second check inside the lock
        // stops a waiting caller from running the check again.
        if (sRootState != -1) return sRootState == 1;
        synchronized (RootHelper.class) {
            if (sRootState != -1) return sRootState == 1;
            boolean rooted = detectRoot();
            // A negative answer is cached too. su is not tried again in this process unless
            // setRootStateForTest(null) clears the state.
            sRootState = rooted ? 1 : 0;
            AppLogger.i(TAG, "Root detection: "
                    + (rooted ? "available" : "not available"));
            return rooted;
        }
    }

    /** Runs {@code id} through {@code su} and looks for uid 0 in its output. */
    private static boolean detectRoot() {
        // No timeout report is asked for, so a timed-out check returns null and counts as no root.
        ExecResult r = execRoot(new String[]{"id"}, ROOT_CMD_TIMEOUT_MS);
        if (r == null) return false;
        if (r.exit != 0) return false;
        String stdout = r.stdout;
        return (stdout == null ? "" : stdout).contains("uid=0");
    }

    /**
     * Non-blocking form of {@link #isRooted()}: {@code null} until a check has run.
     */
    public static Boolean rootedIfKnown() {
        return sRootState == -1 ? null : sRootState == 1;
    }

    // -------------------------------------------------------------------
    // Shell
    // -------------------------------------------------------------------

    /**
     * Runs a command as root with the time limit; {@code true} only if it exits with 0.
     */
    public static boolean runShell(String... cmd) {
        if (cmd == null || cmd.length == 0) return false;
        // The first call may block for up to ROOT_CMD_TIMEOUT_MS in the root check, before the
        // command's own limit starts.
        if (!isRooted()) return false;

        ExecResult r = execRoot(cmd, ROOT_CMD_TIMEOUT_MS);
        if (r == null) {
            AppLogger.e(TAG, "runShell: su exec failed: " + Arrays.toString(cmd));
            return false;
        }
        if (r.exit != 0) {
            AppLogger.w(TAG, "runShell exit=" + r.exit
                    + " stderr=" + (r.stderr != null ? r.stderr.trim() : "")
                    + " cmd=" + Arrays.toString(cmd));
            return false;
        }
        return true;
    }

    /**
     * Result of a {@code su} exec: exit code and any collected output.
     */
    public static final class ExecResult {
        final int exit;
        final String stdout;
        final String stderr;

        public ExecResult(int exit, String stdout, String stderr) {
            this.exit = exit;
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }

    /**
     * Overrides the cached root state; {@code null} clears it.
     */
    public static void setRootStateForTest(Boolean state) {
        // Clearing to -1 makes the next isRooted() run the check again.
        sRootState = state == null ? -1 : (state ? 1 : 0);
    }

    /** Collects the text of a stream on a daemon thread. */
    public static final class StreamCollector {
        private final StringBuilder buf = new StringBuilder();
        private final Thread t;

        private StreamCollector(final InputStream in) {
            t = new Thread(() -> readStream(this, in), "RootHelper-streamcollector");
            // As a daemon, this thread does not keep the VM alive if the stream never closes.
            t.setDaemon(true);
            t.start();
        }

        static void readStream(StreamCollector c, InputStream in) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, "UTF-8"))) {
                char[] chunk = new char[1024];
                int n;
                while ((n = reader.read(chunk)) != -1) {
                    // text() can read while this thread is still appending after join()
                    // times out.
                    synchronized (c.buf) { c.buf.append(chunk, 0, n); }
                }
            } catch (IOException ignored) {}
        }

        public static StreamCollector start(InputStream in) {
            return new StreamCollector(in);
        }

        /** The text collected so far, after waiting up to 500 ms for the stream to end. */
        public String text() {
            // After 500 ms this returns whatever has arrived, possibly partial.
            try { t.join(500); } catch (InterruptedException ignored) {}
            synchronized (buf) { return buf.toString(); }
        }
    }

    public static ExecResult execRootReportingTimeout(String[] command, long timeoutMs) {
        return execRoot(command, timeoutMs, /*reportTimeout*/ true);
    }

    public static ExecResult execRoot(String[] command, long timeoutMs) {
        return execRoot(command, timeoutMs, /*reportTimeout*/ false);
    }

    private static void runProbe(Runnable afterProbe) {
        try {
            isRooted();
        } catch (Throwable t) {
            AppLogger.w(TAG, "root probe failed: " + t);
        } finally {
            sProbing = false;
        }
        if (afterProbe != null) {
            try {
                afterProbe.run();
            } catch (Throwable t) {
                AppLogger.w(TAG, "after root probe: " + t);
            }
        }
    }

    /**
     * Runs {@code command} through {@code su} with a time limit.
     *
     * @return the result; {@code null} when {@code su} cannot be run, or when the command
     *     timed out and {@code reportTimeout} is false
     */
    private static ExecResult execRoot(String[] command, long timeoutMs, boolean reportTimeout) {
        Process p = null;
        try {
            p = new ProcessBuilder("su").redirectErrorStream(false).start();

            // Each argument is single-quoted, with ' written as '\''.
            try (DataOutputStream os = new DataOutputStream(p.getOutputStream())) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < command.length; i++) {
                    if (i > 0) line.append(' ');
                    // Quoting keeps spaces, $ and * literal. Example: it's becomes 'it'\''s'.
                    line.append('\'').append(command[i].replace("'", "'\\''")).append('\'');
                }
                os.write((line.append('\n').toString()).getBytes("UTF-8"));
                os.flush();
            }

            // Both streams are drained at the same time, so su cannot stall on a full output pipe.
            StreamCollector oc = StreamCollector.start(p.getInputStream());
            StreamCollector ec = StreamCollector.start(p.getErrorStream());

            if (!waitForOrKill(p, timeoutMs)) {
                AppLogger.e(TAG, "su timed out after " + timeoutMs + "ms: "
                        + Arrays.toString(command));
                // Per execRootReportingTimeout, notificar al caller amb EXIT_TIMED_OUT + el que s'ha collit fins ara.
                return reportTimeout
                        ? new ExecResult(EXIT_TIMED_OUT, oc.text(), ec.text())
                        : null;
            }

            int exit = p.exitValue();
            return new ExecResult(exit, oc.text(), ec.text());
        } catch (IOException | InterruptedException e) {
            // No su binary, or it could not be run: treated as no root. An interrupt stays set for
            // the caller.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            AppLogger.i(TAG, "su exec error (no root): " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, so a timed-out su is also ended here and its streams close.
            if (p != null) {
                try {
                    p.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Waits up to maxMs for the process to exit, polling every 50 ms.
     * @return {@code true} if it exited in time, {@code false} otherwise
     */
    private static boolean waitForOrKill(Process p, long maxMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < deadline) {
            // exitValue() throws IllegalThreadStateException while the process still runs. Polling
            // every 50 ms lets the wait overrun maxMs by up to about one sleep.
            try {
                p.exitValue();
                return true;
            } catch (IllegalThreadStateException ignored) {
                Thread.sleep(50);
            }
        }
        return false;
    }

}

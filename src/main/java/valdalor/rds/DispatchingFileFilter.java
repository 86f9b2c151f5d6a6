package valdalor.rds;

import java.io.File;
import java.io.FilenameFilter;

/**
 * One file-name filter class for several directory listings; {@code mode}
 * selects the static predicate the call is forwarded to.
 */
public final class DispatchingFileFilter implements FilenameFilter {

    public final int mode;

    public DispatchingFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Mode 0 keeps crash JSON files and 1 sealed PlayLog batches; any other mode applies the
        // TapLog batch rule.
        switch (mode) {
            case 0: return CrashReporter.matchesJson(dir, name);
            case 1: return PlayLog.isSealedBatch(dir, name);
            default: return TapLog.isBatchFile(dir, name);
        }
    }
}

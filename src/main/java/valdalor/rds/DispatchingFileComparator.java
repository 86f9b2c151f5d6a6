/*
 * Serves as the Comparator for seven sorts by forwarding each comparison to a static method picked
 * by kind. Being a raw Comparator, element types are checked only by the casts at compare time:
 * Files for kinds 0, 1, 4, 5 and default.
 */
package valdalor.rds;

import java.io.File;
import java.util.Comparator;

/**
 * One comparator class for several sorts; {@code kind} selects the static
 * compare method the call is forwarded to.
 */
public final class DispatchingFileComparator implements Comparator {
    public final int kind;

    public DispatchingFileComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0: return LogBundleCollector.compareMediaFilesByName((File) o1, (File) o2);
            case 1: return LogBundleCollector.compareTreeFilesByName((File) o1, (File) o2);
            case 2: return LogBundleRedactor.compareByDevice((String[]) o1, (String[]) o2);
            case 3: return ScreenScheduleRules.compareTransitions((ScreenScheduleRules.At) o1, (ScreenScheduleRules.At) o2);
            case 4: return CrashReporter.compareByModified((File) o1, (File) o2);
            case 5: return PlayLog.compareByModified((File) o1, (File) o2);
            // Any kind outside 0–5, negatives included, lands here.
            default: return TapLog.compareByModified((File) o1, (File) o2);
        }
    }
}

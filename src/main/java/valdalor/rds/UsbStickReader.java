package valdalor.rds;

/**
 * The read side of a stick, for platforms where it is not read through
 * java.io.File.
 */
interface UsbStickReader {
    /** True when the stick can be read now. */
    boolean available();
    /** True if the content dir carries an entry with this exact name. */
    boolean contentHas(String name);
    /** Bytes of a file under the content dir, at most {@code maxBytes}. */
    byte[] readContentFile(String name, long maxBytes);
}

package util;

/**
 * Array pequeño: los elementos en uso son values[0..size).
 */
public final class SimpleArray {

    public int size;
    public Object[] values = new Object[0];
}

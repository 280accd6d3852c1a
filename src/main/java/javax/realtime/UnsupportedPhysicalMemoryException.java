/*
 * Unchecked exception with an optional detail message; the no-argument constructor leaves it null.
 */
package javax.realtime;

public class UnsupportedPhysicalMemoryException extends RuntimeException {
    public UnsupportedPhysicalMemoryException() {
        super();
    }

    public UnsupportedPhysicalMemoryException(String s) {
        super(s);
    }

    private static final long serialVersionUID = 1L;
}

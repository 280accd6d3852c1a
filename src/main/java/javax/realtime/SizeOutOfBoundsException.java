/*
 * Unchecked exception with an optional detail message; the no-argument form leaves it null.
 */
package javax.realtime;

public class SizeOutOfBoundsException extends RuntimeException {
    public SizeOutOfBoundsException() {
        super();
    }

    public SizeOutOfBoundsException(String s) {
        super(s);
    }

    private static final long serialVersionUID = 1L;
}

/*
 * Unchecked exception with an optional detail message; the no-argument form leaves it null.
 */
package javax.realtime;

public class UnknownHappeningException extends RuntimeException {
    public UnknownHappeningException() {
        super();
    }

    public UnknownHappeningException(String s) {
        super(s);
    }

    private static final long serialVersionUID = 1L;
}

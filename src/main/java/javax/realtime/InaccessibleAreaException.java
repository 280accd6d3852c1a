package javax.realtime;

/**
 * Unchecked exception for a memory area that is not on the caller's scope stack.
 */
public class InaccessibleAreaException extends RuntimeException {
    public InaccessibleAreaException() {
        super();
    }

    public InaccessibleAreaException(String s) {
        super(s);
    }

    /**
     * A fixed serial version keeps serialized instances readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
}

package javax.realtime;

/**
 * Unchecked exception for an offset outside the allowed range.
 */
public class OffsetOutOfBoundsException extends RuntimeException {
    public OffsetOutOfBoundsException() {
        super();
    }

    public OffsetOutOfBoundsException(String s) {
        super(s);
    }

    /**
     * Fixed so that serialized forms stay compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
}

package javax.realtime;

/**
 * Error for a system resource that has run out.
 */
public class ResourceLimitError extends Error {
    public ResourceLimitError() {
        super();
    }

    public ResourceLimitError(String s) {
        super(s);
    }

    /**
     * Fixed, so the serialized form stays the same when the class changes.
     */
    private static final long serialVersionUID = 1L;
}

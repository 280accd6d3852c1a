package javax.realtime;

/**
 * Unchecked exception for an entry into a scope that would break the single parent rule.
 */
public class ScopedCycleException extends RuntimeException {
    public ScopedCycleException() {
        super();
    }

    public ScopedCycleException(String s) {
        super(s);
    }

    /**
     * Fixed, so the serialized form stays the same when the class changes.
     */
    private static final long serialVersionUID = 1L;
}

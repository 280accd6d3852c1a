package javax.realtime;

/**
 * Unchecked exception for a release that comes before the minimum interarrival time has passed.
 */
public class MITViolationException extends RuntimeException {
    public MITViolationException() {
        super();
    }

    public MITViolationException(String s) {
        super(s);
    }

    /**
     * Fixed so that serialized forms stay compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
}

package javax.realtime;

/**
 * Unchecked exception for a release that finds the arrival time queue full.
 */
public class ArrivalTimeQueueOverflowException extends RuntimeException {
    /**
     * Unchecked, so callers of a release need not declare it.
     */
    public ArrivalTimeQueueOverflowException() {
        super();
    }

    public ArrivalTimeQueueOverflowException(String s) {
        super(s);
    }

    private static final long serialVersionUID = 1L;
}

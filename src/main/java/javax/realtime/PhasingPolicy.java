package javax.realtime;

/**
 * How a periodic real-time thread whose absolute start time has already passed places its first
 * release. The policies are the four constants, compared by identity.
 */
public final class PhasingPolicy {

    /** The first release is at the last period boundary at or before the start. */
    public static final PhasingPolicy ADJUST_BACKWARD_PHASING = new PhasingPolicy();
    /** The first release is at the next period boundary after the start. */
    public static final PhasingPolicy ADJUST_FORWARD_PHASING = new PhasingPolicy();
    /** The first release is at once. */
    public static final PhasingPolicy DEFAULT_PHASING = new PhasingPolicy();
    /** The first release keeps the start time, so the missed releases are caught up. */
    public static final PhasingPolicy STRICT_PHASING = new PhasingPolicy();

    /**
     * Private, so the four constants are the only instances, and == comparison, as PeriodicTimer
     * uses, is exact.
     */
    private PhasingPolicy() {
    }
}

package javax.realtime;

/**
 * Release parameters for work released by release() calls at no known rate. Arrivals that the
 * released thread has not yet taken wait in its arrival time queue; once the queue holds the
 * initial length, the overflow behaviour decides what a further arrival does.
 */
public class AperiodicParameters extends ReleaseParameters {

    /**
     * setArrivalTimeQueueOverflowBehavior and the release code compare by reference, so callers
     * must pass these exact constants.
     */
    public static final String arrivalTimeQueueOverflowExcept = "arrivalTimeQueueOverflowExcept";
    public static final String arrivalTimeQueueOverflowIgnore = "arrivalTimeQueueOverflowIgnore";
    public static final String arrivalTimeQueueOverflowReplace = "arrivalTimeQueueOverflowReplace";
    public static final String arrivalTimeQueueOverflowSave = "arrivalTimeQueueOverflowSave";

    // The deadline of an aperiodic release with no deadline given: the largest relative time.
    static final long MAX_DEADLINE_MILLIS = Long.MAX_VALUE;
    static final int MAX_DEADLINE_NANOS = 999999;

    /**
     * By default, arrivals past the queue length are saved.
     */
    private String arrivalTimeQueueOverflowBehavior = arrivalTimeQueueOverflowSave;
    // room for pending arrivals before the overflow behaviour applies
    private int initialArrivalTimeQueueLength = 16;

    public AperiodicParameters() {
        this(null, null, null, null);
    }

    /**
     * A null cost is zero; a null deadline is the largest relative time.
     */
    public AperiodicParameters(RelativeTime cost, RelativeTime deadline,
                               AsyncEventHandler overrunHandler,
                               AsyncEventHandler missHandler) {
        // Set first; a null deadline stands for this value.
        defaultDeadline = new RelativeTime(MAX_DEADLINE_MILLIS, MAX_DEADLINE_NANOS);
        internalSetCost(cost);
        internalSetDeadline(deadline);
        internalSetBlockingNoCheck(checkBlockingTime(null));
        internalSetCostOverrunHandler(overrunHandler);
        internalSetMissHandlerUnchecked(missHandler);
    }

    public String getArrivalTimeQueueOverflowBehavior() {
        return arrivalTimeQueueOverflowBehavior;
    }

    public void setArrivalTimeQueueOverflowBehavior(String behavior) {
        // The check uses ==, not equals. A string literal with the same text is interned to the
        // same object and passes, but a string built at run time is refused.
        if (!(behavior == arrivalTimeQueueOverflowExcept ||
              behavior == arrivalTimeQueueOverflowIgnore ||
              behavior == arrivalTimeQueueOverflowReplace ||
              behavior == arrivalTimeQueueOverflowSave)) {
            throw new IllegalArgumentException("illegal behavior object, use one of the AperiodicParameters.arrivalTimeQueueOverflow<behavior> objects");
        }
        arrivalTimeQueueOverflowBehavior = behavior;
    }

    public int getInitialArrivalTimeQueueLength() {
        return initialArrivalTimeQueueLength;
    }

    public void setInitialArrivalTimeQueueLength(int initial) {
        // Zero is accepted; only negative lengths are refused.
        if (initial < 0)
            throw new IllegalArgumentException("queue length < 0");
        initialArrivalTimeQueueLength = initial;
    }

    /**
     * True when the deadline is too large to be added to a release time.
     */
    final boolean isMaxDeadline() {
        // Only the milliseconds are compared. Adding Long.MAX_VALUE ms to any positive release
        // time would overflow, whatever the nanoseconds are.
        return deadlineMillis == MAX_DEADLINE_MILLIS;
    }

    /**
     * True for the absolute deadline that stands for "no deadline": the largest time.
     */
    static boolean isDefaultDeadline(AbsoluteTime deadline) {
        // Both fields must match here, unlike isMaxDeadline.
        return deadline.getMilliseconds() == MAX_DEADLINE_MILLIS
            && deadline.getNanoseconds() == MAX_DEADLINE_NANOS;
    }
}

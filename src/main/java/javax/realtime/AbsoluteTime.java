package javax.realtime;

/**
 * A point in time on a clock, in milliseconds and nanoseconds since the clock's epoch (for the
 * real-time clock, the Unix epoch).
 */
public class AbsoluteTime extends HighResolutionTime {

    public AbsoluteTime() {
        this(0, 0, null);
    }

    /**
     * @exception IllegalArgumentException if normalising overflows the milliseconds.
     */
    public AbsoluteTime(long millis, int nanos) {
        this(millis, nanos, null);
    }

    /** A null clock is the real-time clock. */
    public AbsoluteTime(long millis, int nanos, Clock clock) {
        super(millis, nanos, clock);
    }

    /**
     * Stores this time plus millis and nanos in dest, or in a new object when dest is null, and
     * returns it; dest takes this time's clock.
     * @exception ArithmeticException if the result overflows.
     */
    public AbsoluteTime add(long millis, int nanos, AbsoluteTime dest) {
        if (dest == null) {
            // A new destination uses this time's clock.
            dest = new AbsoluteTime(0, 0, clock);
        }
        // addExact throws ArithmeticException when the milliseconds overflow. The nanoseconds are
        // added as a long, so two int values cannot overflow.
        long ms = Math.addExact(this.millis, millis);
        long ns = (long) this.nanos + nanos;
        dest.clock = clock;
        // Normalising carries whole milliseconds out of ns. For example, 1000 ms 800000 ns plus 0
        // ms 500000 ns gives 1001 ms 300000 ns.
        dest.setNormalised(ms, ns);
        return dest;
    }

    public AbsoluteTime add(RelativeTime time, AbsoluteTime dest) {
        if (time == null) {
            throw new IllegalArgumentException("Null time");
        }
        return add(time.millis, time.nanos, dest);
    }

    /**
     * Stores this time minus time, as a relative time, in dest (or a new object) and returns it.
     * @exception ArithmeticException if the result overflows.
     */
    public RelativeTime subtract(AbsoluteTime time, RelativeTime dest) {
        if (time == null) {
            throw new IllegalArgumentException("Null time");
        }
        if (dest == null) {
            dest = new RelativeTime(0, 0, clock);
        }
        long ms = Math.subtractExact(millis, time.millis);
        // ns may be negative, and normalising borrows a millisecond. For example, 5 ms 100 ns
        // minus 2 ms 300 ns gives 2 ms 999800 ns.
        long ns = (long) nanos - time.nanos;
        dest.clock = clock;
        dest.setNormalised(ms, ns);
        return dest;
    }

    /**
     * Stores the time left from clock's present time to this time in dest (or a new object) and
     * returns it; negative when this time is past. A null clock is the real-time clock.
     */
    public RelativeTime relative(Clock clock, RelativeTime dest) {
        if (clock == null) {
            clock = Clock.getRealtimeClock();
        }
        // getTime fills the new AbsoluteTime, which is then subtracted from this time.
        return subtract(clock.getTime(new AbsoluteTime()), dest);
    }

    boolean isZero() {
        return millis == 0 && nanos == 0;
    }

    public String toString() {
        return "AbsoluteTime[" + millis + " ms, " + nanos + " ns]";
    }
}

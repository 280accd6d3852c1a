package javax.realtime;

import java.math.BigInteger;

/**
 * A length of time in milliseconds and nanoseconds, measured on a clock. It may be negative.
 */
public class RelativeTime extends HighResolutionTime {

    public RelativeTime() {
        this(0, 0, null);
    }

    /**
     * @exception IllegalArgumentException if normalising overflows the milliseconds.
     */
    public RelativeTime(long millis, int nanos) {
        this(millis, nanos, null);
    }

    /** A null clock is the real-time clock. */
    public RelativeTime(long millis, int nanos, Clock clock) {
        super(millis, nanos, clock);
    }

    public RelativeTime(RelativeTime time) {
        this(0, 0, null);
        set(time);
    }

    /**
     * Stores clock's present time plus this time in dest (or a new object) and returns it. A null
     * clock is the real-time clock.
     */
    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
        if (clock == null) {
            clock = Clock.getRealtimeClock();
        }
        dest = clock.getTime(dest);
        // The sum is written into the same object that getTime filled.
        return dest.add(this, dest);
    }

    /** The sign of this time: -1, 0 or 1. */
    int compareToZero() {
        if (millis != 0) {
            return millis < 0 ? -1 : 1;
        }
        // With millis 0 the sign is that of nanos alone.
        return Integer.signum(nanos);
    }

    /** How many whole intervals of millis and nanos fit in this time. */
    long divideBy(long millis, int nanos) {
        // BigInteger keeps millis * 1000000 from overflowing. The quotient truncates toward zero;
        // a zero interval throws ArithmeticException. Example: 2500 ms divided by (1000, 0) gives
        // 2.
        return totalNanos(this.millis, this.nanos).divide(totalNanos(millis, nanos)).longValue();
    }

    static BigInteger totalNanos(long millis, int nanos) {
        return BigInteger.valueOf(millis).multiply(BigInteger.valueOf(1000000))
            .add(BigInteger.valueOf(nanos));
    }

    /** This time in nanoseconds. */
    long getTotalNanoseconds() {
        // Plain long arithmetic: past about 292 years of nanoseconds this overflows, unlike
        // totalNanos.
        return millis * 1000000 + nanos;
    }

    static boolean isNegative(RelativeTime time) {
        return time.compareToZero() < 0;
    }

    static boolean isPositive(RelativeTime time) {
        return time.compareToZero() > 0;
    }

    static boolean isZero(RelativeTime time) {
        return time.compareToZero() == 0;
    }

    public String toString() {
        return "RelativeTime[" + millis + " ms, " + nanos + " ns]";
    }
}

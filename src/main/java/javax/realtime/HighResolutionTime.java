package javax.realtime;

/**
 * A time value of milliseconds and nanoseconds on a clock. The value is kept normalised: both parts
 * have the same sign and the nanoseconds stay below one millisecond in magnitude.
 */
public abstract class HighResolutionTime implements Cloneable {

    long millis;
    int nanos;
    Clock clock;

    /**
     * Goes through set, so every new time is normalised and has a clock.
     */
    HighResolutionTime(long millis, int nanos, Clock clock) {
        set(millis, nanos, clock);
    }

    public Clock getClock() {
        return clock;
    }

    public final long getMilliseconds() {
        return millis;
    }

    public final int getNanoseconds() {
        return nanos;
    }

    /**
     * Copies the value and clock of a time of the same kind (absolute or relative).
     * @exception IllegalArgumentException if the time is null.
     * @exception ClassCastException if the time is of the other kind.
     */
    public void set(HighResolutionTime time) {
        if (time == null) {
            throw new IllegalArgumentException("Null time");
        }
        checkSameKind(time);
        // Copied without normalising: the source is already in normal form.
        millis = time.millis;
        nanos = time.nanos;
        clock = time.clock;
    }

    /**
     * @exception IllegalArgumentException if normalising overflows the milliseconds.
     */
    public void set(long millis, int nanos) {
        set(millis, nanos, clock);
    }

    /** Sets the value and the clock; a null clock is the real-time clock. */
    void set(long millis, int nanos, Clock clock) {
        set(millis, nanos, clock, true);
    }

    /**
     * Sets the value and the clock; normalise is false only when the caller passes a value that
     * is normal already.
     */
    void set(long millis, int nanos, Clock clock, boolean normalise) {
        if (normalise) {
            try {
                setNormalised(millis, nanos);
            } catch (ArithmeticException e) {
                // Callers see an IllegalArgumentException, not the ArithmeticException of
                // addExact.
                throw new IllegalArgumentException("Milliseconds overflow");
            }
        } else {
            this.millis = millis;
            this.nanos = nanos;
        }
        // A null clock becomes the real-time clock, so clock is never null after set.
        this.clock = (clock == null) ? Clock.getRealtimeClock() : clock;
    }

    /**
     * Stores millis + nanos in normal form.
     * @exception ArithmeticException if the milliseconds overflow.
     */
    final void setNormalised(long millis, long nanos) {
        // Example: 5 ms and -1,500,000 ns give 4 ms and -500,000 ns here, and 3 ms and 500,000 ns
        // below.
        long ms = Math.addExact(millis, nanos / 1000000);
        long ns = nanos % 1000000;
        // Give both parts the sign of the whole; this cannot overflow, since it moves ms toward 0.
        if (ms > 0 && ns < 0) {
            ms--;
            ns += 1000000;
        } else if (ms < 0 && ns > 0) {
            ms++;
            ns -= 1000000;
        }
        this.millis = ms;
        this.nanos = (int) ns;
    }

    /**
     * Orders by value; the clocks are not compared.
     * @exception ClassCastException if the time is of the other kind.
     */
    public int compareTo(HighResolutionTime time) {
        checkSameKind(time);
        if (millis != time.millis) {
            return millis < time.millis ? -1 : 1;
        }
        // Equal milliseconds share the sign of the nanoseconds, so comparing the nanoseconds
        // orders correctly.
        return Integer.compare(nanos, time.nanos);
    }

    public boolean equals(Object object) {
        if (!(object instanceof HighResolutionTime)) {
            return false;
        }
        HighResolutionTime time = (HighResolutionTime) object;
        // Clocks are compared by identity; compareTo ignores them, so compareTo returning 0 does
        // not imply equals.
        return (this instanceof AbsoluteTime) == (time instanceof AbsoluteTime)
            && millis == time.millis && nanos == time.nanos && clock == time.clock;
    }

    public int hashCode() {
        // Leaves out the clock and kind, which still gives equal times equal hashes.
        return Long.hashCode(millis) * 31 + nanos;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private void checkSameKind(HighResolutionTime time) {
        if ((this instanceof AbsoluteTime) != (time instanceof AbsoluteTime)) {
            throw new ClassCastException("Absolute and relative times mixed");
        }
    }

    /**
     * Waits on target's monitor, which the caller holds, as target.wait() does, until notified,
     * interrupted or the time comes: an absolute time on its clock, a relative time from now. A
     * time already past or a relative time of zero or less returns at once; null waits without
     * limit.
     */
    public static void waitForObject(Object target, HighResolutionTime time)
        throws InterruptedException {
        if (time == null) {
            target.wait();
            return;
        }
        long ms = time.millis;
        int ns = time.nanos;
        if (time instanceof AbsoluteTime) {
            // Converted into the time left on the time's own clock; a time already past gives a
            // negative value.
            RelativeTime left = ((AbsoluteTime) time).relative(time.clock, new RelativeTime());
            ms = left.millis;
            ns = left.nanos;
        }
        // Object.wait(0, 0) would wait without limit.
        if (ms < 0 || (ms == 0 && ns <= 0)) {
            return;
        }
        // For a normalised value, ns is here within 0 to 999,999, the range Object.wait accepts.
        target.wait(ms, ns);
    }
}

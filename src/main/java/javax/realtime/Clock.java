package javax.realtime;

/**
 * A clock that gives the present time as an absolute time. The real-time clock is the clock of
 * every time that names no other.
 */
public abstract class Clock {

    /**
     * Created once when the class loads; getRealtimeClock always returns this instance, so clocks
     * compare by identity.
     */
    private static final Clock realtimeClock = new RealtimeClock();

    public static Clock getRealtimeClock() {
        return realtimeClock;
    }

    /**
     * Stores the present time of this clock in dest, or in a new object when dest is null, and
     * returns it.
     */
    public abstract AbsoluteTime getTime(AbsoluteTime dest);
}

package javax.realtime;

/**
 * A timer that fires at its start time and then once every interval, on the real-time clock,
 * until it is stopped. A null or zero interval makes it fire once.
 */
public class PeriodicTimer extends Timer {

    /**
     * Zero means fire once. A null interval leaves it zero here and in reschedule.
     */
    private final RelativeTime interval = new RelativeTime();

    private PhasingPolicy phasing = PhasingPolicy.DEFAULT_PHASING;

    /**
     * Reused under timerLock on each rearm, so rearming allocates no time object.
     */
    private final AbsoluteTime now = new AbsoluteTime();

    /**
     * Creates a periodic timer.
     *
     * @param start the first fire time, absolute or relative to the start of the timer
     * @param interval the time between firings, or null to fire once
     * @param handler the handler to release at each firing, or null
     */
    public PeriodicTimer(HighResolutionTime start, RelativeTime interval,
                         AsyncEventHandler handler) {
        super(start, null, handler);
        if (interval != null) {
            this.interval.set(interval);
        }
    }

    public void start() {
        start(false);
    }

    /**
     * Starts the timer; a disabled timer ticks without releasing its handlers until enabled.
     */
    public void start(boolean disabled) {
        synchronized (timerLock) {
            checkAlive();
            if (isRunning) {
                throw new IllegalStateException("Timer already started");
            }
        }
        arm(disabled, PhasingPolicy.DEFAULT_PHASING);
    }

    /**
     * Starts the timer without the late-start check: an absolute start time already past is
     * phased by the policy. ADJUST_FORWARD_PHASING skips the missed firings; the other policies
     * fire the last missed one at once and keep the phase of the start time.
     */
    void startNoCheck(boolean disabled, PhasingPolicy policy) throws LateStartException {
        arm(disabled, policy);
    }

    private void arm(boolean disabled, PhasingPolicy policy) {
        synchronized (timerLock) {
            checkAlive();
            hasFired = false;
            setEnabled(!disabled);
            phasing = policy;
            setIsRunning(true);
            super.start(disabled);
        }
        // Called after timerLock is released. It takes the lock itself to read the times, then
        // arms the native timer outside the lock.
        reStartInternal();
    }

    /**
     * Sets the next fire time and the interval; a pending timer is rearmed with both.
     */
    void reschedule(HighResolutionTime time, RelativeTime interval) {
        synchronized (timerLock) {
            if (interval == null) {
                this.interval.set(0, 0);
            } else {
                this.interval.set(interval);
            }
            reschedule(time);
        }
    }

    /**
     * Arms the native timer with the first fire time, as an absolute time, and the interval. A
     * relative time counts from now.
     */
    void reStartInternal() {
        long first;
        long period;
        synchronized (timerLock) {
            Clock.getRealtimeClock().getTime(now);
            period = nanos(interval);
            if (isAbsolute) {
                first = nanos(absfireTime);
            } else {
                startTime.set(now);
                first = nanos(now) + nanos(relfireTime);
            }
            long late = nanos(now) - first;
            // The period test avoids division by zero, so a one-shot timer whose time has passed
            // keeps its past first time. Example: now 2500, first 1000, period 400 gives late 1500
            // and k 3. The first time becomes 2200, or 2600 for ADJUST_FORWARD_PHASING.
            if (late > 0 && period > 0) {
                // Whole periods since the start time: the firing at first + k * period is the
                // last one missed.
                long k = late / period;
                first += (phasing == PhasingPolicy.ADJUST_FORWARD_PHASING ? k + 1 : k) * period;
            }
        }
        // Split into milliseconds and the nanosecond rest, e.g. 1,500,000,123 ns becomes 1500 ms
        // and 123 ns.
        setTimer(jtimerNativeData, true, first / 1000000, (int) (first % 1000000),
                 period / 1000000, (int) (period % 1000000));
    }

    /**
     * Fires the handlers; a periodic timer stays running.
     */
    void tick() {
        // A zero interval takes the one-shot path of Timer. A periodic timer that is disabled
        // ticks without firing.
        if (nanos(interval) <= 0) {
            super.tick();
        } else if (isEnabled()) {
            internalFire(RichAsyncEventHandler.NO_DATA, 0, false);
        }
    }

    /**
     * A time in nanoseconds; times too far away for a long are held at Long.MAX_VALUE.
     */
    private static long nanos(HighResolutionTime t) {
        long ms = t.getMilliseconds();
        // The limit leaves at least a million of headroom after ms * 1000000, room for a
        // nanosecond part below one million.
        if (ms > Long.MAX_VALUE / 1000000 - 1) {
            return Long.MAX_VALUE;
        }
        return ms * 1000000 + t.getNanoseconds();
    }
}

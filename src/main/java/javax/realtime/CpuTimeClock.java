package javax.realtime;

/**
 * The CPU-time clock of one real-time thread: its time is the CPU time that the thread has used,
 * read from the VM. It also carries the thread's cost overrun timer, which releases an event when
 * the CPU time used in the current release passes the release's cost.
 */
final class CpuTimeClock extends Clock {

    /** The VM's handle of the thread's CPU clock. */
    private final long clockId;

    /** The VM's key of the armed overrun timer, 0 when none is armed. */
    private int timerKey = 0;
    /** The thread's CPU time, in nanoseconds, at which the armed timer expires. */
    private long expiry;
    /**
     * The event fired on overrun; each setTimer replaces it, and it is read only under this
     * object's lock.
     */
    private AsyncEvent overrunEvent;

    /**
     * Made on the thread itself once it runs, because the VM names the CPU clock from the
     * thread's native handle.
     */
    CpuTimeClock(RealtimeThread thread) {
        // The VM handle is taken once here and used by every later read and timer call.
        clockId = clockId0(thread.getThreadId());
    }

    /**
     * Returns the CPU time used by the thread, as a time on this clock.
     */
    public AbsoluteTime getTime(AbsoluteTime dest) {
        long nanos = internalGetNanos();
        if (dest == null)
            dest = new AbsoluteTime();
        // Splits the nanoseconds into milliseconds and a remainder: 2,500,000 ns gives 2 ms and
        // 500,000 ns.
        dest.set(nanos / 1000000, (int) (nanos % 1000000), this);
        return dest;
    }

    /** The CPU time used by the thread, in nanoseconds. */
    long internalGetNanos() {
        return cpuNanos0(clockId);
    }

    /** Fills result with the CPU time used by the thread. */
    RelativeTime internalGetTime(RelativeTime result) {
        long nanos = internalGetNanos();
        result.set(nanos / 1000000, (int) (nanos % 1000000), this);
        return result;
    }

    /**
     * Arms the overrun timer: overrunEvent is fired once the thread has used costNanos more CPU
     * time from now. A timer already armed is replaced.
     */
    synchronized void setTimer(long costNanos, AsyncEvent overrunEvent) {
        disarmTimer();
        this.overrunEvent = overrunEvent;
        // The old timer is disarmed first, so an overrun of the previous release is reported
        // before the new event is stored.
        timerKey = arm0(clockId, costNanos);
        // expiry is the CPU time read after arming plus the cost; disarmTimer compares against it
        // to find an unreported expiry.
        expiry = internalGetNanos() + costNanos;
    }

    synchronized boolean isArmed() {
        return timerKey != 0;
    }

    /**
     * Disarms the overrun timer. A timer that has expired and whose expiry the VM has not reported
     * yet is reported here, so that an overrun is not lost when the release ends first.
     */
    void disarmTimer() {
        AsyncEvent overrun = null;
        synchronized (this) {
            if (timerKey != 0) {
                disarm0(timerKey);
                timerKey = 0;
                // A timer that has passed its expiry but was not yet reported by the VM counts as
                // an overrun here.
                if (internalGetNanos() >= expiry)
                    overrun = overrunEvent;
            }
        }
        // Fired outside the lock, so a handler that calls back into this clock does not run while
        // holding it.
        if (overrun != null)
            overrun.fire();
    }

    /**
     * Called by the VM, on a thread of its own, when the overrun timer with the given key
     * expires. An expiry of a timer that was disarmed or replaced in the meantime is dropped:
     * disarmTimer has reported it.
     */
    private void overrun(int key) {
        AsyncEvent event;
        synchronized (this) {
            // A key that no longer matches belongs to a timer that was disarmed or replaced, so
            // its expiry is ignored.
            if (key != timerKey)
                return;
            disarm0(key);
            timerKey = 0;
            event = overrunEvent;
        }
        // Fired outside the lock, as in disarmTimer.
        event.fire();
    }

    private static native long clockId0(long pthreadHandle);

    private static native long cpuNanos0(long clockId);

    private native int arm0(long clockId, long nanos);

    private static native void disarm0(int key);
}

package javax.realtime;

/**
 * The deadline timer of a real-time thread. It expires at the deadline of the thread's release:
 * for a periodic thread first at the first deadline and then once per period, for an aperiodic
 * thread at the deadline of the arrival it tracks, and then at those of the arrivals queued after it. An expiry whose release has not finished is a
 * miss: it is counted under the thread's deadline lock and releases the thread's miss event.
 */
class RealtimeThreadClosure extends PeriodicTimer {

    private final RealtimeThread thread;

    RealtimeThreadClosure(RealtimeThread thread, HighResolutionTime firstDeadline,
                          RelativeTime period) {
        // The timer is given no handler; the tick override reports misses itself.
        super(firstDeadline, period, null);
        this.thread = thread;
    }

    void tick() {
        super.tick();
        // A masked timer records the expiry but reports no miss.
        if (isEnabled())
            deadlineExpired();
        // Runs even when the timer is masked, so the arrival queue still advances.
        nextArrival();
    }

    /**
     * For an aperiodic thread, the next queued arrival becomes the current deadline once the
     * current one has expired, and the timer is set to its deadline; unless the thread has set
     * the timer again meanwhile. Periodic threads have no current deadline.
     */
    private void nextArrival() {
        synchronized (RealtimeThread.getArrivalLock(thread)) {
            ArrivalElement current = RealtimeThread.getCurrentDeadline(thread);
            // Running means the thread has set the timer again since this expiry, and that setting
            // wins.
            if (current == null || isRunning)
                return;
            // setCurrentDeadline returns the new current arrival, null once the queue is empty.
            current = RealtimeThread.setCurrentDeadline(thread, current.next);
            if (current != null) {
                reschedule(current.time);
                start();
            }
        }
    }

    /**
     * The thread counts each release it finishes in time, and each period it skips, in
     * ignoreMissCount before that deadline comes; each expiry uses one up. An expiry that finds
     * none is a miss, unless the thread is blocked waiting for a release, and it is then owed:
     * the count goes below zero, so a release that finishes late pays it back instead of
     * covering the next deadline.
     */
    private void deadlineExpired() {
        boolean missed;
        // Lock order is deadline lock, then schedule lock. Any other path that takes both must
        // keep this order, or the two can deadlock.
        synchronized (RealtimeThread.getDeadlineLock(thread)) {
            boolean blocked;
            synchronized (RealtimeThread.getScheduleLock(thread)) {
                blocked = RealtimeThread.isBlockedForRelease(thread);
            }
            thread.ignoreMissCount--;
            // Example: a count of 1 drops to 0, no miss; a count of 0 drops to -1, a miss, unless
            // the thread is blocked.
            missed = thread.ignoreMissCount < 0 && !blocked;
            if (missed)
                thread.incrementDeadlineMissedCount();
        }
        // Read once into a local and fired outside the deadline lock, so the event's handlers
        // never run under that lock.
        AsyncEvent event = thread.deadlineEvent;
        if (missed && event != null)
            event.fire();
    }
}

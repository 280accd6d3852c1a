package javax.realtime;

/**
 * Cost, deadline, blocking time and the overrun and miss handlers that govern the releases of
 * schedulable objects. The times are mirrored into millisecond and nanosecond fields, rewritten
 * together with them. Every thread bound to the object is recorded in schedSet with its scheduler,
 * so that a change can be put to those schedulers.
 */
public class ReleaseParameters implements Cloneable {

    RelativeTime cost;
    long         costMillis;
    int          costNanos;

    RelativeTime deadline;
    long         deadlineMillis;
    int          deadlineNanos;

    /**
     * What a null deadline stands for.
     */
    RelativeTime defaultDeadline;

    RelativeTime blocking;

    AsyncEventHandler overrunHandler;
    AsyncEventHandler missHandler;
    // Identity hash codes of the handlers, 0 for none. A bound thread compares them with the ones
    // it installed to see that a handler changed.
    private long overrunHandlerHash = 0;
    private long missHandlerHash = 0;

    // the threads bound to this object, with their schedulers
    SchedulerRefRecycler schedSet = new SchedulerRefRecycler();

    // Raised on every change of a value, so a bound thread can tell that it must reread them.
    private volatile int version = 0;

    protected ReleaseParameters() {
    }

    /**
     * A copy with its own time objects and no bound threads.
     */
    public Object clone() {
        ReleaseParameters rp;
        try {
            rp = (ReleaseParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class is Cloneable, so this cannot happen.
            throw new InternalError(e.getMessage());
        }
        // The time objects are copied so that changing them on the clone leaves the original's as
        // they are.
        rp.cost = (cost == null) ? null : (RelativeTime) cost.clone();
        rp.deadline = (deadline == null) ? null : (RelativeTime) deadline.clone();
        rp.defaultDeadline = (defaultDeadline == null) ? null : (RelativeTime) defaultDeadline.clone();
        rp.blocking = (blocking == null) ? null : (RelativeTime) blocking.clone();
        // A fresh set, so a clone starts with no bound threads and no thread is shared with the
        // original.
        rp.schedSet = new SchedulerRefRecycler();
        return rp;
    }

    //---------------------------------------------------------------
    // Binding of threads
    //---------------------------------------------------------------

    /**
     * Records the thread with its current scheduler; binding it again refreshes the record. The
     * scheduler takes this object's values for the thread.
     */
    void bind(RealtimeThread so) {
        Scheduler sched;
        long hash;
        // Find and add run under one lock, so two binds of the same thread cannot add it twice.
        synchronized (schedSet) {
            SchedRefHolder h = schedSet.find(so);
            if (h == null) {
                h = schedSet.add(so);
            } else {
                // A rebind refreshes only the scheduler; the hash, execEnv and threadId stay as
                // they were at the first bind.
                h.sched = so.getScheduler();
            }
            sched = h.sched;
            hash = h.hash;
        }
        // The scheduler is called outside the schedSet lock, so that lock is never held while
        // Scheduler.class is taken.
        if (sched != null)
            sched.releaseParametersChanged(this, hash);
    }

    void unbind(RealtimeThread so) {
        schedSet.remove(so);
    }

    /**
     * Puts the current values to the scheduler of every bound thread, after a change that was made
     * without asking them.
     */
    final void updateSchedulables() {
        // Each size and elementAt call locks on its own; the set is not held across the loop.
        for (int i = 0; i < schedSet.size(); i++) {
            SchedRefHolder h = schedSet.elementAt(i);
            h.sched.releaseParametersChanged(this, h.hash);
        }
    }

    final void updated() {
        // ++ on a volatile is not atomic; the setters call this only under the object's lock.
        version++;
    }

    final int getVersion() {
        return version;
    }

    //---------------------------------------------------------------
    // Checks
    //---------------------------------------------------------------

    final void checkCost(RelativeTime cost) {
        // Zero is accepted. Callers replace a null cost before this check.
        if (RelativeTime.isNegative(cost))
            throw new IllegalArgumentException("cost < 0");
    }

    final void checkDeadline(RelativeTime deadline) {
        // Zero and negative deadlines are both refused.
        if (!RelativeTime.isPositive(deadline))
            throw new IllegalArgumentException("deadline <= 0");
    }

    /**
     * A null blocking time is zero. Returns the value to store.
     */
    final RelativeTime checkBlockingTime(RelativeTime blocking) {
        // A fresh zero object each time, so no two parameter objects share one.
        if (blocking == null)
            return new RelativeTime(0, 0);
        if (RelativeTime.isNegative(blocking))
            throw new IllegalArgumentException("blocking time < 0");
        return blocking;
    }

    //---------------------------------------------------------------
    // Cost
    //---------------------------------------------------------------

    public RelativeTime getCost() {
        return internalGetCost();
    }

    final RelativeTime internalGetCost() {
        return cost;
    }

    final long getCostMillis() {
        return costMillis;
    }

    final int getCostNanos() {
        return costNanos;
    }

    final long getCostTotalNanos() {
        // Example: 2 ms and 500 ns give 2000500. Past about 292 years this overflows a long.
        return costMillis * 1000000L + costNanos;
    }

    /**
     * A null cost is zero. The change is not put to the schedulers for approval.
     */
    public void setCost(RelativeTime cost) {
        internalSetCost(cost);
    }

    void internalSetCost(RelativeTime cost) {
        if (cost == null)
            cost = new RelativeTime(0, 0);
        checkCost(cost);
        internalSetCostNoCheck(cost);
        // Called after the object's lock is released.
        updateSchedulables();
    }

    final void internalSetCostNoCheck(RelativeTime val) {
        // The mirror fields, the object and the version change together under this lock, so a
        // reader holding it sees them agree.
        synchronized (this) {
            costMillis = val.getMilliseconds();
            costNanos = val.getNanoseconds();
            // The caller's object itself is kept; the mirror fields do not follow any later change
            // made to it.
            cost = val;
            updated();
        }
    }

    //---------------------------------------------------------------
    // Deadline
    //---------------------------------------------------------------

    public RelativeTime getDeadline() {
        return internalGetDeadline();
    }

    final RelativeTime internalGetDeadline() {
        return deadline;
    }

    final long getDeadlineMillis() {
        return deadlineMillis;
    }

    final int getDeadlineNanos() {
        return deadlineNanos;
    }

    /**
     * A null deadline is a copy of the default deadline. The change is not put to the schedulers
     * for approval.
     */
    public void setDeadline(RelativeTime deadline) {
        internalSetDeadline(deadline);
    }

    void internalSetDeadline(RelativeTime deadline) {
        if (deadline == null)
            deadline = new RelativeTime(defaultDeadline);
        checkDeadline(deadline);
        internalSetDeadlineNoCheck(deadline);
        updateSchedulables();
    }

    final void internalSetDeadlineNoCheck(RelativeTime val) {
        synchronized (this) {
            deadlineMillis = val.getMilliseconds();
            deadlineNanos = val.getNanoseconds();
            deadline = val;
            updated();
        }
    }

    //---------------------------------------------------------------
    // Blocking time
    //---------------------------------------------------------------

    final RelativeTime internalGetBlocking() {
        return blocking;
    }

    final void internalSetBlockingNoCheck(RelativeTime val) {
        synchronized (this) {
            // The blocking time has no mirror fields, and a change to it is not put to the
            // schedulers.
            blocking = val;
            updated();
        }
    }

    //---------------------------------------------------------------
    // Handlers
    //---------------------------------------------------------------

    public AsyncEventHandler getCostOverrunHandler() {
        return overrunHandler;
    }

    final void internalSetCostOverrunHandler(AsyncEventHandler handler) {
        // The handler setters raise no version and tell no scheduler; bound threads see the change
        // only through the hash.
        overrunHandler = handler;
        overrunHandlerHash = System.identityHashCode(handler);
    }

    final boolean hasOverrunHandler() {
        return overrunHandler != null;
    }

    final long getCostOverrunHandlerHash() {
        return overrunHandlerHash;
    }

    public AsyncEventHandler getDeadlineMissHandler() {
        return missHandler;
    }

    final void internalSetMissHandlerUnchecked(AsyncEventHandler handler) {
        missHandler = handler;
        missHandlerHash = System.identityHashCode(handler);
    }

    final boolean hasMissHandler() {
        return missHandler != null;
    }

    final long getMissHandlerHash() {
        return missHandlerHash;
    }
}

package javax.realtime;

/**
 * Release parameters for periodic work. start and period are mirrored into millisecond, nanosecond
 * and clock fields, which are always rewritten together with them.
 */
public class PeriodicParameters extends ReleaseParameters {

    RelativeTime period;
    long         periodMillis;
    int          periodNanos;
    Clock        periodClock;

    HighResolutionTime start;      /*Start Time or Interval*/
    long         startMillis;
    int          startNanos;
    Clock        startClock;
    /**
     * True only when start is an AbsoluteTime; any other start is an offset.
     */
    boolean      startAbsolute;    /*Start Time or Interval*/

/**
     * The PeriodicParameters object used
     * for creating a new PeriodicParameters object which is then
     * used to substitute for this one during testing.
     */
    private PeriodicParameters temporaryPP = null;

    private static final RelativeTime zero =
                                        new RelativeTime();

    public PeriodicParameters(HighResolutionTime start,
                              RelativeTime period) {
        this(start, period, null, null, null, null);
    }

    public PeriodicParameters(HighResolutionTime start,
        RelativeTime period, RelativeTime cost,
        RelativeTime deadline,
        AsyncEventHandler overrunHandler,
        AsyncEventHandler missHandler) {

        this(start, period, cost, deadline, null,
             overrunHandler, missHandler);
    }
    public PeriodicParameters(HighResolutionTime start,
        RelativeTime period, RelativeTime cost,
        RelativeTime deadline, RelativeTime blocking,
        AsyncEventHandler overrunHandler,
        AsyncEventHandler missHandler) {
        // A null start means a relative offset of zero.
        if(start == null)
            start = new RelativeTime(0,0);

        init(start, period, cost, deadline, blocking,
        overrunHandler, missHandler);
    }

    private void checkPeriod(RelativeTime newPeriod) {
        if(newPeriod == null)
            throw new IllegalArgumentException("null period");
        // The period must be strictly positive; zero is rejected as well as negative values.
        if(newPeriod.compareTo(zero) <= 0)
            throw new IllegalArgumentException("period <= 0");
    }

    public PeriodicParameters(RelativeTime period) {
        this(null, period, null, null, null, null);
    }

    private void init(HighResolutionTime start,
        RelativeTime period, RelativeTime cost,
        RelativeTime deadline, RelativeTime in_blocking,
        AsyncEventHandler overrunHandler,
        AsyncEventHandler missHandler) {

        // Blocking is checked before any field is set, so a bad blocking time fails without
        // partial state.
        RelativeTime blocking = checkBlockingTime(in_blocking);

        if(start == null)
            start = new RelativeTime();

        internalSetStartNoCheck(start);

        checkPeriod(period);
        internalSetPeriodNoCheck(period);

        // A null deadline here shares the period object itself; setAllIfFeasible instead makes a
        // copy.
        defaultDeadline = period;
        if(cost == null)
            cost = new RelativeTime(0,0);
        internalSetCostNoCheck(cost);
        if(deadline == null)
            deadline = period;
        internalSetDeadlineNoCheck(deadline);

        // Cost and deadline are stored first and checked afterwards. A failure still aborts
        // construction.
        checkCost(this.cost);
        checkDeadline(this.deadline);

        internalSetBlockingNoCheck(blocking);

        internalSetCostOverrunHandler(overrunHandler);
        internalSetMissHandlerUnchecked(missHandler);
    }


    /**
     * Creates a copy of this object, with its own copies of the
     * start time and period.
     */
    public synchronized Object clone() {
        // start and period are cleared around super.clone() and then cloned separately, so the
        // copy gets its own instances. The method is synchronized so no other caller on this
        // object sees the fields null meanwhile.
        HighResolutionTime st = start;
        RelativeTime cp = period;

        // Clear start and period while cloning
        start = null;
        period = null;

        PeriodicParameters o = (PeriodicParameters)super.clone();

        o.start = (st == null)? null : (HighResolutionTime) st.clone();
        o.period= (cp == null)? null : (RelativeTime) cp.clone();

        // Reinstate start and period objects
        start = st;
        period = cp;
        return o;
    }

    public RelativeTime getPeriod() {
        return internalGetPeriod();
    }

    final RelativeTime internalGetPeriod() {
        return period;
    }

    long getPeriodMillis() {
        return periodMillis;
    }

    int getPeriodNanos() {
        return periodNanos;
    }

    Clock getPeriodClock() {
        return periodClock;
    }

    public HighResolutionTime getStart() {
        return internalGetStart();
    }

    final HighResolutionTime internalGetStart() {
        return start;
    }

    /**
     * Conditionally change the period, cost and deadline of this object,
     * keeping the current blocking time, and ask all associated
     * <code>Schedulers</code> whether they accept the result.  If they all
     * do, the change is kept and <code>true</code> is returned; otherwise
     * the old values are restored and <code>false</code> is returned.
     *
     * @param period The new period of the object.
     *
     * @param cost The new cost of the object.  If null, it is set to zero.
     *
     * @param deadline The new deadline of the object.  If null, it is set
     *                 to a copy of the period.
     *
     * @return <code>true</code> if this method succeeded, <code>false</code>
     *         otherwise.
     *
     * @throws IllegalArgumentException If the period is invalid.
     */
    public boolean setIfFeasible(RelativeTime period, RelativeTime cost, RelativeTime deadline) {
        return setAllIfFeasible(period, cost, deadline, internalGetBlocking());
    }

    /**
     * All arguments are validated before any lock is taken. Then every value is applied and each
     * scheduler is asked in turn. On the first refusal, every old value is restored. Lock order is
     * this object, then the Scheduler class.
     */
    public boolean setAllIfFeasible(RelativeTime period, RelativeTime cost,
        RelativeTime deadline, RelativeTime blocking) {

        if(period == null)
            throw new IllegalArgumentException("null period");

        checkPeriod(period);
        if(deadline == null)
            deadline = new RelativeTime(period); //Make copy.
        checkDeadline(deadline);

        if(cost == null)
            cost = new RelativeTime();   //Zero cost.
        checkCost(cost);

        RelativeTime checkedBlocking = checkBlockingTime(blocking);

        boolean returnVal = true;

        synchronized(this) {
            RelativeTime oldPeriod = internalGetPeriod();
            RelativeTime oldCost = internalGetCost();
            RelativeTime oldDeadline = internalGetDeadline();
            RelativeTime oldBlocking = internalGetBlocking();

            // The values are stored together without the checks of the single setters, which
            // would judge a new period against the old deadline; the schedulers judge the set.
            internalSetAll(start, period, cost, deadline, overrunHandler, missHandler);
            internalSetBlockingNoCheck(checkedBlocking);

            int i = 0;

            //If error, fix all and return false.

            // The Scheduler class object is a single global lock, so feasibility changes across
            // all parameter objects never interleave.
            synchronized(Scheduler.class) {
                boolean wasError = false;
                for(i = 0; i < schedSet.size(); i++) {
                    SchedRefHolder currentItem = schedSet.elementAt(i);
                    if(currentItem.sched.setReleaseParametersIfFeasible(this, currentItem.hash))
                        continue;

                    returnVal = false;
                    wasError = true;
                    break;
                }

                if(wasError) {
                    internalSetAll(start, oldPeriod, oldCost, oldDeadline, overrunHandler,
                                   missHandler);
                    internalSetBlockingNoCheck(oldBlocking);

                    // Give the restored values back to the schedulers that accepted the change.
                    for(int j = i - 1; j >= 0; j--) {
                        SchedRefHolder currentItem = schedSet.elementAt(j);
                        currentItem.sched.setReleaseParametersIfFeasible(this, currentItem.hash);
                    }
                }

            } //End synchronized class
        } //End Synchronized Object
        return returnVal;
    }

    public void setPeriod(RelativeTime period) {
        internalSetPeriod(period);
    }

    /**
     * Tests the new period on temporaryPP and commits only if every scheduler accepts it.
     * Otherwise it throws and this object is unchanged. temporaryPP is made once and reused, so
     * all fields are copied into it again each time.
     */
    final void internalSetPeriod(RelativeTime period) {
        checkPeriod(period);

        // Make a substitute parameter block, test it, and then commit.
        synchronized(this) {
            if(temporaryPP == null) {
                temporaryPP = (PeriodicParameters)clone();
            }
        }
        synchronized(temporaryPP) {
            temporaryPP.internalSetPeriodNoCheck(period);
            temporaryPP.internalSetDeadlineNoCheck(deadline);
            temporaryPP.internalSetCostNoCheck(cost);
            temporaryPP.internalSetBlockingNoCheck(internalGetBlocking());
            temporaryPP.internalSetStartNoCheck(start);
            temporaryPP.internalSetCostOverrunHandler(overrunHandler);
            temporaryPP.internalSetMissHandlerUnchecked(missHandler);


            for(int i = 0; i < schedSet.size(); i++) {
                if(!schedSet.elementAt(i).sched.validParameters(temporaryPP))
                    throw new IllegalArgumentException("Scheduler does not accept the changed period");
            }
        }

        // Commit the new period.
        synchronized(this) {
            internalSetPeriodNoCheck(period);
            // Keeps defaultDeadline equal to the current period, so a later null deadline follows
            // the new period.
            defaultDeadline = period;
            updateSchedulables();
        }
    }

    final void internalSetDeadline(RelativeTime deadline) {
        // A null deadline becomes a copy of defaultDeadline, which is the current period.
        if(deadline == null)
            deadline = new RelativeTime(defaultDeadline);
        checkDeadline(deadline);

        synchronized(this) {
            if(temporaryPP == null) {
                temporaryPP = (PeriodicParameters)clone();
            }
        }
        synchronized(temporaryPP) {
            temporaryPP.internalSetPeriodNoCheck(period);
            temporaryPP.internalSetDeadlineNoCheck(deadline);
            temporaryPP.internalSetCostNoCheck(cost);
            temporaryPP.internalSetBlockingNoCheck(internalGetBlocking());
            temporaryPP.internalSetStartNoCheck(start);
            temporaryPP.internalSetCostOverrunHandler(overrunHandler);
            temporaryPP.internalSetMissHandlerUnchecked(missHandler);

            for(int i = 0; i < schedSet.size(); i++) {
                if(!schedSet.elementAt(i).sched.validParameters(temporaryPP))
                    throw new IllegalArgumentException("A scheduler does not accept the changed deadline");
            }
        }

        synchronized(this) {
            internalSetDeadlineNoCheck(deadline);
            updateSchedulables();
        }
    }

    public void setStart(HighResolutionTime start) {
        internalSetStart(start);
    }

    /**
     * A null start becomes a relative zero. Schedulers are not consulted for a start change.
     */
    final void internalSetStart(HighResolutionTime start) {
        // No checks are done for start.

        synchronized(this) {
            if(start == null)
                internalSetStartNoCheck(new RelativeTime(0,0));
            else internalSetStartNoCheck(start);

            updated();
        }
    }

    /**
     * Sets the mirrored fields and period under this object's lock, so readers holding the same
     * lock never see them out of step.
     */
    private void internalSetPeriodNoCheck(RelativeTime val) {

        synchronized(this) {
            periodMillis = val.getMilliseconds();
            periodNanos = val.getNanoseconds();
            periodClock = val.getClock();

            period = val;

            updated();
        }
    }

    private void internalSetStartNoCheck(HighResolutionTime val) {
        synchronized(this) {
            startMillis = val.getMilliseconds();
            startNanos = val.getNanoseconds();
            startClock = val.getClock();
            startAbsolute = (val instanceof AbsoluteTime);

            start = val;

            updated();
        }
    }


    /**
     * Does no validation. A null start or period throws NullPointerException in the NoCheck
     * setters.
     */
    void internalSetAll(HighResolutionTime start,
                RelativeTime period, RelativeTime cost,
                RelativeTime deadline,
                AsyncEventHandler costOverrunHandler,
                AsyncEventHandler deadlineMissHandler) {

        internalSetStartNoCheck(start);
        internalSetPeriodNoCheck(period);

        defaultDeadline = period;

        if(cost == null)
            cost = new RelativeTime(0,0);

        internalSetCostNoCheck(cost);
        if(deadline == null)
            deadline = period;

        internalSetDeadlineNoCheck(deadline);
        internalSetCostOverrunHandler(costOverrunHandler);
        internalSetMissHandlerUnchecked(deadlineMissHandler);
    }



    public String toString() {
        return "PeriodicParameters Start = " + start + " Period = " +
        period + " Deadline = " + deadline + " Overrun handler = " + overrunHandler +
        " Miss handler = " + missHandler;
    }

    public boolean isAbsoluteStartTime() {
        return startAbsolute;
    }

    long getStartMs() {
        return startMillis;
    }

    int getStartNs() {
        return startNanos;
    }


} // End Class PeriodicParameters

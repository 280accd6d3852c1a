/*
 * Adds a minimum interarrival time (MIT) to the cost, deadline and blocking parameters.
 * Constructors check every argument first, fill defaults (zero cost, deadline equal to the MIT),
 * and only then store the values unchecked. internalSetMITNoCheck also caches the MIT's
 * milliseconds, nanoseconds and clock. setAllIfFeasible swaps in new values under the object lock,
 * then offers them to each scheduler in schedSet. On the first refusal it restores the old values
 * and re-offers them to the schedulers it already updated. A violation-behavior setting is also
 * kept, limited to the four constant strings.
 */
package javax.realtime;

public class SporadicParameters extends AperiodicParameters {

    /**
     * setMitViolationBehavior compares these by reference, so a string with the same characters
     * that is not one of these objects is rejected.
     */
    public static final String mitViolationExcept = "mitViolationExcept";
    public static final String mitViolationIgnore =  "mitViolationIgnore"; 
    public static final String mitViolationReplace = "mitViolationReplace";
    public static final String mitViolationSave = "mitViolationSave";

    RelativeTime minInterarrival;
    /**
     * Cached parts of minInterarrival, written only by internalSetMITNoCheck, so they stay in step
     * with it.
     */
    long mitMillis;
    int mitNanos;
    Clock mitClock;
    private String mitViolationBehavior=mitViolationSave;
 
    public SporadicParameters(RelativeTime minInterarrival, 
                              RelativeTime cost, 
                              RelativeTime deadline, 
                              AsyncEventHandler costOverrunHandler, 
                              AsyncEventHandler missHandler) {
        this(minInterarrival, cost, deadline, null, costOverrunHandler, missHandler);
    }
    
    public SporadicParameters(RelativeTime minInterarrival, 
                              RelativeTime cost, 
                              RelativeTime deadline, 
                              RelativeTime minBlocking, 
                              AsyncEventHandler costOverrunHandler, 
                              AsyncEventHandler missHandler) {
        RelativeTime blocking=minBlocking;
        // A null MIT is rejected rather than defaulted; checkMIT then rejects zero and negative
        // values.
        if (minInterarrival==null) {
            throw new IllegalArgumentException("null min interarrival time");
        } else 
            checkMIT(minInterarrival);
        if (cost==null) {
            cost=new RelativeTime(0,0);
        } else
            checkCost(cost);
        if (deadline==null) {
            // The same RelativeTime object is passed as both deadline and MIT here.
            deadline=minInterarrival;
        } else 
            checkDeadline(deadline);
        // Every check runs before the first store below, so a rejected argument leaves the object
        // unchanged.
        blocking=checkBlockingTime(blocking);
        internalSetCostNoCheck(cost);
        internalSetDeadlineNoCheck(deadline);
        internalSetBlockingNoCheck(blocking);
        internalSetMITNoCheck(minInterarrival);
        internalSetMissHandlerUnchecked(missHandler);
        internalSetCostOverrunHandler(costOverrunHandler);
    }
    
    
    /**
     * Synchronized so the MIT and its cached millis, nanos and clock change together for other
     * synchronized users of this object.
     */
    final synchronized void internalSetMITNoCheck(RelativeTime minInterarrival) {
        this.minInterarrival=minInterarrival;
        mitMillis=minInterarrival.getMilliseconds();
        mitNanos=minInterarrival.getNanoseconds();
        mitClock=minInterarrival.getClock();
    }
    
    
    private void checkMIT(RelativeTime minInterarrival) {
        if (minInterarrival==null) 
            throw new IllegalArgumentException("Null MIT");
        else {
            // Example: 0 ms 0 ns is rejected, while 0 ms 1 ns is accepted.
            if (RelativeTime.isNegative(minInterarrival) 
                || RelativeTime.isZero(minInterarrival)){
                throw new IllegalArgumentException("MIT must be > 0");
            }
        }
    }
    
    
    public SporadicParameters(RelativeTime minInterarrival) {
        this(minInterarrival, null, null,null,null);
    }
    
    
    /**
     * Keeps the current MIT and blocking time and changes only cost and deadline.
     */
    public boolean setIfFeasible(RelativeTime cost, RelativeTime deadline) {
        return setIfFeasible(minInterarrival, cost, deadline);  
    }
    
    
    public boolean setIfFeasible(RelativeTime minInterarrival, 
                                 RelativeTime cost, 
                                 RelativeTime deadline) {
        return setAllIfFeasible(minInterarrival, cost, deadline, internalGetBlocking());
    }
    
    public boolean setAllIfFeasible(RelativeTime minInterarrival, 
                                    RelativeTime cost, 
                                    RelativeTime deadline,
                                    RelativeTime blocking) {

        // A null deadline becomes a copy of the new MIT, unlike the constructor, which reuses the
        // MIT object.
        checkMIT(minInterarrival);
        if (cost==null) {
            cost=new RelativeTime();
        } 
        checkCost(cost);
        if (deadline==null) {
            deadline=new RelativeTime(minInterarrival);
        } 
        checkDeadline(deadline);
        blocking=checkBlockingTime(blocking);

        RelativeTime oldMinimumInterarrival,oldCost,oldDeadline, oldBlocking;
        // Old values are captured and the new ones applied under this object's lock, so the
        // rollback below restores a consistent set.
        synchronized(this) {
            oldMinimumInterarrival=getMinimumInterarrival();
            oldCost=getCost();
            oldDeadline=getDeadline();
            oldBlocking=internalGetBlocking();
            setMinimumInterarrival(minInterarrival);
            setCost(cost);
            setDeadline(deadline);
            internalSetBlockingNoCheck(blocking);
        }
        
        // Holding the Scheduler class lock makes the whole offer-and-rollback pass one step for
        // other code that locks Scheduler.class.
        synchronized(Scheduler.class) {
            for (int i=0; i<schedSet.size(); i++) {
                SchedRefHolder holder;
                holder=schedSet.elementAt(i);
                // Example: with three schedulers, if the second (i=1) refuses, the old values are
                // restored and re-offered to the first only, and false is returned.
                if (!holder.sched.setReleaseParametersIfFeasible(this,holder.hash)) {
                    setMinimumInterarrival(oldMinimumInterarrival);
                    setCost(oldCost);
                    setDeadline(oldDeadline);
                    internalSetBlockingNoCheck(oldBlocking);

                    // re-apply the restored values to the schedulers already updated
                    for (int j=i-1; j>=0; j--) {
                        holder=schedSet.elementAt(j);
                        holder.sched.setReleaseParametersIfFeasible(this,holder.hash);
                    }
                    return false;
                }
            }
        }
        // Reached only when every scheduler accepted; with an empty schedSet this is always true.
        return true;
    }

 
    public RelativeTime getMinimumInterarrival() {
        return minInterarrival;
    }
    
    long getMitMillis() {
        return mitMillis;
    }
    
    int getMitNanos() {
        return mitNanos;
    }
    
    Clock getMitClock() {
        return mitClock;
    }
    

    /**
     * An invalid MIT throws before anything is stored; afterwards dependent schedulables are
     * updated.
     */
    public void setMinimumInterarrival(RelativeTime minInterarrival) {
        checkMIT(minInterarrival);
        internalSetMITNoCheck(minInterarrival);
        updateSchedulables();
    }
    
    public String getMitViolationBehavior() {
        return mitViolationBehavior;
    }
    
    
    public void setMitViolationBehavior(String mitViolationBehaviour) {
        // Uses == rather than equals, on purpose matching the constant objects only.
        if (!(mitViolationBehaviour==mitViolationExcept ||
              mitViolationBehaviour==mitViolationIgnore ||
              mitViolationBehaviour==mitViolationReplace ||
              mitViolationBehaviour==mitViolationSave)) {
            throw new IllegalArgumentException("illegal behavior object, use one of the SporadicParameters.mitViolation<behavior> objects");
        } else
            this.mitViolationBehavior = mitViolationBehaviour;
    }
    
    /**
     * Temporarily nulls minInterarrival so the inherited clone does not share that object, then
     * gives the copy its own clone and restores the field; being synchronized, other synchronized
     * methods never see the null.
     */
    public synchronized Object clone() {
        RelativeTime min = minInterarrival;
        minInterarrival = null;
        SporadicParameters p = (SporadicParameters) super.clone();
        p.minInterarrival = (min == null) ? null : (RelativeTime) min.clone();
        minInterarrival = min;
        return p;
    }
}

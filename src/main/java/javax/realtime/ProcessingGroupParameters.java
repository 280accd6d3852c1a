package javax.realtime;

import java.util.BitSet;

/**
 *
 *
 * <p>
 *  Provides a feasibility guarantee to a set of schedulable objects.
 *</p>
 *
 **/
public class ProcessingGroupParameters implements Cloneable {
  private HighResolutionTime start; 
  private long startMillis;
  private int startNanos;
  private Clock startClock; 
  Schedulable checkReversePtr; 
  private RelativeTime period; 
  private long periodMillis;
  private int periodNanos;
  private Clock periodClock; 

  private RelativeTime cost; 
  private long costMillis;
  private int costNanos;
  private Clock costClock; 
  private RelativeTime deadline; 
  private long deadlineMillis;
  private int deadlineNanos;
  private Clock deadlineClock; 
  private AsyncEventHandler overrunHandler; 
  private AsyncEventHandler missHandler; 
  // the set of bound schedulables
  private SchedulerRefRecycler schedSet = new SchedulerRefRecycler(); 
  // the affinitySet specified by this object
  private AffinitySet affinitySet;
  static BitSet nhWorkingSet = 
                            new BitSet(AffinitySet.getMaximumProcessorNumber());
  static BitSet hWorkingSet  = 
                            new BitSet(AffinitySet.getMaximumProcessorNumber());

  /**
   * creates a new processing group, and standard processor affinity.
   *
   * @param s absolute or relative start time; null means immediately.
   * @param p interval to attempt execution
   * @param c execution time within period that is covered by
   * overruns of constituent threads.
   * @param d interval within period for which threads must
   * invoke code
   * @param costOverrunH invoked when cost breaks limit
   * @param deadlineMissH invoked when deadline breaks
   * limit.
   *
   *
   **/
  public ProcessingGroupParameters(HighResolutionTime s,
                                   RelativeTime p,
                                   RelativeTime c,
                                   RelativeTime d,
                                   AsyncEventHandler costOverrunH,
                                   AsyncEventHandler deadlineMissH) {
    // call the other variant of this constructor, pass null for affinitySet
    this(s, p, c, d, costOverrunH, deadlineMissH, null);
  }
                                   
  
  /**
   * creates a new processing group, and specified processor affinity.
   * @param s absolute or relative start time; null means immediately.
   * @param p interval to attempt execution
   * @param c execution time within period that is covered by
   * overruns of constituent threads.
   * @param d interval within period for which threads must
   * invoke code
   * @param costOverrunH invoked when cost breaks limit
   * @param deadlineMissH invoked when deadline breaks
   * limit.
   * @param affinitySet <code>AffinitySet</code> - the new affinity set 
   * for this processig group; null means all processors.
   *
   **/
  public ProcessingGroupParameters(HighResolutionTime s,
                                   RelativeTime p,
                                   RelativeTime c,
                                   RelativeTime d,
                                   AsyncEventHandler costOverrunH,
                                   AsyncEventHandler deadlineMissH, 
                                   AffinitySet affinitySet) {
    // The period is stored before the deadline because a null deadline is filled in from the
    // period.
    internalSetStart(s);
    internalSetPeriod(p);
    internalSetCost(c);
    internalSetDeadline(d);
    internalSetProcAffinity(affinitySet);
    overrunHandler  = costOverrunH;
    missHandler     = deadlineMissH;
  }

  // checks the deadline; a null deadline defaults to the period
  private RelativeTime validateDeadline(RelativeTime pd,
                                        RelativeTime dl) 
       throws IllegalArgumentException {
    if (dl == null) {
      // A null deadline defaults to a fresh copy of the period, so the two never share one
      // RelativeTime object.
      return new RelativeTime(pd);
    } else if (!RelativeTime.isPositive(dl)) {
      throw new IllegalArgumentException("deadline <= 0");
    } else {
      return dl;
    }
  }

  private RelativeTime validateCost(RelativeTime co) throws IllegalArgumentException {
    if (co == null)
      throw new IllegalArgumentException("null cost");
    else if (RelativeTime.isNegative(co))
      throw new IllegalArgumentException("Cost less than zero");
    return co;
  }
  
  private RelativeTime validatePeriod(RelativeTime p)	
      throws IllegalArgumentException {
    if (p == null) {
      throw new IllegalArgumentException("Null period");
    } else if (!RelativeTime.isPositive(p)) {
      throw new IllegalArgumentException("period must be > 0");
    } else {
      return p;
    }
  }


  private HighResolutionTime validateStart(HighResolutionTime time) 
      throws IllegalArgumentException {
    if (time == null) {
      // A null start means "immediately", which is a relative start of zero. An absolute start is
      // accepted without further checks.
      return new RelativeTime(0,0);
    } else if (time instanceof RelativeTime) {
      if (RelativeTime.isNegative((RelativeTime)time)) {
        throw new IllegalArgumentException("Start time less than zero");
      }
      return time;
    } else {
      return time;
    }
  }


  // binding a schedulable to this params object!
  //package to avoid user calls
  synchronized void bind(RealtimeThread so) {
    // A thread not yet in the set is added as it is. A thread already there must have a positive
    // exec env and a positive thread id before its record is refreshed.
    SchedRefHolder holder = schedSet.find(so);
    if (holder == null) {
      schedSet.add(so);
    } else {
      if (so.getExecEnv() <= 0) {
        throw new IllegalArgumentException("Rtt's exec env value is illegal: "+
                                            so.getExecEnv());
      }
      if (so.getThreadId() <= 0) {
        throw new IllegalArgumentException(" Rtt's thread id value is illegal "+
                                            so.getThreadId());
      }
      holder.execEnv = so.getExecEnv();
      holder.threadId = so.getThreadId();
    }
  } // bind


  void unbind(RealtimeThread so) {
    schedSet.remove(so);
  } // unbind


  boolean isBinded(){
    return schedSet.size() != 0;
  }


  /**
   * attempts to change period, cost and deadline.
   *
   * <p>
   *  changes to feasibility requirements are not made if not
   *  feasible.
   * </p>
   *
   * @return true if schedulable meets new guarantee, false if not.
   *
   **/
  public boolean setIfFeasible(RelativeTime period,
                               RelativeTime cost,
                               RelativeTime deadline) {
    boolean success = true;
    RelativeTime oldP;
    RelativeTime oldC;
    RelativeTime oldD;
 
    // Every argument is validated before the first field is set.
    synchronized(this){
        // if exceptions thrown, no changes occur
        oldP = getPeriod();
        oldC = getCost();
        oldD = getDeadline();
        validatePeriod(period);
        validateCost(cost);
        // The deadline falls back to the new period argument, not the stored period.
        RelativeTime newD = validateDeadline(period, deadline);
        setPeriod(period);
        setCost(cost);
        setDeadline(newD);
    } 
                                                                                                                                                             
    // Feasibility changes across every bound schedulable are serialised on the Scheduler class
    // object.
    synchronized(Scheduler.class){
      int i = 0;
      while (i < schedSet.size()) {
        if (!schedSet.elementAt(i).so.setProcessingGroupParametersIfFeasible(this)) {
          // rollback
          // break out of while loop
          success = false;
          setPeriod(oldP);
          setCost(oldC);
          setDeadline(oldD);
          // reapply the restored values to the schedulables already updated
          int j = i-1;
          while (i > 0) {
            schedSet.elementAt(j).so.setProcessingGroupParametersIfFeasible(this);
            i--;
            j--;
          }
          break;
        }
        i++;
      }
    }

    // each schedulable in the schedulable set is immediately informed
    // that the schedulling params have changed
    // if all accept, then the changes are made real to all
    return success;
  }

  /**
   * @return Current cost for capacity reserved.
   **/
  public RelativeTime getCost() {
    return internalGetCost();
  }

  synchronized RelativeTime internalGetCost() {
    return cost;
  }

  long getCostMillis() {
    return costMillis;
  }

  int getCostNanos() {
    return costNanos;
  }

  Clock getCostClock() {
    return costClock;
  }

  /**
   * @return the <code>AysnEventHandler</code> to release when overrun occurs.
   *			null if none set.
   ***/
  public AsyncEventHandler getCostOverrunHandler() {
    return overrunHandler;
  }


  /**
   *
   * @return the deadline within the period
   **/
  public RelativeTime getDeadline() {
    return internalGetDeadline();
  }

  RelativeTime internalGetDeadline() {
    return deadline;
  }
 
  long getDeadlineMillis() {
    return deadlineMillis;
  }

  int getDeadlineNanos() {
    return deadlineNanos;
  }

  Clock getDeadlineClock() {
    return deadlineClock;
  }
  
  
  /**
   * @return the <code>AsyncEventHandler</code> to release when deadline missed.
   * null if none set.
   ***/
  public AsyncEventHandler getDeadlineMissHandler() {
    return missHandler;
  }


  /**
   *
   * @return thread's period between invocations
   **/
  public RelativeTime getPeriod() { 
    return internalGetPeriod();
  }

  final RelativeTime internalGetPeriod() { 
    return period;
  }

  final long getPeriodMillis() {
    return periodMillis;
  }

  final int getPeriodNanos() {
    return periodNanos;
  }

  final Clock getPeriodClock() {
    return periodClock;
  }

  public HighResolutionTime getStart() {
    return internalGetStart();
  }

  final HighResolutionTime internalGetStart() {
    return start;
  }

  long getStartMillis() {
    return startMillis;
  }

  int getStartNanos() {
    return startNanos;
  }

  Clock getStartClock() {
    return startClock;
  }

  /**
   * sets the execution time covered within each period.
   **/
  public void setCost(RelativeTime time) {
    internalSetCost(time);   
  }

  void internalSetCost(RelativeTime time) {
    cost = validateCost(time);
    costMillis = cost.getMilliseconds();
    costNanos = cost.getNanoseconds();
    costClock = cost.getClock();
  }

  public void setCostOverrunHandler(AsyncEventHandler handler) {
    overrunHandler = handler;
  }

  /**
   *
   * sets the length of time within period when code should be
   * invoked.
   **/
  public void setDeadline(RelativeTime time) {
    internalSetDeadline(time);
  }

  /**
   * This validates against the current period, so the period must be set before the deadline.
   */
  final void internalSetDeadline(RelativeTime time) {
    synchronized(this){
      deadline = validateDeadline(period, time);
      deadlineMillis = deadline.getMilliseconds();
      deadlineNanos = deadline.getNanoseconds();
      deadlineClock = deadline.getClock();
    }
  }

  public void setDeadlineMissHandler(AsyncEventHandler handler) {
    missHandler = handler;
  }

  /**
   * sets the time between invocation points.
   **/
  public void setPeriod(RelativeTime time) {
    internalSetPeriod(time);
  }

  synchronized void internalSetPeriod(RelativeTime time) {
    period = validatePeriod(time);	
    periodMillis = period.getMilliseconds();
    periodNanos = period.getNanoseconds();
    periodClock = period.getClock();
  }

  public void setStart(HighResolutionTime time) {
    internalSetStart(time);
  }

  public AffinitySet getAffinitySet() {
    return internalGetProcAffinity();
  }

  public void setAffinitySet(AffinitySet affinitySet) {
    internalSetProcAffinity(affinitySet);
  }

  synchronized void internalSetStart(HighResolutionTime time) {
    start = validateStart(time);
    startMillis = start.getMilliseconds();
    startNanos = start.getNanoseconds();
    startClock = start.getClock();
  }

  // a null set means all processors
  final void internalSetProcAffinity(AffinitySet set) {
    if (set == null) {
      set = AffinitySet.getAllProcessors();
    }
    affinitySet = set;
  }


  final AffinitySet internalGetProcAffinity() {
    return(affinitySet);
  }
  
  // This method returns an AffinitySet representing the processors the
  // thread is currently eligible to execute upon, OR in the case
  // of an empty set, the default affinity as defined by the processing
  // group.
  // returns the result of A(ThreadSet) & A(ProcessingGroup) - if the
  // set happens to be empty after the AND, then return A(PG)
  final AffinitySet getEffectiveAffinity(RealtimeThread thread) {
     AffinitySet refSet = null;
     // choose the working set for the current thread kind
     BitSet set;
     // Which shared working BitSet is used depends on the kind of the calling thread, not on the
     // thread passed in. The set is locked for the whole computation because it is reused across
     // calls.
     if (Thread.currentThread() instanceof NoHeapRealtimeThread)
       set = nhWorkingSet;
     else {
       set = hWorkingSet;
     }
     synchronized(set) {
       // andNot with itself clears the set. It is then filled with the thread's affinity and
       // intersected with this group's affinity.
       set.andNot(set);
       set.or(thread.getAffinity().affinityBitSet);
       set.and(affinitySet.affinityBitSet);
       // An empty intersection falls back to the processing-group default affinity rather than
       // giving an empty set.
       if (AffinitySet.bitSetCardinality(set) == 0)
         refSet = AffinitySet.getPGroupDefaultAffinity();
       else
         refSet = AffinitySet.generate(set);
     }
     return refSet;
  }


  /**
   * makes a deep copy of this object's fields.
   * @see Object#clone
   **/
  public synchronized Object clone() {
    HighResolutionTime tmpStart = null;
    RelativeTime tmpCost = null;
    RelativeTime tmpPeriod = null;
    RelativeTime tmpDeadline = null;
    SchedulerRefRecycler tmpSS = null;

    ProcessingGroupParameters pgp = null;
    try {
      tmpStart = start;
      tmpCost = cost;
      tmpPeriod = period;
      tmpDeadline = deadline;
      tmpSS = schedSet;

      // so they're not cloned.
      start = null;
      cost = null;
      period = null;
      deadline = null;
      schedSet = null;

      pgp = (ProcessingGroupParameters)super.clone();
      pgp.checkReversePtr = null;  // not user-changeable
      pgp.start = (tmpStart == null) ? null : (HighResolutionTime)tmpStart.clone();
      pgp.cost = (tmpCost == null) ? null : (RelativeTime)tmpCost.clone();
      pgp.period = (tmpPeriod == null) ? null : (RelativeTime)tmpPeriod.clone();
      pgp.deadline = (tmpDeadline == null) ? null : (RelativeTime)tmpDeadline.clone();

      pgp.schedSet = new SchedulerRefRecycler();

      // restore to real state
      start = tmpStart;
      cost = tmpCost;
      period = tmpPeriod;
      deadline = tmpDeadline;
      schedSet = tmpSS;
    } catch (CloneNotSupportedException n) {
      // this should never occur
      throw new RuntimeException(n.getMessage());
    }
    return pgp;
  }
} //end class ProcessingGroupParameters

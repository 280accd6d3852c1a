package javax.realtime;

import com.timesys.HighPriorityScheduler;

/**
 *
 * <p>
 *  This class manages the scheduling of schedulable objects
 *  according to their priority.  Priorities can be assigned
 *  using the PriorityParmeters class.
 *
 * </p>
 *
 **/
public class PriorityScheduler extends Scheduler {

  /**
   * the minimum priority (java priority) of this scheduler.
   **/
  public static final int MIN_PRIORITY = 11;
    /**
     * the maximum priority (java priority) of this scheduler.
    **/
  public static final int MAX_PRIORITY =
    HighPriorityScheduler.getMaxRtPriority();

  // human-readable name of this scheduler.
  static String policyName = "Fixed Priority";

  // the real instance of the scheduler
  static PriorityScheduler defaultPrioScheduler = instance();

  /**
   * This is the priority above which a heap-based schedulable may preempt no-heap threads. It
   * starts at 0 and only ever rises.
   */
  private int heapPriorityThreshold = 0;

  /**
   * These are the shared parameters for the highest heap-based schedulable. They start at
   * MIN_PRIORITY and are raised to follow heapPriorityThreshold.
   */
  private static PriorityParameters maxHeapPP = 
                                new PriorityParameters(MIN_PRIORITY);
  private static RelativeTime defaultCost = new RelativeTime(0, 0);
  private static RelativeTime defaultDeadline = new RelativeTime(
                            AperiodicParameters.MAX_DEADLINE_MILLIS, AperiodicParameters.MAX_DEADLINE_NANOS);
  private static Class defaultRPClass = AperiodicParameters.class;

  protected PriorityScheduler() {
    super();
  } //end PriorityScheduler() constructor

  // must not throw an exception, ever
  boolean validParameters(SchedulingParameters params) {
    if (params instanceof PriorityParameters) {
      return validPriority(((PriorityParameters)params).getPriority());
    }
    return false;
  }

  /**
   * checks for valid priority. returns true if valid, false otherwise
   **/
  boolean validPriority(int priority) {
    //check range- is it basically in range?
    if ((priority < getMinPriority()) || (priority > getMaxPriority()))
      return false;
    else
      return true;
  }

  /**
   * A null release or a null group counts as valid. Cost may be zero but not negative, while
   * deadlines and periods must be strictly positive.
   */
  boolean validParameters(ReleaseParameters releaseparam,
                           ProcessingGroupParameters pgp) {
    boolean release = true;
    boolean group   = true;
    if (releaseparam == null)
      release = true;
    // cost cannot be less than 0
    else if (releaseparam.getCostMillis() < 0 ||
             releaseparam.getCostNanos() < 0)
      release = false;
    else if (releaseparam.getDeadlineMillis() < 0 ||
             releaseparam.getDeadlineNanos() < 0 ||
             (releaseparam.getDeadlineMillis() == 0
       && releaseparam.getDeadlineNanos() == 0))
      release = false;
    else if (releaseparam instanceof PeriodicParameters) {
      // check periodic args
      PeriodicParameters periodic = (PeriodicParameters)releaseparam;
      // period must be positive and not less than the deadline
      if ((periodic.getPeriodMillis() < 0 ||
         periodic.getPeriodNanos() < 0) ||
      (periodic.getPeriodMillis() == 0
       && periodic.getPeriodNanos() == 0))
        release = false;
      // A period shorter than the deadline is rejected. Millis are compared first, then nanos only
      // when the millis are equal, so 10 ms/0 ns against 10 ms/5 ns fails.
      if (periodic.getPeriodMillis() < 
          periodic.getDeadlineMillis() ||
          (periodic.getPeriodMillis() == 
           periodic.getDeadlineMillis() &&
           periodic.getPeriodNanos() < 
           periodic.getDeadlineNanos())) {
        release = false;
      }
    }
    if (pgp == null)
      group = true;
    else {
      // Any exception thrown while reading the group's fields is swallowed, and group keeps
      // whatever value it had before the exception.
      try {
        if (pgp.getCostMillis() < 0 ||
            pgp.getCostNanos() < 0 ||
            (pgp.getCostMillis() == 0
             && pgp.getCostNanos() == 0))
          group = false;
        if (pgp.getDeadlineMillis() < 0 ||
            pgp.getDeadlineNanos() < 0 ||
            (pgp.getDeadlineMillis() == 0
             && pgp.getDeadlineNanos() == 0))
          group = false;
        if (pgp.getPeriodMillis() < 0 ||
            pgp.getPeriodNanos() < 0 ||
            (pgp.getPeriodMillis() == 0
             && pgp.getPeriodNanos() == 0))
          group = false;
      } catch (Exception e) {
        // ignored
      } // catch
    }
    return release && group;
  } // validParameters(ReleaseParam, ProcessingGroupParam)


  /**
   *
   * calls validParameters(ReleaseParam, ProcessingGroupParam)
   *
   **/
  boolean validParameters(ReleaseParameters release) {
    return validParameters(release, null);
  }

  public boolean isFeasible() 
  {
    boolean rVal;
    // The load is treated as a utilisation fraction: exactly 1.0 is still feasible, and anything
    // above it is not.
    if(getLoad() <=1.0f)
    {
      rVal = true;
    }
    else
    {
      rVal = false;
    }
    return rVal;
  }

  /**
   * This creates the singleton lazily without locking, so it relies on being first called during
   * class initialisation.
   */
  public static PriorityScheduler instance() {
    // has a new priority scheduler object been initialized?
    if (defaultPrioScheduler == null) {
      defaultPrioScheduler = new PriorityScheduler();
    }
    return defaultPrioScheduler;
  }

  /**
   * @see Scheduler#setIfFeasible(Schedulable, ReleaseParameters, MemoryParameters)
   **/
  public boolean setIfFeasible(Schedulable schedulable,
                               ReleaseParameters release,
                               MemoryParameters memory) {
    return internalSetIfFeasible(schedulable, release, memory);
  }

  /**
   * @see Scheduler#setIfFeasible(Schedulable, ReleaseParameters,
   * MemoryParameters, ProcessingGroupParameters)
   **/
  public boolean setIfFeasible(Schedulable schedulable,
                               ReleaseParameters release,
                               MemoryParameters memory,
                               ProcessingGroupParameters pgp) {
    return internalSetIfFeasible(schedulable, release, memory, pgp);
  }

  /**
   * @see Scheduler#setIfFeasible(Schedulable, SchedulingParameters,
   * ReleaseParameters, MemoryParameters, ProcessingGroupParameters)
   **/
  public boolean setIfFeasible(Schedulable schedulable,
                               SchedulingParameters scheduling,
                               ReleaseParameters release,
                               MemoryParameters memory,
                               ProcessingGroupParameters pgp) {
    return internalSetIfFeasible(schedulable, scheduling,
                                 release, memory, pgp);
  }

  /**
   * @see Scheduler#addToFeasibility
   **/
  protected boolean addToFeasibility(Schedulable schedulable) {
    return internalAddToFeasibility(schedulable);
  }

  /**
   * @see Scheduler#removeFromFeasibility
   **/
  protected boolean removeFromFeasibility(Schedulable schedulable) {
    return internalRemoveFromFeasibility(schedulable);
  }

  /**
   * @see Scheduler#fireSchedulable
   **/
  public void fireSchedulable(Schedulable schedulable) {
    throw new UnsupportedOperationException(
     	 "The PriorityScheduler does not support fireSchedulable()");
  }

  /**
   * @see Scheduler#getMaxPriority
   **/
  public int getMaxPriority() {
     return MAX_PRIORITY;
  }

  /**
   * @see Scheduler#getMaxPriority
   **/
  public static int getMaxPriority(Thread thread) {
    // With a null thread this reports the scheduler's own maximum. A plain Java thread gets its
    // thread group's maximum, and a realtime thread on another scheduler is rejected.
    if(thread == null) {
        return MAX_PRIORITY;
    }
    if(thread instanceof RealtimeThread) {
      Scheduler sched = ((RealtimeThread)thread).getScheduler();
      if(sched instanceof PriorityScheduler){
        return ((PriorityScheduler)sched).getMaxPriority();
      } else {
        throw new IllegalArgumentException("Thread is not scheduled by PriorityScheduler");
      }
    } else {
        return thread.getThreadGroup().getMaxPriority();
    }
  }

  /**
   * @see Scheduler#getMinPriority
   **/
  public int getMinPriority() {
     return MIN_PRIORITY;
  }

  /**
   * @see Scheduler#getMinPriority
   **/
  public static int getMinPriority(Thread thread) {
      if(thread == null) {
          return MIN_PRIORITY;
      }
      if(thread instanceof RealtimeThread) {
        Scheduler sched = ((RealtimeThread)thread).getScheduler();
        if(sched instanceof PriorityScheduler){
          return ((PriorityScheduler)sched).getMinPriority();
        } else {
       	  throw new IllegalArgumentException("Thread is not scheduled by PriorityScheduler");
        }
      } else {
        return Thread.MIN_PRIORITY;
      }
  }

  public int getNormPriority() {
     // The normal priority lies one third of the way up the range. For example, with a minimum of
     // 11 and a maximum of 98, it is 87/3 + 11 = 40.
     return ((getMaxPriority() - getMinPriority())/3) + getMinPriority();
  }
  
  SchedulingParameters getDefaultSchedulingParameters() {
      return new PriorityParameters(getNormPriority());
  }
  
  ReleaseParameters getDefaultReleaseParameters() {
      return new AperiodicParameters(new RelativeTime(0,0),
                                     new RelativeTime(AperiodicParameters.MAX_DEADLINE_MILLIS,
                                                      AperiodicParameters.MAX_DEADLINE_NANOS),
                                     null, null);                                        
  }

  /**
   * Plain Java threads get Thread.NORM_PRIORITY. Otherwise the same one-third rule is applied to
   * the bounds that fit the thread.
   */
  public static int getNormPriority(Thread thread) {
    if (thread != null && (!(thread instanceof RealtimeThread))) {
      return Thread.NORM_PRIORITY;
    }
    return ((getMaxPriority(thread) - getMinPriority(thread))/3) +
            getMinPriority(thread);
  }

  /**
   * @see Scheduler#getPolicyName
   **/
  public String getPolicyName() {
      return "Fixed Priority";
  }

  /**
   * returns the default cost, as specified by the schedule policy.
   *
   * @return a <code>RelativeTime</code> object representing the cost.
   * @see ReleaseParameters#getCost
   **/
  static RelativeTime getDefaultCost() {
    return defaultCost;
  }

  static RelativeTime getDefaultDeadline() {
    return defaultDeadline;
  }
  /**
   * returns the default deadline miss handler, as specified by the
   * schedule policy.
   *
   * @return an <code>AsyncEventHandler</code> object representing
   *											the handler.
   **/
  static AsyncEventHandler getDefaultMissHandler() {
    return null;
  }


   /**
     * returns the default cost overrun handler, as specified by the
     * schedule policy.
     *
     * @return an <code>AsyncEventHandler</code> object representing
     *                                            the handler.
     * @see ReleaseParameters#getCostOverrunHandler
     **/
  static AsyncEventHandler getDefaultOverrunHandler() {
    return null;
  }

  /**
   * returns the default release parameters class, as specified by the
   * schedule policy.
   *
   * @return a <code>Class</code> object showing the subtype of
   * <code>ReleaseParameters</code> that this scheduler policy
   * implements.
   **/
  static Class getDefaultReleaseParametersClass() {
    return defaultRPClass;
  }

  /**
   * This maps a Java priority onto the native scale, which starts at 1. MIN_PRIORITY 11 maps to 1,
   * and 12 maps to 2.
   */
  static int priorityToRTPriority(int pri) {
    return pri - PriorityScheduler.instance().getMinPriority() + 1;
  }

  // The following methods are used to set and get the priority threshold
  // above which any NHRTT will be preempted by an allowed heap so.
  void updateHeapSOThreshold(int newPri){
    // if the new priority is > existing threshold, then set, otherwise
    // the threshold doesn't need to be updated
    if((newPri+1) > heapPriorityThreshold && newPri < MAX_PRIORITY) {
      // The threshold is set one above the heap priority, and only when that raises it and newPri
      // is below MAX_PRIORITY, so it never passes MAX_PRIORITY.
      heapPriorityThreshold = (newPri+1);
      // set the heap-based schedulable's pp obj to threshold so
      // that future binds which fail to successfully update the threshold
      // don't cause harm
      maxHeapPP.setPriority(heapPriorityThreshold);
    }
  }

  void updateNoHeapSOThreshold(int newPri) {
    if (newPri < heapPriorityThreshold) {
      // nothing is updated here
    }
  }

  int getHeapPriorityThreshold() {
    return heapPriorityThreshold;
  }

  static PriorityParameters getMaxHeapPriorityParameters() {
    return maxHeapPP;
  }
} //end class PriorityScheduler

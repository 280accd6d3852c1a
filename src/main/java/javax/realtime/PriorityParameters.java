package javax.realtime;

// Stores and manages the schedulables bound to a PriorityParameters object.

public class PriorityParameters extends SchedulingParameters {

  int priority;

  // list of bound items.  Use SchedRefHolder to save execution
  // environment values of RTTs
  private SchedulerRefRecycler soSet;

  // number of bound items
  private int useCount = 0;

  // number of bound heap-based schedulables
  private int heapSoCount = 0;

  public PriorityParameters(int pri) {
    super();
    soSet = new SchedulerRefRecycler();
    priority = pri;
  }

  public int getPriority() {
    return priority;
  }

  /**
   * Only heap-based threads (anything that is not a NoHeapRealtimeThread) raise heapSoCount.
   */
  final void bind(RealtimeThread so) {
    synchronized (this) {
      // A thread that is already bound is not added again. Only its stored execution environment
      // is refreshed, so useCount and heapSoCount count distinct threads.
      SchedRefHolder holder = soSet.find(so);
      if (holder == null) {
        soSet.add(so);
        useCount++;
        if (!(so instanceof NoHeapRealtimeThread)) {
          heapSoCount++;
        }
      } else {
        holder.execEnv = so.getExecEnv();
      }
    }
  }

  /**
   * This decrements useCount and heapSoCount even when the thread was never bound. Callers must
   * pair each unbind with an earlier bind.
   */
  synchronized void unbind(RealtimeThread so) {
    soSet.remove(so);
    useCount--;

    if (!(so instanceof NoHeapRealtimeThread)) {
      heapSoCount--;
    }
  }

  int boundThreadCount() {
    return soSet.size();
  }

  // the range is only checked once something is bound
  private boolean validRange(int newPri) throws java.lang.ClassCastException {
    if (soSet.size() > 0)
      return PriorityScheduler.instance().validPriority(newPri);
    return true;
  }

  /**
   * If the new priority is out of range while threads are bound, this throws and nothing changes.
   * A ClassCastException from the range check returns quietly, with the priority left unchanged.
   */
  public void setPriority(int newPri) throws IllegalArgumentException {
    try {
      if (!validRange(newPri))
        throw new IllegalArgumentException("Priority (" + newPri	+
                                           ") out of range");
    } catch (ClassCastException e) {
      // leave the priority unchanged
      return;
    }
    priority = newPri;
    // The same lock as bind and unbind, so the set does not change during the walk.
    synchronized (this) {
      for (int i = 0; i < soSet.size(); i++) {
        // Each bound thread's native priority is reset from its saved execution environment. The
        // priority is mapped first, so with the minimum of 11, priority 15 becomes native priority
        // 5.
        int execEnv = (int) soSet.elementAt(i).execEnv;
        // update the native priority mapping
        RealtimeThread.setNativeRealtimePriority(execEnv,
          PriorityScheduler.priorityToRTPriority(newPri), newPri);
      }
    }
    // update the priority converter
    // if there exists a heap so, and this parameter obj
    // isn't the maxHeapPP, then update the threshold
    if (heapSoCount > 0) {
      PriorityScheduler ps = PriorityScheduler.instance();
      // The shared maximum heap parameters object is skipped. Updating the threshold calls
      // setPriority on that object, so this check stops it from recursing into itself.
      if (ps.getMaxHeapPriorityParameters() != this) {
        ps.updateHeapSOThreshold(newPri);
      }
    }
  }

  /**
   * Copies these parameters without the set of bound schedulables.
   */
  public Object clone() {
    // don't clone the set of bound schedulables.
    SchedulerRefRecycler tmp = soSet;
    // The bound set is detached before the shallow copy so the copy never shares it. It is put
    // back straight after, and the copy gets an empty set with zero counts.
    soSet = null;
    PriorityParameters pp = (PriorityParameters)super.clone();
    // re-assign the set pointer
    soSet = tmp;
    pp.heapSoCount = 0;
    pp.useCount     = 0;
    pp.soSet = new SchedulerRefRecycler();
    return pp;
  }

  public String toString() {
    return Integer.toString(priority);
  }

} // end PriorityParameters

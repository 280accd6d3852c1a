package javax.realtime;

public class RealtimeThread extends Thread implements Schedulable {

    static class RefCountHolder {
        int refCount;
        int sdRefCount;
    }

    private long execEnv = 0;   //For the thread's executable entity.
    private long pthreadHandle;
    private int threadId;
    private int initStackIndex = 0; //Index of the thread's initial memory area.
    private boolean setParentForInitMA = false;
    boolean thisThreadServesAnAEH;
    private AEHImpl associatedAeh;
    private boolean fireAble = false;

    private long topScopeRef = 0;
    private int RTPriority   = 0;
    Scheduler          scheduler      = null;
    private SchedulingParameters scheduling     = null;
    ReleaseParameters  releaseParameters = null;
    
    private MemoryParameters   memoryParameters = null;
    private MemoryArea memoryArea;
    
    private long          memoryAreaInfoPointer= 0;
    private ProcessingGroupParameters groupParameters  = null;
    
    Runnable          logic      = null;
    
    boolean             hasMissHandler    = false;
    boolean             hasOverrunHandler = false;
    private boolean pending = false;
    
    //
    // Relative clock time at start of last period interval.
    private long	      startOfPeriodMicros = 0;  //microseconds
	
    private boolean        scopeDaemon     = false;
    private Object         deadlineMissLock     = new Object();
    long deadlineMissesProcessed = 0;
    long deadlineMissCount = 0;
    int			  ignoreMissCount = 0;
    private boolean        blockedForRelease    = false;
    private Object         deadlineLock         = new Object();
    private Object         scheduleLock         = new Object();
    long installedMissHandlerHash = 0;
    long installedOverrunHandlerHash = 0;
    private boolean        lastWFNPtrue         = true;   //To allow end of release handling
    private boolean        lastWFNRtrue         = true;   //To allow end of release handling
    private PeriodicTimer  deadlineTimer        = null;
    private AbsoluteTime	      effectiveStartTime = new AbsoluteTime();
    private AbsoluteTime            nextExpectedReleaseTime = new AbsoluteTime();
    // Time at which a thread was last released. 
    // The time stamp will be equal to nextExpectedReleaseTime only on a timely release.
    private AbsoluteTime            lastReleaseTime         = new AbsoluteTime();
    private long lastCpuStamp = 0;
    private long           minCpuTime  = Long.MAX_VALUE;
    private long           maxCpuTime  = Long.MIN_VALUE;    
    CpuTimeClock	    cpuTimeClock;

    AsyncEvent              costOverrunAE;
    int doInterruptibleDepth = 0;
    
    private AbsoluteTime            absoluteStart = new AbsoluteTime();
    private final AbsoluteTime      at = new AbsoluteTime();
    private final AbsoluteTime      atForResched = new AbsoluteTime();
    private final RelativeTime      rt = new RelativeTime();
    private final RelativeTime      rtForResched = new RelativeTime();
 
    private int sdDepth = 0;
    private AffinitySet affinitySet;
    private AffinitySet effectiveAffinitySet;
    private Object fireLock = new Object();
    private boolean returnedFromRun = false;
    private static RuntimeException quietAehException = 
         new RuntimeException("javax.realtime.quietAEH");

    Object eeLock = new Object();
    private boolean pendingDeschedule = false;
    private boolean descheduled		= false;
    
    private final AbsoluteTime atForSleep = new AbsoluteTime();
    private final RelativeTime rtForSleep = new RelativeTime();
    
    RelativeTime             periodForDMTimer = new RelativeTime();
    
    private Lock arrival;
    private volatile int arrivalCount = 0;
    private AbsoluteTime nextRelease      = new AbsoluteTime();
    private AbsoluteTime arrivalBound     = new AbsoluteTime();
    private AbsoluteTime thisArrival      = new AbsoluteTime();

    // Queue of pending arrival deadlines. Its workingDeadline entry is the
    // deadline the deadline timer currently tracks.
    private DeadlineQueue deadlineQueue = new DeadlineQueue();
    private ArrivalElement currentDeadline;

    // Filled by refCountsAfterExit, on this thread only.
    private RefCountHolder refCountHolder = new RefCountHolder();
    
    private int soExitingNow = 0;
    AsyncDMEvent	      deadlineEvent            = null;
    private int               releaseParametersVersion= -1; 

    private PhasingPolicy phasingPolicy = PhasingPolicy.DEFAULT_PHASING;

    public RealtimeThread() {
        this(null, null, null, null, null, null);
    }
    
    //----------------------------------------------------------------//
    // Constructors                                                   //
    //----------------------------------------------------------------//
    public RealtimeThread(SchedulingParameters scheduling) {
        this(scheduling, null, null, null, null, null);
    }
    public RealtimeThread(SchedulingParameters scheduling, ReleaseParameters releaseParameters) {
        this(scheduling, releaseParameters, null, null, null, null);
    }
    public RealtimeThread(SchedulingParameters scheduling, ReleaseParameters releaseParameters,
            MemoryParameters memoryParameters, MemoryArea memoryArea,
            ProcessingGroupParameters group, Runnable logic) {
        this(scheduling, releaseParameters, memoryParameters, memoryArea, group, logic, false, null);
    }
    
    RealtimeThread(SchedulingParameters scheduling, ReleaseParameters releaseParameters,
            MemoryParameters memoryParameters, MemoryArea memoryArea,
            ProcessingGroupParameters group, Runnable logic, boolean isScopeDaemon, AEHImpl assocAeh) {
        super(logic);
        RealtimeThread parentRTT = null;
        Thread parentThread = Thread.currentThread();

	thisThreadServesAnAEH = assocAeh != null;
        this.associatedAeh = assocAeh;

        // Inherit the scheduler from a realtime parent thread.
	if (parentThread instanceof RealtimeThread) {
            parentRTT = (RealtimeThread) parentThread;
	    scheduler = parentRTT.getScheduler();
	} else {
	    scheduler = Scheduler.getDefaultScheduler();
        } 
        
	// With no scheduling parameters, a realtime parent's parameters are cloned so that the child
	// does not share the bound object.
	if (scheduling == null && parentRTT != null)
	  scheduling = (SchedulingParameters) parentRTT.getSchedulingParameters().clone();

        try {
            internalSetSchedulingParameters(scheduling);
            internalSetReleaseParameters(releaseParameters);

            this.memoryParameters = memoryParameters;

            arrival = new Lock();
            
            // The monitor policy is set while holding the lock, which arrival wait and notify
            // calls depend on.
            synchronized(arrival) {
                MonitorControl.setMonitorControl(arrival, PriorityInheritance.instance());
            }
            
            if (this.memoryParameters != null)
                this.memoryParameters.bind(this);

            if (isScopeDaemon) 
                this.setScopeDaemon(isScopeDaemon);
            
            MemoryArea current = MemoryArea.getMemoryArea(this);
            if (current instanceof ScopedMemory) {
                setTopScopeRef(current.getNativeInfoRef());
            } else {
                setTopScopeRef(0);
            }
            if (memoryArea == null) {
                this.memoryArea = current;
            } else {
                this.memoryArea = memoryArea;
                // A separate scoped initial area is attached to the creator's top scope. A second,
                // different parent throws ScopedCycleException.
                lockInitMa(memoryArea);
            }
            
            if (parentRTT != null && parentRTT.getAffinity() != null) {
                affinitySet = parentRTT.getAffinity();
            } else {
                affinitySet 
                    = (this instanceof NoHeapRealtimeThread) ?
                            AffinitySet.getNoHeapSoDefaultAffinity() : 
                                AffinitySet.getHeapSoDefaultAffinity();
            }
            effectiveAffinitySet = affinitySet;
            internalSetProcessingGroupParameters(group);
            this.logic = logic;
        } catch (RuntimeException e) {
            unbindParameterObjects();
            throw e;
        }
    }
    
    boolean mainScopeIsAllDaemon() {
        MemoryArea current = MemoryArea.getMemoryArea(this);
        if (current instanceof ScopedMemory) {
            ScopedMemory s =  (ScopedMemory) current;
            return s.getNonDaemonRefCount() == 0;
        } else {
            return false;
        }
    }
    
    //-----------------------------------------------------------------
    // Package protected methods
    //-----------------------------------------------------------------
    /**
     * Nests or unnests a scope daemon request for this thread.
     * @return the scope daemon depth. A return value of 1 means that the
     * first scope daemon request has been accepted.<BR>
     * A value greater than 1 means that the request nested within another 
     * scope daemon state change.<BR>
     * A value of zero means that the request canceled a prior request.<BR>
     * A negative value is not possible.
     */
    int setScopeDaemon(boolean sdModeOn) {
	// Requests nest, and only the change from 0 to 1 or from 1 to 0 changes the state and tells
	// the scope. Turning it off more times than on throws, but sdDepth has already gone below zero
	// by then.
	if (sdModeOn)
	    sdDepth++;
	else
	    sdDepth--;
	if (sdDepth < 0) 
            throw new RuntimeException("RTT setScopeDaemon reached count less than zero");
	if (sdModeOn && sdDepth == 1 || !sdModeOn && sdDepth == 0) {
	    // time to actually change the state...
	    // scope daemon state is changing, send info to the sm
	    changeSDState(sdModeOn);
	    scopeDaemon = sdModeOn;
	}
        return sdDepth;
    }
    
    final boolean getScopeDaemon() {
        return scopeDaemon;
    }
    
    final boolean isScopeDaemon(){
	return scopeDaemon;
    }
    
    final boolean isScopeDaemonInThisScope(MemoryArea current) {
	return isScopeDaemon() && (current == MemoryArea.getMemoryArea(this));
    }
    
    private void changeSDState(boolean sdModeOn) {
	// send the new scope daemon state to the scoped memory
	if (sdModeOn && this.isAlive() && Thread.currentThread() != this)
	    throw new RuntimeException("changeSDState(true), must be called by the thread itself");
	if (this.isAlive()) {
	    MemoryArea mem = MemoryArea.getMemoryArea(this);
	    if (mem instanceof ScopedMemory) {
		ScopedMemory sm = (ScopedMemory)mem;
		sm.residentChangedScopeDaemonState(sdModeOn);
	    }
	}
    }
    
    private static boolean isQuietAehException(RuntimeException e) {
        return e == quietAehException;
    }
    
    /** Returns true if this thread, which serves an AEH, has a non-default
     * initial memory area.
     * @return true if this executes in initial memory area other than default for this thread
     * @throws RuntimeException if this thread does not serve an AEH
     */
    final boolean hasNonDefaultIma() {
        if (thisThreadServesAnAEH) {
            return setParentForInitMA;
        } else {
           throw new RuntimeException("hasNonDefaultIma is only meaningful for AEHs.");
        }
    }
    
    /** Sets the thread's fireAble attribute to the value specified.
     * If the thread has locked its initial memory area and becomes not
     * fireable, an AEH thread receives the quiet AEH exception unless
     * quiet is true; a regular thread only gets a diagnostic.
     */
    final void setFireable(boolean val, boolean quiet) {
	if (hasMissHandler)
	    makeHandlersFireable(val);
	synchronized(fireLock) {
	    fireAble = val;
	    fireLock.notifyAll();
	}
        // Once a thread has locked its initial area, becoming unfireable ends its run through the
        // shared quiet exception. handleAehExit detects it by identity.
        if (setParentForInitMA && (val == false)) {
            if (thisThreadServesAnAEH) {
                if (!quiet) 
                    throw quietAehException;
            } else {
                System.err.println("Trying to throw quiet AEH at a regular thread");
                Throwable fake = new Exception();
                fake.fillInStackTrace();
                fake.printStackTrace();
            }
        }
    }
    
    private void makeHandlersFireable(boolean yes) {
        if (!yes) {
            if (hasMissHandler) {
                if (deadlineEvent != null) {
                    deadlineEvent.setHandler(null);
                    installedMissHandlerHash = 0;
                }
            }
        } else {
            updateMissHandlerFromReleaseParameters();
        } 
    }
    
    final boolean isFireable() {
	return fireAble && isAlive();
    }
    
    /**
     * Returns true only for the quiet exception. It marks run as returned, wakes waiters, then
     * blocks until the thread can be fired again.
     */
    private boolean handleAehExit(RuntimeException re) throws InterruptedException {
        if (isQuietAehException(re)) {
            synchronized(fireLock) {
                returnedFromRun = true;
                fireLock.notifyAll();
                if (isFireable()) {
                    return true;
                }
            }
            waitTilFireable();
            synchronized(fireLock) {
                returnedFromRun = false;
            }
            return true;
        } else {
            return false;
        }
    }
    
    /** wait for an event that makes the AEH fireable.
     */ 
    void waitTilFireable() throws InterruptedException {
        if (setParentForInitMA) {
            synchronized(fireLock) {
                while(!isFireable()){
                    fireLock.wait();
                }
            }
        }
    }
    
    /** Waits until an AEH is no longer fireable. 
     * If the thread locked its initial memory area, this instead waits
     * until the thread has returned from run or is no longer alive.
     */
    void waitTilNotFireable() throws InterruptedException {
	if (setParentForInitMA) {
	    synchronized(fireLock) {
		// Threads that locked an initial area wait for a return from run rather than for loss of
		// fireability, because the lock is held across runs.
		while(isAlive() && !returnedFromRun) {
		    fireLock.wait();
		}
	    }
        } else {
	    synchronized(fireLock) {
		while(isFireable()) {
		    fireLock.wait();
		}
	    }
        }
    }
    
    /**
     * Interrupts an AEH handler thread, if it is not currently fireable.
     * @return true if the thread was interrupted, false otherwise.
     */
    boolean endAEHandlerThread() {
	synchronized(fireLock) {
	    // Interrupts only while the thread is not fireable, and checks this under fireLock, so a
	    // handler that is running at that moment is not cut off.
	    if (!isFireable()) {
		interrupt();
		return true;
	    }
	}
        return false;
    }
    
    final long getDeadlinesMissed() {
        synchronized(deadlineMissLock) {
            return deadlineMissCount;
        }
    }
    
    final void incrementDeadlineMissedCount() {
        synchronized(deadlineMissLock) {
            deadlineMissCount++;
        }
    }
    
    final void decrementDeadlineMissedCount() {
        synchronized(deadlineMissLock) {
            deadlineMissCount--;
        }
    }
    
    final boolean deadlineMissOccurred() {
        synchronized(deadlineMissLock) {
            return deadlineMissCount > deadlineMissesProcessed;
        }
    }
    
    private void resetDeadlineMissesProcessed() {
        deadlineMissesProcessed = getDeadlinesMissed();
    }
    
    private void setExecEnv(int eeValue, long pthread_handle, int threadIn) {
        synchronized (eeLock) {
            if (eeValue == 0)
                System.err.println("Setting RealtimeThread.ee to 0");
            execEnv = eeValue;
            pthreadHandle = pthread_handle;
            threadId = threadIn;
        }
	// outside of eeLock
	if (scheduling instanceof PriorityParameters) {
            ((PriorityParameters)scheduling).bind(this);
        }
	if (releaseParameters != null) {
            releaseParameters.bind(this);
        }
	if (memoryParameters != null) {
            memoryParameters.bind(this);
        }
	if (groupParameters != null) {
            groupParameters.bind(this);
        }
	if (deadlineEvent != null) {
            // LATER: need to unregister from old executable entity
            deadlineEvent.setEE(eeValue);
        }
    }
    
    /** Return an identifier for the current executable entity, which may
     * have changed even if the instance has not.
     * @return simple handle indicating the current executable entity
     */
    final long getExecEnv() {
	return execEnv;
    }
    
    /** Returns an identifier for the underlying pthread of this RTT.
     * @return the native thread handle
     */
    final long getThreadId() {
        return pthreadHandle;
    }

    /** Return the native priority level as an integer.
     * @return native priority level
     */
    final int getRTPriority() {
	return RTPriority;
    }
    
    /** Returns the relative deadline in milliseconds.
     * @return the relative deadline in milliseconds
     */
    final long getDeadlineMillis() {
	return releaseParameters.deadlineMillis;
    }
    
    /** Returns the nanosecond component of the deadline 
     * @return the nanosecond component of the deadline 
     */
    final int getDeadlineNanos() {
	return releaseParameters.deadlineNanos;
    }
    
    /**
     * Return the period, or the minimum interarrival time of sporadic
     * parameters, in milliseconds.
     * @return the period of milliSeconds
     */
    final long getPeriodMillis() {
	try {
	    if (releaseParameters != null && releaseParameters instanceof PeriodicParameters) {
		return ((PeriodicParameters) releaseParameters).periodMillis;
	    } else if (releaseParameters instanceof SporadicParameters) {
		return ((SporadicParameters) releaseParameters).mitMillis;
	    } else {
		return 0;
	    }
	} catch (Exception e) {
	    return 0;
	}
    }

    /**
     * @return The nanosecond component of the period.
     */
    final int getPeriodNanos() {
	try {
	    if (releaseParameters != null && releaseParameters instanceof PeriodicParameters ) {
		return ((PeriodicParameters) releaseParameters).periodNanos;
	    } else if ( releaseParameters instanceof SporadicParameters ) {
		return ((SporadicParameters) releaseParameters).mitNanos;
	    } else {
		return 0;
	    }
	} catch (Exception e) {
	    return 0;
	}
    }
    //----------------------------------------------------------------//
    // Instance Methods                                               //
    //----------------------------------------------------------------//
    
    void lockInitMa(MemoryArea initMa) {
        MemoryArea current = MemoryArea.getMemoryArea(this);
        if (
            initMa != current
            &&
            (initMa instanceof ScopedMemory)
           ) {
            long currTopScopeRef = getTopScopeRef();
            // setParent enforces the single parent rule. A false result means the area already has
            // a different parent.
            if (!((ScopedMemory) initMa).setParent(currTopScopeRef)) {
                throw new ScopedCycleException("Single parent rule violation for initial memory area");
            }
            setParentForInitMA = true;
            memoryAreaInfoPointer = (initMa instanceof ScopedMemory) ? initMa.getNativeInfoRef()  : 0;
            ((ScopedMemory) initMa).setInitialMemoryParentLock(true);
        }
    }
    
    private static boolean isRealDeadline(ReleaseParameters rp) {
        if (rp == null)
            return false;
        // A NoDeadlineParams means that no deadline miss handling is in effect.
        if (rp instanceof NoDeadlineParams)
            return false;
        return isRealDeadline(rp.deadlineMillis, rp.deadlineNanos);
    }

    /**
     * Only a negative millisecond part counts as no deadline. The nanoseconds are not used.
     */
    private static boolean isRealDeadline(long millis, int nanos) {
        return millis >= 0;
    }
    
    private AsyncDMEvent createDMEvent() {
        return new AsyncDMEvent(this);
    }
    
    /**
     * addToFeasibility() - add this thread to the feasibility set on the 
     * associated scheduler
     */
    public boolean addToFeasibility() {
        return scheduler.addToFeasibility(this);
    }
    
    /**
     * setIfFeasible(
     * ) - same as addToFeasibility() but sets the thread's parameters
     * to the new parameters only if it were found feasible
     * with those parameters. Otherwise sets parameters to original.
     * @param memory memory parameters
     * @param group group parameters
     * @param release release parameters
     */
    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory,
        ProcessingGroupParameters group) {
            return setIfFeasible(this.scheduling, release, memory, group);
    }
    
    public boolean setIfFeasible(ReleaseParameters release, ProcessingGroupParameters group) {
        return setIfFeasible(this.scheduling, release, this.memoryParameters, group);
    }
    
    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory) {
        return setIfFeasible(this.scheduling, release, memory, this.groupParameters);
    }
    
    /**
     * setIfFeasible(
     * ) - same as addToFeasibility() but sets the thread's parameters
     * to the new parameters only if it were found feasible
     * with those parameters. Otherwise sets parameters to original.
     * @param sched scheduling parameters
     * @param release release parameters
     * @param memory memory parameters
     */
    public boolean setIfFeasible(SchedulingParameters sched,
        ReleaseParameters release, MemoryParameters memory) {
            return setIfFeasible(sched, release, memory, this.groupParameters);
    }
    
    public boolean setIfFeasible(SchedulingParameters sched,
        ReleaseParameters release, MemoryParameters memory,
        ProcessingGroupParameters group) {
            if (scheduler != null) {
                return scheduler.setIfFeasible(this, sched, release, memory, group);
            } else {
                return false;
            }
    }
    
    /**
     * setProcessingGroupParametersIfFeasible() - same as addToFeasibility()
     * but sets the thread's parameters to the new parameters only if
     * it were found feasible with those parameters. Otherwise sets the 
     * parameters to original. 
     */
    public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters param) {
	return setIfFeasible(releaseParameters, memoryParameters, param);
    }
    
    
    /**
     * setSchedulingParametersIfFeasible() - same as addToFeasibility()
     * but sets the thread's parameters to the new parameters only if
     * it were found feasible with those parameters. Otherwise sets the 
     * parameters to original. 
     */
    public boolean setSchedulingParametersIfFeasible(SchedulingParameters param) {
	return setIfFeasible(param, releaseParameters, memoryParameters, groupParameters);
    }
    
    /**
     * setReleaseParametersIfFeasible() - same as addToFeasibility()
     * but sets the thread's parameters to the new parameters only if
     * it were found feasible with those parameters. Otherwise sets the 
     * parameters to original. 
     */
    public boolean setReleaseParametersIfFeasible(ReleaseParameters param) {
	return setIfFeasible(param, memoryParameters, groupParameters);
    }
    
    /**
     * setMemoryParametersIfFeasible() - same as addToFeasibility()
     * but sets the thread's parameters to the new parameters only if
     * it were found feasible with those parameters. Otherwise sets the 
     * parameters to original. 
     */
    public boolean setMemoryParametersIfFeasible(MemoryParameters param) {
        return setIfFeasible(releaseParameters, param, groupParameters);
    }
    
    public boolean addIfFeasible() {
        return internalAddIfFeasible();
    }
    
    final boolean internalAddIfFeasible() {
	if (scheduler != null) {
            synchronized (scheduler){
                scheduler.addToFeasibility(this);
                if (scheduler.isFeasible()){
                    return true;
                }else{
                    scheduler.removeFromFeasibility(this);
                    return false;
                }
            }
	} else{
            return false;
        }
    }
    
    public static RealtimeThread currentRealtimeThread() throws ClassCastException {
	return (RealtimeThread) Thread.currentThread();
    }
    
    final void deschedulePending() {
	pendingDeschedule = true;
    }
    
    public void deschedulePeriodic() {internalDeschedulePeriodic();}
    
    void internalDeschedulePeriodic() {
	if (releaseParameters instanceof PeriodicParameters ) {
	    synchronized(scheduleLock) {
		descheduled = true;
		pendingDeschedule = false;
	    }
	}
    }
    
    public void deschedule() {internalDeschedule();}
    
    void internalDeschedule() {
	if (releaseParameters instanceof AperiodicParameters) {
	    descheduled = true;
	} else {
	    internalDeschedulePeriodic();
	}
    }
    
    /**
     * isDescheduled - determines if a Thread is runnable or not
     * @return boolean
     */
    final boolean isDescheduled() {
	return descheduled;
    }
    
    public MemoryArea getMemoryArea(){
	return internalGetMemoryArea();
    }
    
    MemoryArea internalGetMemoryArea() {
	return memoryArea;
    }
    
    /**
     * getMemoryParameters - get a memory paremeters object
     */
    public MemoryParameters getMemoryParameters() { return memoryParameters; }
    
    /**
     * getProcessingGroupParameters() - get the processing group parameteres.
     */
    public ProcessingGroupParameters getProcessingGroupParameters() {
	return groupParameters;
    }
    
    /**
     * getReleaseParameters - get a release paremeters object
     */
    public ReleaseParameters getReleaseParameters() {return releaseParameters;}
    
    /**
     * getScheduler() - gets the scheduler of this thread.
     */
    public Scheduler getScheduler() { return scheduler;}
    
    public SchedulingParameters getSchedulingParameters() { return scheduling;}
    
    public void interrupt() {
	if (isAlive()) {
            AsynchronouslyInterruptedException.getGeneric().postAIE(this);
        }
	super.interrupt();
    }
    
    public boolean removeFromFeasibility() {
	return scheduler.removeFromFeasibility(this);
    }

    void finishNativeThread() {
        try {
            AsyncEventHandler aeh = getAssociatedAEH();
            if (aeh !=null) {
                aeh.shutdownFromFinishRtt();
            }
            scheduler.removeFromFeasibility(this);
            if (deadlineTimer != null) {
                Timer dt = deadlineTimer;
                deadlineTimer = null;
                dt.shutdown();
            }
            if (deadlineEvent != null) {
                AsyncEvent dline = deadlineEvent;
                deadlineEvent = null;
                dline.shutdown();
            }
            if (cpuTimeClock != null && cpuTimeClock.isArmed()) {
                cpuTimeClock.disarmTimer();
            }
            if (costOverrunAE != null) {
                AsyncEvent overrun = costOverrunAE;
                costOverrunAE = null;
                overrun.shutdown();
            }
            unbindParameterObjects();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    
    private void unbindParameterObjects() {
        if (scheduling instanceof PriorityParameters)
            ((PriorityParameters) scheduling).unbind(this);
        if (releaseParameters != null)
            releaseParameters.unbind(this);
        if (memoryParameters != null)
            memoryParameters.unbind(this);
        if (groupParameters != null)
            groupParameters.unbind(this);
    }
    
    public void schedulePeriodic() {internalSchedulePeriodic();}
    
    final void internalSchedulePeriodic() {
	if (releaseParameters instanceof PeriodicParameters) {
	    if (isDescheduled()) {
		setStateForReschedule();
		synchronized(scheduleLock) {
		    descheduled	= false; 
		    scheduleLock.notifyAll();
		}
	    }
	    pendingDeschedule = false; 
	}
    }
    
    public void schedule() {internalSchedule();}
    
    final void internalSchedule() {
	if (releaseParameters instanceof AperiodicParameters) {
	    synchronized(scheduleLock) {
		if (descheduled) {
		    descheduled	= false; 
		    scheduleLock.notifyAll();
		}
	    }
	} else {
	    internalSchedulePeriodic();
	}
    }
    
    
    
    /**
     * setMemoryParameters - set the memory parameters - note immediate
     */
    public void setMemoryParameters(MemoryParameters memory) {
	internalSetMemoryParameters(memory);
    }
    
    
    
    /**
     * internalSetMemoryParameters - set memory parameters helper
     */
    final void internalSetMemoryParameters(MemoryParameters memoryParameters) {
	if (this.memoryParameters != null){
	    this.memoryParameters.unbind(this);
	}
	this.memoryParameters = memoryParameters;
	if (this.memoryParameters != null){
	    this.memoryParameters.bind(this);
	}
    }
    
    /**
     * setProcessingGroupParameters - set the group parameters for an object
     * @param group
     */
    public void setProcessingGroupParameters(ProcessingGroupParameters group) {
	internalSetProcessingGroupParameters(group);
    }
    
    final void internalSetProcessingGroupParameters(
            ProcessingGroupParameters groupParameters) {
	if (this.groupParameters != null) {
            this.groupParameters.unbind(this);
	}
	this.groupParameters = groupParameters;
        if (groupParameters == null) {
            effectiveAffinitySet = affinitySet;
        } else {
            effectiveAffinitySet = groupParameters.getEffectiveAffinity(this);
            groupParameters.bind(this);
        }
        AffinitySet.setAffinity(this, effectiveAffinitySet);
    }
    
    /**
     * setReleaseParameters - set the release parameters - note immediate
     */
    public void setReleaseParameters(ReleaseParameters release) { internalSetReleaseParameters(release);}
    
    
    
    /**
     * internalSetReleaseParameters - set the release parameters helper
     * @param releaseParameters
     */
    final void internalSetReleaseParameters(ReleaseParameters releaseParameters) {
	if (releaseParameters == null) {
	    if ( !(scheduler instanceof PriorityScheduler) ) {
                    System.err.println("null ReleaseParameters passed and scheduler is not PriorityScheduler.\nUsing PriorityScheduler defaults, results may be unpredictable.");
            }
            MemoryArea current = MemoryArea.getMemoryArea(this);
            long cb;
            long cp;
            // The begin wrapper and the saved parent must be read together, so the end wrapper
            // restores a matching pair.
            synchronized(this) {
                cb = current.executeInAreaBeginWrapper();
                cp = current.getSavedParent();
            }
            try {
                // Defaults are fetched inside the thread's current memory area, so they are
                // allocated where this thread can reach them.
                releaseParameters = PriorityScheduler.instance().getDefaultReleaseParameters();
            } finally {
                MemoryArea.executeInAreaEndWrapper(cb, cp);
            }
        } else if (!(releaseParameters instanceof NoDeadlineParams))
            ; //LATER: register cost handling of release with cpuTimeClock
	if (this.releaseParameters != null) {
	    this.releaseParameters.unbind(this);
	}
	this.releaseParameters = releaseParameters;
	this.releaseParameters.bind(this);
    }
    
    /**
     * setScheduler - set the scheduler associated with an object
     * @param sched
     */
    public void setScheduler(Scheduler sched,
            SchedulingParameters sp, ReleaseParameters rp, MemoryParameters mp,
            ProcessingGroupParameters gp) {
        internalSetScheduler(sched, sp, rp, mp, gp);
    }    
    
    final void internalSetScheduler(Scheduler sched,
            SchedulingParameters sp, ReleaseParameters rp, MemoryParameters mp,
            ProcessingGroupParameters gp) {
	if (sched == null)
	    throw new IllegalArgumentException("scheduler must not be null");
	if (sched != scheduler)
	    RealtimeSystem.getSecurityManager().checkSetScheduler(this, sched);
        if (sp == null) 
            sp = scheduling;
        if (rp == null)
            rp = releaseParameters;
        if (gp == null)
            gp = groupParameters;
        if (mp == null)
            mp = memoryParameters;
        // The thread leaves the old scheduler's feasibility set under that scheduler's lock. The
        // parameters are then put in place again under the new one, which checks against the new
        // scheduler.
        synchronized(scheduler) {
            scheduler.removeFromFeasibility(this);
        }
        synchronized(sched) {
            scheduler = sched;
            // Now "this.scheduler" is the new one; reinstall the parameters.
            internalSetSchedulingParameters(sp);
            internalSetReleaseParameters(rp);
            internalSetMemoryParameters(mp);
            internalSetProcessingGroupParameters(gp);
        }
    }
    
    public void setScheduler(Scheduler sched) {
        internalSetScheduler(sched);
    }

    void internalSetScheduler(Scheduler sched) {
        // Now go and reset all of the parameter objects.
        // internalSetXXX will revert to the proper defaults if null is
        // passed in.
        internalSetScheduler(sched, null, null, null, null);
    }
        
        
    /**
     * setSchedulingParameters - set the parameters of a thread - note immediate
     * @param scheduling
     */
    
    public void setSchedulingParameters(SchedulingParameters scheduling) {
	internalSetSchedulingParameters(scheduling);
    }
    
    /**
     * internalSetSchedulingParameters - set the parameters of a thread helper
     * @param scheduling
     */
    final void internalSetSchedulingParameters(SchedulingParameters scheduling) {
	if (scheduling == null) {
            if ( !(scheduler instanceof PriorityScheduler) ) {
                System.err.println("null SchedulingParameters passed and scheduler is not PriorityScheduler.\nUsing PriorityScheduler defaults, results may be unpredictable.");
            }
            MemoryArea current = MemoryArea.getMemoryArea(this);
            long cb = current.executeInAreaBeginWrapper();
            long cp  = current.getSavedParent();
            try {
                scheduling = PriorityScheduler.instance().getDefaultSchedulingParameters();
            } finally {
                MemoryArea.executeInAreaEndWrapper(cb, cp);
            }
        } else if (PriorityScheduler.getMaxHeapPriorityParameters() != scheduling) {
            //LATER: register cost handling of sp with cpuTimeClock
        }
        if (scheduler instanceof PriorityScheduler) {
            if (! ((PriorityScheduler)scheduler).validParameters(scheduling) )
                    throw new IllegalArgumentException("Invalid priority parameters");
        }
	if (this.scheduling instanceof PriorityParameters)
	    ((PriorityParameters) this.scheduling).unbind(this);
	this.scheduling = scheduling;
	if (this.scheduling instanceof PriorityParameters) {
	    PriorityParameters pp = (PriorityParameters) this.scheduling;
	    pp.bind(this);
	    int rtPriority = PriorityScheduler.priorityToRTPriority(pp.getPriority());
	    // A negative realtime priority means a non-realtime priority, which goes to the Java
	    // Thread priority. Before start the value is only stored, because there is no native
	    // entity yet.
	    if (rtPriority >= 0) {
		if (isAlive()) {
                    setNativeRealtimePriority((int)execEnv, rtPriority, pp.getPriority());
                } else
		    RTPriority = rtPriority;
	    } else {
                super.setPriority(pp.getPriority());
            }
	}
    }
    //-----------------------------------------------------------------
    // SleepInterruptible                                                 //
    //-----------------------------------------------------------------
    public static void sleep(Clock clock, HighResolutionTime time)
    throws InterruptedException, ClassCastException, IllegalArgumentException {
        AbsoluteTime abt = null;
        RelativeTime sleepTime = null;
        RealtimeThread current = currentRealtimeThread();
        
        if (time == null)
            throw new IllegalArgumentException("time parameter passed is null");
        if (time instanceof RelativeTime && RelativeTime.isNegative((RelativeTime) time))
            throw new IllegalArgumentException("Negative sleep time");
            
        // have to potentially convert the AbsoluteTime to a RelativeTime;
        // reuse the thread's temp RelativeTime rt and AbsoluteTime abt
        RelativeTime rt = current.rtForSleep;
        abt = current.atForSleep;
        clock.getTime(abt);
        
        long sleepMs;
        int sleepNanos;
        if (time instanceof AbsoluteTime) {
            // An absolute time is turned into a delay from the given clock. A time already past
            // returns at once.
            sleepTime = ((AbsoluteTime)time).subtract(abt, rt);
            sleepMs = sleepTime.getMilliseconds();
            sleepNanos = sleepTime.getNanoseconds();
            if (RelativeTime.isZero(sleepTime))
                return;          // if already past time, return
        } else {
            sleepMs = time.getMilliseconds();
            sleepNanos = time.getNanoseconds();
        }
        // Zero or negative delays return without waiting, because Object.wait(0, 0) would block
        // with no limit.
        if (sleepMs < 0 || ((sleepMs == 0) && (sleepNanos <= 0)))
            return;
        
        // The wait is on a private per-thread object that nothing notifies, so only a timeout or
        // an interrupt ends it.
        synchronized (abt) {
            abt.wait(sleepMs, sleepNanos);
        }
    }
    
    public static void sleep(HighResolutionTime time)
    throws InterruptedException {sleep(Clock.getRealtimeClock(),time);}
    
    /*
     * setStateForReschedule()
     * side effect: update lastReleaseTime and nextExpectedReleaseTime to reflect
     * the skipped over release times.
     */
    private void setStateForReschedule() {
	PeriodicParameters rp = (PeriodicParameters) releaseParameters; 
	rp.periodClock.getTime(atForResched);
    // If there is an earlier released period, set the release state to
    // the latest period prior to now.
    if (atForResched.compareTo(nextExpectedReleaseTime) > 0) 
    {
	atForResched.add(rp.periodMillis, 
			 rp.periodNanos, atForResched);	
	// Counts whole periods from the last release to one period past now, rounded up. Example: a 10
	// ms period, a last release at 0 and now at 25 ms gives 35000/10000 = 3.5, rounded to 4
	// periods.
	double nperiods = Math.ceil(periodsInInterval(lastReleaseTime, atForResched));
	long skippedMicros = (long) nperiods *
	    (rp.periodMillis*1000+rp.periodNanos/1000);
		
	// The skipped span is in microseconds, so it splits into milliseconds and nanoseconds.
	// Example: 40000 us gives 40 ms and 0 ns, and the next expected release becomes the last
	// release plus 40 ms.
	lastReleaseTime.add(skippedMicros/1000, (int) (skippedMicros%1000)*1000,
			    nextExpectedReleaseTime);
		
      	// Each skipped period is recorded so that the deadline misses it would cause are not
      	// treated as real misses. A thread blocked for its release has already counted the
      	// period of its last release.
      	ignoreMissCount += (int) nperiods - (blockedForRelease ? 1 : 0);
	resetDeadlineMissesProcessed();
    }
}   // setStateForReschedule
    
    private double periodsInInterval(AbsoluteTime base, AbsoluteTime now) {

	PeriodicParameters rp = (PeriodicParameters) releaseParameters; 
	// A now that is not later than base gives zero periods rather than a negative count.
	if(now.compareTo(base) > 0) {
	    now.subtract(base, rtForResched);
	    long ticksNow   = rtForResched.getMilliseconds()*1000+rtForResched.getNanoseconds()/1000;	
	    long ticksPer   = rp.periodMillis*1000 + rp.periodNanos/1000;
	    // Integer division in microseconds, so the result is always a whole number. Callers still
	    // apply ceil or floor to it. A period under 1 us gives a zero divisor and an
	    // ArithmeticException.
	    return ticksNow/ticksPer;
	}
	else
	    return 0;
	}
    
    //---------------------------//
    // class RealtimeThread      //
    //---------------------------//
    
    /**
     * Cause the current thread to wait until the next release. 
     * If the thread controlling instance is periodic, then it must be 
     * released at its next period. If it is an arrival time instance, then the
     * thread must wait until it is released, which may occur earlier than 
     * requested if the thread had been deactivated.
     * <p>
     * waitForNextPeriod is not used with aperiodic event occurrences.
     * 
     */

    public static boolean waitForNextPeriodInterruptible()
      throws IllegalThreadStateException, ClassCastException, InterruptedException 
    {
        return currentRealtimeThread().internalWaitForNextPeriodInterruptible();
    }
    
    /**
     * Cause the current thread to wait until the next release. 
     * If the thread controlling instance is periodic, then it must be 
     * released at its next period. If it is an arrival time instance, then the
     * thread must wait until it is released, which may occur earlier than 
     * requested if the thread had been deactivated.
     * <p>
     * waitForNextPeriodInterruptible is not used with aperiodic event
     * occurrences.
     */
    boolean internalWaitForNextPeriodInterruptible() throws IllegalThreadStateException, ClassCastException, InterruptedException {

        boolean result = true;
	// Only threads with PeriodicParameters get through here. A null or aperiodic release parameter
	// lands in the IllegalThreadStateException below.
	if (!(releaseParameters == null || !(releaseParameters instanceof PeriodicParameters))) {
	    if (thisThreadServesAnAEH)
	        throw new IllegalThreadStateException("waitForNextPeriod called from an AEH"); 
	    if (pendingDeschedule)
	    {
		internalDeschedulePeriodic(); 
	    }

            int waitNeeded;
            synchronized(deadlineLock) {
                //////////////////////////
                //Check for missed period
                
                if (deadlineMissOccurred()) {
                    // Each miss is used up once, so a later call returns true again unless more
                    // misses have been counted.
                    deadlineMissesProcessed++;
                    // Two misses in a row skip the wait, so a thread running behind returns at
                    // once. When the previous call returned false, it waits for the next period
                    // anyway.
                    if (!lastWFNPtrue) {
                        waitNeeded = 1;
                        ignoreMissCount++;
                    } else {
                        waitNeeded = 0;
                    }
                    result  = false;
                }
                else {
                    waitNeeded = 1;
                    ignoreMissCount++;                    
                }
            }
            // CPU use is measured and the overrun timer is disarmed before any blocking, so time
            // spent waiting is not charged to the release.
            endOfReleaseCpuClockHandling();
            if (result) {
                //////////////////////////////
                //Check whether thread is waiting out a deschedule period
                synchronized(scheduleLock) {
                    while (isDescheduled()) {
                        try {
                            blockedForRelease = true;
                            scheduleLock.wait();
                        } catch (InterruptedException ie) {
                            // Release state still moves forward when the wait is interrupted, so
                            // the next call does not reuse a stale expected release time.
                            wfnpReturnProcessing();
                            throw ie;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            blockedForRelease = false;
                        }
                    }
                }
            }
            InterruptedException fromDelay = null;
            if (waitNeeded != 0) {
                if (nextExpectedReleaseTime == null)
                    throw new RuntimeException("Synchronization error in waitForNextPeriod()");
                // The interrupt is kept and rethrown only after the release time has moved on and
                // lastWFNPtrue is set, so the state stays consistent.
                fromDelay = periodicDelay();                
                wfnpReturnProcessing();
            }
            lastWFNPtrue = result;                

            if (fromDelay != null)
                throw fromDelay;
            return result;
        
	} else {
	    throw new IllegalThreadStateException("waitForNextPeriod called on a non-periodic thread");
	}
    }
    
    private void endOfReleaseCpuClockHandling() {
        measureCpuTime();
        if (cpuTimeClock.isArmed()) {
            cpuTimeClock.disarmTimer();
        }
    }
    
    private void wfnpReturnProcessing() {
        checkForHandlerUpdates();
        if (changedReleaseParameters()) {
            if (deadlineTimer == null)
                throw new RuntimeException("Expecting a deadline timer, but it isn't there");
            
            // Only runs when the next expected release has fallen to or before the effective
            // start.
            if (nextExpectedReleaseTime.compareTo(effectiveStartTime) <= 0 ) {
                // if the thread comes back late, this bit of code needs to
                // run again to stabalize on a proper period...
                long nper = (long) Math.floor(periodsInInterval(
                    effectiveStartTime, 
                    Clock.getRealtimeClock().getTime(at)));
                effectiveStartTime.add(((PeriodicParameters) 
                    releaseParameters).periodMillis*nper, (int) (
                    ((PeriodicParameters) releaseParameters).periodNanos*nper),
                    nextExpectedReleaseTime);                
            } 

            adjustDeadlineTimer(nextExpectedReleaseTime);
            
        }
        // This runs on every return, after any realignment, and moves the expected release on by
        // one period.
        nextExpectedReleaseTime.add(((PeriodicParameters) releaseParameters).periodMillis,
	    ((PeriodicParameters) releaseParameters).periodNanos, 
            nextExpectedReleaseTime);
    }
    
    private void adjustDeadlineTimer(AbsoluteTime t) {
        t.add(getDeadlineMillis(), getDeadlineNanos(), at);
        // The deadline timer fires first at release plus deadline, then once per period.
        periodForDMTimer.set(
            getPeriodMillis(),
            getPeriodNanos());
        // inhibit the occurrence of pending deadline expirations while we set up the new properties.
        deadlineTimer.stop();
        // LATER: Think about the usefulness of the condition variable here
        // LATER: Think about timer restart here?
        ignoreMissCount = 0;
        deadlineTimer.reschedule(at, periodForDMTimer);
        deadlineTimer.start();
    }
    
    protected void checkForHandlerUpdates() {
        /////////////
        // Update miss handler
        // LATER: Register CPU time used with cpuTimeClock
        if (isRealDeadline(releaseParameters)) {
            if ((releaseParameters.hasMissHandler()) && (deadlineEvent == null)) {
                setupRttTimers();
            } else if (installedMissHandlerHash != releaseParameters.getMissHandlerHash()) {
                updateMissHandlerFromReleaseParameters();
            }
        }
        /////////////
        // Update overrun handler
        if (releaseParameters.hasOverrunHandler() && costOverrunAE == null) {
            setupRttTimers();
        } else if (installedOverrunHandlerHash != releaseParameters.getCostOverrunHandlerHash()) {
            updateOverrunHandlerFromReleaseParameters();
        } else if (hasOverrunHandler) {
            cpuTimeClock.setTimer(releaseParameters.getCostTotalNanos(), costOverrunAE);
        }
    }
    
    public static boolean waitForNextPeriod()
      throws ClassCastException, IllegalThreadStateException {
        // An interrupt or AIE is swallowed and the wait starts again, so this variant only returns
        // on a release.
        while (true) {
            try {
                return currentRealtimeThread().internalWaitForNextPeriodInterruptible();
            } catch (AsynchronouslyInterruptedException ai) {
                ai.clear();
            } catch (InterruptedException ie) {
            }
        }        
    }
    
    public static boolean waitForNextRelease() {
        while (true) {
            try {
                return currentRealtimeThread().internalWaitForNextReleaseInterruptible();
            } catch (AsynchronouslyInterruptedException ai) {
                ai.clear();
            } catch (InterruptedException ie) {
            }
        }
    }
    
    /**
     * Waits for the next release of an aperiodic thread; periodic threads
     * wait for their next period instead.
     * @return boolean value - true signifies timely release, false for deadline miss
     */
    private boolean internalWaitForNextReleaseInterruptible() throws InterruptedException {

	boolean result = true;
	if ( releaseParameters instanceof PeriodicParameters) {
	    return internalWaitForNextPeriodInterruptible();
	} else {
	    if (thisThreadServesAnAEH)
	        throw new IllegalThreadStateException("wait for next release may not be invoked from an AEH"); 

	    // turn off running timers before waiting...
	    if (cpuTimeClock.isArmed())
		cpuTimeClock.disarmTimer();
	    ArrivalElement workingDead = deadlineQueue.workingDeadline;
	    if (workingDead != null) {
                // Only if the timer is tracking the deadline that just finished is it stopped and
                // moved on to the next queued deadline; once that deadline has expired, the timer
                // has moved on by itself. The arrival lock keeps release() and the timer out.
                synchronized (arrival) {
                    if (currentDeadline == workingDead) {
                        deadlineTimer.stop();
                        currentDeadline = currentDeadline.next;
                        if (currentDeadline != null) {
                            deadlineTimer.reschedule(currentDeadline.time);
                            deadlineTimer.start();
                        }
                    }
                }
	    }

	    boolean newMissCount;
	    // Loops while a miss is unhandled or the thread is descheduled. When there is no miss
	    // handler, the first miss ends the loop and the call returns false.
	    while ((newMissCount = deadlineMissOccurred()) || isDescheduled()) {
		if (newMissCount)
		{
		    deadlineMissesProcessed++;
		    if (!hasMissHandler)
		    {
			result = false;
			break;
		    }
		}
               
               synchronized(scheduleLock) {
                   if (isDescheduled()) {
                       try {
                           scheduleLock.wait();
                       } catch (AsynchronouslyInterruptedException ai) {
                            ai.fillInStackTrace();
                            throw ai;
                        } catch (InterruptedException ie) {
                           throw ie;
                        } catch (Exception e) {
                           e.printStackTrace();
                       } 
                   }
               }
	    }
            InterruptedException fromArrival = null;
            // After a false return (a miss), the next call waits for an arrival even if it misses
            // again, so the thread cannot spin through arrivals it never got.
            if (result|| !lastWFNRtrue) {
                fromArrival = waitForArrival();
                deadlineQueue.moveHeadToWorking();
                checkForHandlerUpdates();
                aperiodicSetNextOverrun();
            }
	    lastWFNRtrue = result;
            if (fromArrival != null)
                throw fromArrival;
        }
        return result;
    }
   
        private void aperiodicSetNextOverrun() {
            // Make sure we are watching time for the next overrun.
            // Sporadic threads could have overrun handlers
            if (releaseParameters.hasOverrunHandler()) {
                if (costOverrunAE == null) {
                    setupRttTimers();
                } else if (installedOverrunHandlerHash != releaseParameters.getCostOverrunHandlerHash()) {
                    updateOverrunHandlerFromReleaseParameters();
                } else {
                    // installedOverrunHandlerHash == releaseParameters.getCostOverrunHandlerHash()
                    // Just reset timers to the new cost.
                    cpuTimeClock.setTimer(releaseParameters.getCostTotalNanos(), costOverrunAE);
                }
            }
        }
    
    public static boolean waitForNextReleaseInterruptible()
      throws InterruptedException {
        return currentRealtimeThread().internalWaitForNextReleaseInterruptible();
    }
    
    /**
     * Sets up the CPU time clock, the cost overrun event, the deadline miss
     * event and the deadline timer as required by the release parameters.
     */
    private void setupRttTimers() {
        if (cpuTimeClock == null)
            cpuTimeClock = new CpuTimeClock(this);            
        
        if (releaseParameters == null)
            hasMissHandler = false;
        else
            hasMissHandler = releaseParameters.hasMissHandler();
        
        // The overrun event is created once. Later changes to the handler go through the hash
        // check in checkForHandlerUpdates.
        if (releaseParameters.hasOverrunHandler() && costOverrunAE == null) {
            costOverrunAE = new AsyncEvent();
            costOverrunAE.setHandler(releaseParameters.getCostOverrunHandler());
            updateOverrunHandlerFromReleaseParameters();
        }
        
        if (releaseParameters != null && isRealDeadline(releaseParameters)) {
            if (deadlineEvent == null) {
                deadlineEvent = createDMEvent();
                updateMissHandlerFromReleaseParameters();
            }
            
           
            // Threads serving an AEH get no deadline timer here.
            if (deadlineTimer == null && associatedAeh == null) {
                AbsoluteTime nextDeadline;
                // An unbounded deadline becomes the largest absolute time. Adding it to the start
                // time would overflow.
                if (getDeadlineMillis() == Long.MAX_VALUE)
                    nextDeadline = new AbsoluteTime(AperiodicParameters.MAX_DEADLINE_MILLIS,
                                                    AperiodicParameters.MAX_DEADLINE_NANOS);
                else
                    nextDeadline = effectiveStartTime.add(getDeadlineMillis(), getDeadlineNanos(), null);
                createDeadlineTimer(nextDeadline);
                deadlineTimer.lockAsScopeDaemon(true);
                // The default deadline is created but never started, so no misses fire for it.
                if (!AperiodicParameters.isDefaultDeadline(nextDeadline)) {
                    try {
                        deadlineTimer.startNoCheck(false, phasingPolicy);
                    } catch (LateStartException e) {
                        throw new RuntimeException("Logic error");
                    }
                }
            }
        }


    }
    
    /** Disables the deadline timer when mask is true, enables it otherwise,
     * and disarms an armed CPU time clock.
     */
    final void maskTimers(boolean mask) {
	if (deadlineTimer != null)
	    deadlineTimer.setEnabled(!mask);
        if (cpuTimeClock != null && cpuTimeClock.isArmed())
            cpuTimeClock.disarmTimer();  
    }
    
    private void createDeadlineTimer(HighResolutionTime nextDeadline) {
        if (deadlineEvent == null) {
            deadlineEvent = createDMEvent();
            updateMissHandlerFromReleaseParameters();
        }
        if (thisThreadServesAnAEH)
            return;
        if (releaseParameters instanceof PeriodicParameters) {        
            periodForDMTimer.set(
                ((PeriodicParameters) releaseParameters).periodMillis,
                ((PeriodicParameters) releaseParameters).periodNanos,
                null);
        }
        deadlineTimer = new RealtimeThreadClosure(this, nextDeadline, 
            releaseParameters instanceof PeriodicParameters ? 
                periodForDMTimer : null);
        
    }
                   
    private void prepareFirstRelease() {
        // If the release parameters object specifies an aperiodic,
        // then effectiveStartTime does not have to be considered
        // during wait for arrival.
	if (releaseParameters instanceof AperiodicParameters) {
	    effectiveStartTime = Clock.getRealtimeClock().getTime(effectiveStartTime);
	    return;
        }
        
        if (!((PeriodicParameters) releaseParameters).startAbsolute) {
            // If it's not absolute, it's relative; 
            // Copy the fields of the releaseParameters object and then
            // convert to absolute time, and wait.
            rt.set(((PeriodicParameters) releaseParameters).startMillis,
                ((PeriodicParameters) releaseParameters).startNanos,
                ((PeriodicParameters) releaseParameters).startClock);
            rt.absolute(((PeriodicParameters) releaseParameters).startClock, absoluteStart);
            try {
                this.sleep(rt);
            } catch (Exception e) {
                System.err.println(" prepareFirstRelease: sleep interrupted: " + e
                ); 
            }
            effectiveStartTime = ((PeriodicParameters) releaseParameters).startClock.getTime(effectiveStartTime);
        } else {
            // If it is absolute, then we check to see whether it's time
            // has already passed. If it's time has already passed,
            // then we will have to provide our own phasing. If it has not
            // passed, then we simply wait for on the specified clock.
            absoluteStart.set(((PeriodicParameters) releaseParameters).startMillis,
                ((PeriodicParameters) releaseParameters).startNanos,
                ((PeriodicParameters) releaseParameters).startClock);
            Clock.getRealtimeClock().getTime(at);
            // A start time equal to now counts as already passed, so the phasing policy decides
            // the first release.
            if (absoluteStart.compareTo(at) <= 0) {
                if (this.phasingPolicy == PhasingPolicy.ADJUST_FORWARD_PHASING) {                    
                    PeriodicParameters rp = (PeriodicParameters) releaseParameters;
                    // positive rt is the amount of time elapsed since rp.startTime was the most recent time in the past
                    at.subtract(absoluteStart, rt);
                    long rtMicros = rt.getMilliseconds()*1000 + rt.getNanoseconds()/1000;
                    long periodMicros = rp.periodMillis*1000 + rp.periodNanos/1000;
                    // Rounds the elapsed time up to the next period boundary. Example: 25 ms
                    // elapsed with a 10 ms period gives (25000+9999)/10000*10000 = 30000 us, so
                    // the first release is 30 ms after the requested start.
                    long newMicros = ((rtMicros + periodMicros - 1)/periodMicros)*periodMicros;               
                    absoluteStart.add(newMicros/1000, (int) (newMicros%1000)*1000, absoluteStart);
                    try {this.sleep(absoluteStart);} catch (Exception e) {System.err.println("prepareFirstRelease: hrStartTime sleep interrupted: " + e);};
                    effectiveStartTime.set(absoluteStart);
                } else if (this.phasingPolicy == 
                    PhasingPolicy.ADJUST_BACKWARD_PHASING) {
                        PeriodicParameters rp = (PeriodicParameters) 
                        releaseParameters;
                        at.subtract(absoluteStart, rt);
                        // ADJUST_BACKWARD_PHASING takes the boundary at or before now instead.
                        // With 25 ms elapsed and a 10 ms period the result is the start plus 20
                        // ms, and there is no sleep.
                        long nPeriodsByLong = rt.divideBy(
                            rp.periodMillis, rp.periodNanos); 
                        rt.set(rp.periodMillis*nPeriodsByLong, 
                            (int) (rp.periodNanos*nPeriodsByLong));
                        absoluteStart.add(rt, effectiveStartTime);                        
                        
                    } else if (this.phasingPolicy == 
                        PhasingPolicy.DEFAULT_PHASING) {
                        effectiveStartTime = 
                            ((PeriodicParameters)releaseParameters).startClock.
                            getTime(effectiveStartTime);
                    } else if (this.phasingPolicy == 
                        PhasingPolicy.STRICT_PHASING) {
                        effectiveStartTime.set(absoluteStart);
                        // catch up with the release, i.e. immediately schedule
                    } else {
                        // this should never happen
                        throw new RuntimeException("Logic error in RealtimeThread.prepareFirstRelease. Illegal value of phasing policy");
                    }
            }
            else {
                // get here if startTime is in the future. 
                try {this.sleep(absoluteStart);} 
                catch (Exception e) {
                    System.err.println("prepareFirstRelease: hrStartTime sleep interrupted: " + e);
                };
                effectiveStartTime.set(absoluteStart);
            }
        }
        // The first release counts as having happened at the effective start, so the first wait
        // targets one period later.
        lastReleaseTime.set(effectiveStartTime);
        nextExpectedReleaseTime =
        effectiveStartTime.add(((PeriodicParameters) releaseParameters).periodMillis, 
            ((PeriodicParameters) releaseParameters).periodNanos, nextExpectedReleaseTime);
        try {
            setAffinity(this, effectiveAffinitySet);
        } catch (ProcessorAffinityException pae) {
            throw new RuntimeException("Logic error. Unexpected exception throw when setting initial processor affinity");
        }
	return;
    }
    
  	 
     private InterruptedException periodicDelay() {
         InterruptedException result = null;
         synchronized(scheduleLock) {
             try {
                 blockedForRelease = true;
                 lastReleaseTime.set(nextExpectedReleaseTime);
                 HighResolutionTime.waitForObject(scheduleLock, nextExpectedReleaseTime);
             } catch (InterruptedException ce) {
                 result = ce;
             } catch (Exception e) {
                 System.err.println("internalWaitForNextPeriod: exception from sleep: " + e);
             } finally {
                 blockedForRelease = false;
             }
         }
         return result;
     }

    // LATER: This is not synchronized correctly!
    void updateMissHandlerFromReleaseParameters() {
        if (deadlineEvent != null) 
            deadlineEvent.setHandler(releaseParameters.getDeadlineMissHandler());
        hasMissHandler = releaseParameters.hasMissHandler();
        installedMissHandlerHash = releaseParameters.getMissHandlerHash();
    }

    // LATER: This is not synchronized correctly!
    void updateOverrunHandlerFromReleaseParameters() {
        // This is the only place hasOverrunHandler is set
        hasOverrunHandler = releaseParameters.hasOverrunHandler();
        if (hasOverrunHandler) {
            cpuTimeClock.setTimer(releaseParameters.getCostTotalNanos(), costOverrunAE);
            if (installedOverrunHandlerHash != releaseParameters.getCostOverrunHandlerHash())
                installedOverrunHandlerHash = releaseParameters.getCostOverrunHandlerHash();
        }
    }

    private void preparePeriodic(){
	
	if (getReleaseParameters() == null || (!(getReleaseParameters() instanceof PeriodicParameters))) {
	    ;
	} else {
	    prepareFirstRelease();
	    setupRttTimers();
	}
    }
    
    private InterruptedException waitForArrival() throws InterruptedException {
        synchronized (arrival) {
            // Arrivals are counted, so releases that happen while the thread runs are not lost.
            // Each call uses up exactly one.
            while (arrivalCount == 0)
                try {arrival.wait();} 
                catch (InterruptedException ie) {
                    ie.fillInStackTrace();
                    // The interrupt is returned, not thrown, so the caller can finish its own
                    // state updates first.
                    return ie;
                }
            arrivalCount--;
        }
        
        // Sporadic threads sleep until the earliest allowed release, then set the next bound to
        // now plus the minimum interarrival time.
        if (releaseParameters instanceof SporadicParameters) {
            SporadicParameters rp = (SporadicParameters) releaseParameters;
            // LATER: Add wakeable CPU PTE or not?
            this.sleep(nextRelease);
            Clock.getRealtimeClock().getTime(nextRelease);
            nextRelease.add(rp.getMitMillis(), rp.getMitNanos(), nextRelease); 
        }    
        return null;
    }
    
    
    /**
     * release
     * Override Schedulable method.
     * is used to cause an aperiodic thread to wait for an event fired.
     * If the aperiodic thread was blocked on waitForNextRelease(), then
     * the release will cause it to resume execution.
     * Otherwise, the arrival of a release is noted, and the arrival is 
     * in the queue. A release will then wake up the thread if it is blocked 
     * on wait for next release.
     */
    
    public void release(){
	boolean replace = false;
	if (releaseParameters instanceof PeriodicParameters) {
	    throw new IllegalThreadStateException
            ("release() called on a periodic real-time thread");
	} else {
            if (isDescheduled()) 
                return;
	    
            AperiodicParameters ap = (AperiodicParameters) releaseParameters;
	    
	    synchronized (arrival) {

		// get the time
                thisArrival = Clock.getRealtimeClock().getTime(thisArrival);
                
                
                if (releaseParameters instanceof SporadicParameters) {
                    // check minimum inter arrival time
                    SporadicParameters sp = (SporadicParameters) releaseParameters;
                    // A release before the bound breaks the minimum interarrival time, and the
                    // violation policy is applied. "Ignore" drops the arrival without counting it.
                    if (arrivalBound.compareTo(thisArrival) > 0) {
                        String mitViolation = sp.getMitViolationBehavior();
                        if (SporadicParameters.mitViolationExcept == mitViolation){
                            throw new MITViolationException();
                        }
                        if (SporadicParameters.mitViolationIgnore == mitViolation) {
                            return;
                        }
                        if (SporadicParameters.mitViolationReplace == mitViolation) {
                            replace = true;
                        }
                        else {
                            if (SporadicParameters.mitViolationSave == mitViolation) {
                            }
                            else {
                                throw new RuntimeException(
                                "Invalid MIT violation policy in sporadic parameters instance");
                            }
                        }
                    }
                    // The bound is updated even when the arrival replaces an earlier one.
                    thisArrival.add(sp.getMitMillis(), sp.getMitNanos(), arrivalBound);
                }
		
		// set or save the new deadline...
		
		if (isRealDeadline(ap) && ! ap.isMaxDeadline()) {
                    thisArrival.add(ap.getDeadlineMillis(), 
			ap.getDeadlineNanos(), thisArrival);
		} else {
		    // A missing or maximal deadline is stored as the largest time.
		    thisArrival.set(AperiodicParameters.MAX_DEADLINE_MILLIS,
		                    AperiodicParameters.MAX_DEADLINE_NANOS);
                }
                
                ArrivalElement arrivalReplace;
                // Under the replace policy the tail entry is overwritten, so the queue does not
                // grow.
                if (replace) {
                    arrivalReplace = deadlineQueue.getTail();
                    arrivalReplace.time.set(thisArrival);                    
                } else {
                    String qOverflow = ap.getArrivalTimeQueueOverflowBehavior();
                    if (AperiodicParameters.arrivalTimeQueueOverflowExcept == qOverflow) {
                        // The queue is bounded by the initial length only under the except, ignore
                        // and replace policies. Under save it grows without limit.
                        if (deadlineQueue.size() >= ap.getInitialArrivalTimeQueueLength()){
                            throw new ArrivalTimeQueueOverflowException("Arrival time queue overflowed in rtt.release()");
                        }
                        arrivalReplace = deadlineQueue.newElement();
                        arrivalReplace.time.set(thisArrival);
                        deadlineQueue.insert(arrivalReplace); 
                        
                    } else {
                        if (AperiodicParameters.arrivalTimeQueueOverflowIgnore == qOverflow) {
                            if (deadlineQueue.size() >= ap.getInitialArrivalTimeQueueLength())  {
                                return;
                            } else {
                                arrivalReplace = deadlineQueue.newElement();
                                arrivalReplace.time.set(thisArrival);
                                deadlineQueue.insert(arrivalReplace); 
                            }
                        } else {
                            if (AperiodicParameters.arrivalTimeQueueOverflowReplace == qOverflow) {
                                if (deadlineQueue.size() >= ap.getInitialArrivalTimeQueueLength()) {
                                    replace = true;
                                    arrivalReplace = deadlineQueue.getTail();
                                    arrivalReplace.time.set(thisArrival);                    
                                } else {
                                    arrivalReplace = deadlineQueue.newElement();
                                    arrivalReplace.time.set(thisArrival);
                                    deadlineQueue.insert(arrivalReplace); 
                                }
                            } else {
                                if (AperiodicParameters.arrivalTimeQueueOverflowSave == qOverflow) {
                                    arrivalReplace = deadlineQueue.newElement();
                                    arrivalReplace.time.set(thisArrival);
                                    deadlineQueue.insert(arrivalReplace); 
                                } else {
                                     throw new RuntimeException("Aperiodic parameters contains an unrecognized arrival time overflow policy");
                                }
                            }
                        }
                    }
                }
                // Only the first pending arrival starts the deadline timer. Later ones wait in the
                // queue until waitForNextRelease moves on.
                if (currentDeadline == null) {
                    currentDeadline = arrivalReplace;
                    installDeadline(currentDeadline.time);
                }
                // The count is raised and one waiter is woken while the arrival lock is still
                // held, which pairs with the wait in waitForArrival. An arrival that replaced the
                // newest one is no new release.
                if (!replace)
                    arrivalCount += 1;
                arrival.notify();
	    }
	}
    }

    private void installDeadline(AbsoluteTime targetDeadline) {
        if (deadlineTimer == null || !deadlineTimer.isRunning) {
            if (deadlineTimer == null) {
                createDeadlineTimer(targetDeadline);
                deadlineTimer.lockAsScopeDaemon(true);
                deadlineTimer.start();
            } else if (AperiodicParameters.isDefaultDeadline(targetDeadline)) {
                deadlineTimer.stop();
            } else {
                deadlineTimer.reschedule(targetDeadline);
                deadlineTimer.start();
                
            }
        }
    }    
    final long getTopScopeRef() {
        return topScopeRef;
    }
        
    final void setTopScopeRef(long ref) {
        topScopeRef = ref;
    }
    
    private RefCountHolder refCountsAfterExit(MemoryArea mem) {
        // Counts as they would be after this thread leaves the top scope: one non-daemon reference
        // fewer, and one daemon reference fewer if this is the daemon's home scope.
        refCountHolder.refCount = getToSsRefCount0() - 1;
        if (refCountHolder.refCount < 0)
            System.err.println("Top of stack ref count <= 0 in RTT.shutdown");
        refCountHolder.sdRefCount = getToSsDaemonRefCount0();
        if (mem instanceof ScopedMemory && isScopeDaemon() && isHomeScopeAtTos0(mem))
            refCountHolder.sdRefCount--;
        return refCountHolder;
    }
    
    private void shutdown() {
        try {
    	    finishNativeThread();
            int depthFromHome = 0;
	
            // In this memory mode no scope stack is kept, so there is nothing to unwind.
            if (MemoryArea.isSoftSubsetLExcludeNhOn0())
                return;
            
            MemoryArea mem = MemoryArea.getMemoryArea(this);
            if (mem instanceof ScopedMemory)
                incrementSOExitingNow();
            
            // Pops every area above the base. Each scoped level that would become empty gets
            // finalized by the one thread that wins the finalizing flag.
            while (getMemoryAreaStackDepth0() > 1) {
                if (isToSsScoped0()) {
                    Object lock = getToSsRefCountLock0();
                    RefCountHolder counts = refCountsAfterExit(mem);
                    boolean isPinned = getToSsIsPinned0();
                    
                    // testAndSet returning false means no other thread is finalizing this scope.
                    if (ScopedMemory.readyToClear(counts.refCount, counts.sdRefCount, isPinned) && 
                        !testAndSetToSsFinalizingFlag0(true)) {
                        // we are selected to do the shutdown...
                        if (isScopeDaemon() && !thisThreadServesAnAEH) {
                            System.err.println("A scoped daemon thread, "+this+
                                " wants to execute scope finalization for "+
                                getCurrentMemoryArea()+" "+
                                getCurrentMemoryArea().getStatus());
                            throw new RuntimeException("Logic error");
                        }
                        // Retry finalization while the scope stays ready to clear.
                        while (true) {
                            try {
                                if (toSsRunAllFinalizers0()) {
                                    // check here if anyone entered or pinned in the meantime
                                    counts = refCountsAfterExit(mem);
                                    isPinned = getToSsIsPinned0();
                                    // Finalizers can enter or pin the scope again, so readiness is
                                    // checked again before each shutdown step, and the loop ends
                                    // once it is no longer ready.
                                    if (ScopedMemory.readyToClear(counts.refCount, counts.sdRefCount, isPinned)) {
                                        boolean allSOsRanF = toSsRunAEShutdowns0();

                                        counts = refCountsAfterExit(mem);
                                        isPinned = getToSsIsPinned0();                     

                                        if (allSOsRanF) {
                                            if (ScopedMemory.readyToClear(counts.refCount, counts.sdRefCount, isPinned)) {
                                                toSsRunAEShutdowns0();
                                                runEeShutdowns0();
                                                toSsRunAllFinalizers0();
                                            }
                                            break;
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                // A failing finalization is reported and not tried again.
                                e.printStackTrace();
                                break;
                            }
                            counts = refCountsAfterExit(mem);
                            isPinned = getToSsIsPinned0();
                            if (!ScopedMemory.readyToClear(counts.refCount, counts.sdRefCount, isPinned))
                                break;
                        }
                        
                        // The finalizing flag is cleared only by the thread that set it.
                        testAndSetToSsFinalizingFlag0(false);                        
                    }
                    synchronized(lock) {
                        int refCount = getToSsRefCount0();
                        if (refCount <= 0) {
                            System.err.println("Scope at depth "+depthFromHome+" has reference count of "+refCount+" and daemon count of "+getToSsDaemonRefCount0()+" in termination of "+this);
                            System.err.println("Scope is "+getCurrentMemoryArea());
                        }
                        // The reference is given up under the scope's lock, and waiters are
                        // notified after the counts change.
                        decToSsRefCount0();
                        
                        if (isScopeDaemon() && isHomeScopeAtTos0(mem)) {
                            decToSsDaemonRefCount0();
                            scopeDaemon = false;
                        }
                        lock.notifyAll();
                    }			
                }
                RealtimeThreadCNI.popAnyMemoryArea();
                depthFromHome++;
            }
            synchronized(eeLock){
            	if (mem instanceof ScopedMemory)
                    decrementSOExitingNow();
            }
        } catch (Throwable ex) {
            System.err.println("Exception during thread exit: "+ex);
            ex.printStackTrace();
        }
    }
    
    final synchronized void incrementSOExitingNow() {
        soExitingNow++;
    }
    final synchronized void decrementSOExitingNow() {
        if (soExitingNow <= 0)
            throw new RuntimeException("ScopedMemory.decrementSOExitingNow with count less than zero");
        soExitingNow--;
    }
    final synchronized boolean isSOExitingNow() {
        return soExitingNow > 0;
    }
    
    private native boolean isHomeScopeAtTos0(MemoryArea mem);
    private native int getToSsRefCount0();
    private native int getToSsDaemonRefCount0();
    private native void decToSsRefCount0();
    private native void decToSsDaemonRefCount0();
    private native boolean getToSsIsPinned0();
	private native Object getToSsRefCountLock0();
    private native boolean isToSsScoped0();
    native boolean testAndSetToSsFinalizingFlag0(boolean val);
    private native boolean toSsRunAllFinalizers0();
    private native boolean toSsRunAEShutdowns0();
    private native void runEeShutdowns0();
    
    
    final void setPendingFalse() {
	pending = false;
    }
    
    final boolean getPending() {return pending;}

    private boolean changedReleaseParameters() {
        if (releaseParameters == null)
            return false;
        // Returns true once for each version change and records the new version, so changes are
        // not picked up twice.
        if (releaseParameters.getVersion() != releaseParametersVersion){
            releaseParametersVersion = releaseParameters.getVersion();
            return true;
        } else
            return false;
    }
    
    
    /** This is the RTGJ static method that gets the current
     * memory area. If there is none, it is a heap memory area.
     * That is, <code> HeapMemory.instance() </code> is returned.
     * @return current memory area or heap memory area
     */
    public static MemoryArea getCurrentMemoryArea() {
        MemoryArea mem = getCurrentMemoryArea0();
        if (mem == null)
            return HeapMemory.instance();
        else
            return mem;
    }
    
    private static native MemoryArea getCurrentMemoryArea0();

    public String toString() {
        return "RealtimeThread["+getName()+","+getPriority()+"]";
    }


    /** Checks that the initial memory area of the current thread is at
     * its expected index on the scope stack.
     * @return initial memory area index
     * @throws IllegalStateException when initStackIndex is off
     */
    public static int getInitialMemoryAreaIndex() {
        RealtimeThread currentInstance = currentRealtimeThread();
        int index = currentInstance.getInitialMemoryAreaIndexOfThisThread();
        if (index > getMemoryAreaStackDepth())
            throw new IllegalStateException("Scope stack is too small to include initial memory area index");
        // Compares the area at the recorded index with the thread's initial area, so that a stack
        // which has moved out of step shows up.
        if (!currentInstance.getMemoryArea().equals(getOuterMemoryArea(index)))
            throw new IllegalStateException("Initial Memory area not at expected location on stack "+index+", "+
                        RealtimeThread.getMemoryAreaLocation(currentInstance.internalGetMemoryArea()));
        return index;
    }
    
    private int getInitialMemoryAreaIndexOfThisThread() {
        return initStackIndex;
    }
    
    private long getStartupMemEstimate() {
        // LATER: Might be nice to be accurate someday.
        if (releaseParameters == null || 
            releaseParameters instanceof NoDeadlineParams) 
            return 0L;
        else
            return 5000L;
    }
        
    /**
     * Starts a periodic <code>RealtimeThread</code> whose release parameters
     * specify an absolute start time, using the given phasing policy.
     * 
     * @param ph policy used for the initial phase when the start time
     *             has already passed
     * @throws IllegalArgumentException if the release parameters are not
     *         periodic or their start time is not absolute
     * @throws LateStartException if the start time is earlier than the
     *         last time read from the realtime clock
     */
    public void start(PhasingPolicy ph)  throws LateStartException { 
        
        if (!(releaseParameters instanceof PeriodicParameters)) {
            throw new IllegalArgumentException("Release parameters are not periodic.");
        }
        
        if (!((PeriodicParameters) releaseParameters).isAbsoluteStartTime()) {
            throw new IllegalArgumentException ("Assigned start time is not absolute");
        }

        phasingPolicy = ph;        
        if (ph == PhasingPolicy.STRICT_PHASING) {
            Clock.getRealtimeClock().getTime(at);          
        }

        // LateStartException is thrown when the start is before `at`. For policies other than
        // STRICT_PHASING, `at` holds whatever time it last had, not a new clock reading.
        if(((PeriodicParameters) releaseParameters).getStartMs() < at.getMilliseconds() 
        || ((((PeriodicParameters) releaseParameters).getStartMs() == at.getMilliseconds()) 
        && ((PeriodicParameters) releaseParameters).getStartNs()< at.getNanoseconds())) 
            throw new LateStartException();

        internalStart();
    }            
            
    /**
     * start() - starts the thread.
     */
    public void start() { internalStart(); }
    
    final void internalStart() {
	 if (memoryParameters != null) {
            long allowedLimit = memoryParameters.getMaxMemoryArea();
            // -1 means no memory limit.
            if (
                allowedLimit != -1  
                &&
                allowedLimit < getStartupMemEstimate()
               )
                throw new OutOfMemoryError(
                "The max allocation limit in the "+
                "initial memory area is insufficient to start the thread.");
        }
        // An overrun handler with zero cost could never be armed in a useful way, so start is
        // refused.
        if (releaseParameters != null && releaseParameters.hasOverrunHandler())
            if (releaseParameters.getCostTotalNanos() == 0)
                throw new RuntimeException("Starting a rtt with a overrun handler and zero cost");
        // update the index of the MA from our constructor:
        MemoryArea current = MemoryArea.getMemoryArea(this);
        if (current instanceof ScopedMemory) {
            initStackIndex = getMemoryAreaLocation(current);
            // LATER: Remove the scope daemon refcount interface in favor of direct access from C++
            incStackRefs0(current, isScopeDaemon());
        }
        if (internalGetMemoryArea() instanceof ScopedMemory &&
            internalGetMemoryArea() != current) {
            // A separate initial area sits one level above the creator's area on the new thread's
            // stack.
            initStackIndex++;
            if (!thisThreadServesAnAEH) {
                // not an AEH: release the state used for the single parent rule.
                ((ScopedMemory) internalGetMemoryArea()).setInitialMemoryParentLock(false);
                setParentForInitMA = false;
            }
        }
        if (scheduling instanceof PriorityParameters) {
            RTPriority = PriorityScheduler.priorityToRTPriority(((PriorityParameters)scheduling).getPriority());
            if (scheduling != 
                PriorityScheduler.getMaxHeapPriorityParameters())
                updateThresholdPriority(((PriorityParameters)scheduling).getPriority());
        }
        // This reads releaseParameters without a null check. The constructor puts defaults in
        // place when it was given null.
        releaseParametersVersion = releaseParameters.getVersion();
        try {
            super.start();
        } catch (Throwable e) {
            //Clean up here
            e.printStackTrace();
            // A failed start releases the stack references taken above, and the exception or error
            // is thrown again.
            if (current instanceof ScopedMemory) {
                decStackRefs0(current, isScopeDaemon());
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
        }
    }
    
    private native void incStackRefs0(MemoryArea current, boolean val);
    private native void decStackRefs0(MemoryArea current, boolean val);
    
    public static MemoryArea getOuterMemoryArea(int index) {
        MemoryArea result = null;
        int stackSize = getMemoryAreaStackDepth();
        // An empty stack gives null, as does an index outside the range 0 to depth-1.
        if (stackSize == 0)
            result = null;
        else if (MemoryArea.isSoftSubsetLExcludeNhOn0())
            result = HeapMemory.instance();
        else if ((index < 0) || (index >= stackSize))
            result = null;
        else 
            result = getOuterMemoryArea0(index);
        return result;
    }
    
    public static int getMemoryAreaStackDepth() {
        // Only realtime threads have a scope stack. Other threads get a ClassCastException.
        if (Thread.currentThread() instanceof RealtimeThread) {
            if (MemoryArea.isSoftSubsetLExcludeNhOn0())
                return 1;
            else
                return getMemoryAreaStackDepth0();
        }
        else 
            throw new ClassCastException();
    } 
    
//======================== begin methods for RTGJ ==============================
    /** Get the time of this thread's last release.
     */
    public AbsoluteTime getLastReleaseTime() {
        return internalGetLastReleaseTime(null);
    }

    /** Get a reference to the passed time, filled with
     * the value of the last release.
     * @param dest will be filled in, and returned, if not null
     */
    public AbsoluteTime getLastReleaseTime(AbsoluteTime dest) {
        return internalGetLastReleaseTime(dest);
    }
    
    public AbsoluteTime getEffectiveStartTime() { 
        return internalGetEffectiveStartTime(null); 
    }
    
    public AbsoluteTime getEffectiveStartTime(AbsoluteTime dest) {
        return internalGetEffectiveStartTime(dest);
    }
    
    public static RelativeTime getCurrentConsumption(RelativeTime result) {
        return internalGetCurrentConsumption(result);
    }
    
    static final RelativeTime internalGetCurrentConsumption(
        RelativeTime result) {
        RealtimeThread rt = (RealtimeThread) Thread.currentThread();
        if (result == null) 
            result = new RelativeTime();
        rt.cpuTimeClock.internalGetTime(result);
        long stampNanos = result.getTotalNanoseconds();
        stampNanos -= rt.lastCpuStamp;
        // The nanosecond difference since the last release is split into milliseconds and leftover
        // nanoseconds. Example: 2500000 ns becomes 2 ms and 500000 ns.
        result.set(stampNanos/1000000, (int) (stampNanos%1000000),Clock.getRealtimeClock(),false);
        return result;
    }
    
    public static RelativeTime getCurrentConsumption() {
        return internalGetCurrentConsumption(null);
    }
        
    public RelativeTime getMinConsumption(RelativeTime result) {
        return internalGetMinConsumption(result);
    }
    
    final RelativeTime internalGetMinConsumption(RelativeTime result) {
        if (result == null) result = new RelativeTime();      
        // The sentinel values mean no release has been measured yet, and zero is reported.
        if (minCpuTime == Long.MAX_VALUE)  {
            result.set(0,0,Clock.getRealtimeClock()); // LATER: Clock.getZeroEC().
                return result;
        }        
        result.set(minCpuTime/1000000, (int) (minCpuTime%1000000), Clock.getRealtimeClock());
        return result;            
    }
    
    public RelativeTime getMinConsumption() {
        return internalGetMinConsumption(null);
    }
    
    public RelativeTime getMaxConsumption(RelativeTime result) {
        return internalGetMaxConsumption(result);
    }
    
    final RelativeTime internalGetMaxConsumption(RelativeTime result) {
        if (result == null) result = new RelativeTime();
        if (maxCpuTime == Long.MIN_VALUE)  {
            result.set(0,0,Clock.getRealtimeClock()); // LATER: Clock.getZeroEC().
                return result;
        }           
        result.set(maxCpuTime/1000000, (int) (maxCpuTime%1000000), Clock.getRealtimeClock());
        return result;            
    }
    
    public RelativeTime getMaxConsumption() {
        return internalGetMaxConsumption(null);
    }
    
    final AbsoluteTime internalGetLastReleaseTime(AbsoluteTime dest) {
        if (!isAlive())
            throw new IllegalStateException
                ("Thread not started");
        if (dest == null)
            dest = new AbsoluteTime();
        dest.set(lastReleaseTime);
        return dest;        
    }
    
    final AbsoluteTime internalGetEffectiveStartTime(AbsoluteTime dest) {
        if (effectiveStartTime == null || effectiveStartTime.isZero()) {
            throw new IllegalStateException("Thread not started"); 
        }
        if (dest == null)
            dest = new AbsoluteTime();
        dest.set(effectiveStartTime);
        return dest;
    }
    
//============================ end methods for RTGJ =============================
    
    static final void setAffinity(
        Thread thread, AffinitySet affinitySet)
        throws ProcessorAffinityException {
            if (affinitySet == null)
                throw new NullPointerException("Null affinity set");
            if (thread == null)
                throw new NullPointerException("Null thread");
            if (thread instanceof RealtimeThread) {
                RealtimeThread rt = (RealtimeThread) thread;
                // An unchanged set returns early. With group parameters, the effective set comes
                // from the group.
                if (affinitySet.equals(rt.affinitySet))
                    return;
                if (rt.groupParameters == null) {
                    rt.affinitySet = affinitySet;
                    rt.effectiveAffinitySet = affinitySet;
                } else {
                    rt.affinitySet = affinitySet;
                    rt.effectiveAffinitySet = 
                        rt.groupParameters.getEffectiveAffinity(rt);
                }
                AffinitySet.setAffinity(rt, rt.effectiveAffinitySet);
            } else
                AffinitySet.setAffinity(thread, affinitySet);
        }
    
    final AffinitySet getAffinity() {
        return affinitySet;
    }

    final AsyncEventHandler getAssociatedAEH() {
        if (associatedAeh == null)
            return null;
        else
            return associatedAeh.getPeer();
    }


    // Records the CPU time of the last release and tracks its min and max.
    void measureCpuTime() {
        long stampTime = cpuTimeClock.internalGetNanos();
        long timeDelta = stampTime-lastCpuStamp;
        if (timeDelta < minCpuTime)
            minCpuTime = timeDelta;
        if (timeDelta > maxCpuTime)
            maxCpuTime = timeDelta;
        lastCpuStamp = stampTime;
    }


    void updateThresholdPriority(int newPriority) {
        if (scheduler instanceof PriorityScheduler) {
            ((PriorityScheduler)scheduler).updateHeapSOThreshold(
            newPriority);
		}
    }
    
    //--------------------------------------------------------------------
    // Implementation specific additions
    //--------------------------------------------------------------------

    private void preStartupInitialization() { 
        // Every real-time thread reads its CPU-time clock, so it is made here rather than only
        // with the release timers. An affinity set before the start is applied now.
        cpuTimeClock = new CpuTimeClock(this);
        AffinitySet.setAffinity(this, effectiveAffinitySet);
    }

    private void setPriorityFromThread(int priority) {
            if (scheduling == null) {
                    return;
            } else if (!(scheduling instanceof PriorityParameters)) {
                    throw new ClassCastException("RealtimeThread not scheduled with PriorityParameters");
            }
            PriorityParameters p = (PriorityParameters)scheduling;
            // Changing the shared PriorityParameters in place would affect other threads. When
            // they are shared, this thread gets its own new object instead.
            if (p.boundThreadCount() == 1) {
                    p.setPriority(priority);
            } else {
                    internalSetSchedulingParameters(
                        new PriorityParameters(priority));
            }
    }
    
    protected void finalize() throws Exception {        
        try {
            super.finalize();
        } catch (Throwable e) {
                System.err.println("RTT.finalize caught an exception from Thread.finalize()");
        }
        // Frees the parent lock on the initial memory area for non-AEH threads that still hold it.
        // internalStart usually clears it already.
        if (setParentForInitMA && !thisThreadServesAnAEH) {
            decrementInitialMemoryParentLock0(memoryAreaInfoPointer);
            setParentForInitMA = false;
        }
    }
    
    private native boolean canChangeScheduler0(int newPriority);

    private static native void decrementInitialMemoryParentLock0(
            long infoPointer);

    static native void setNativeRealtimePriority(
            int execEnv, int priority, int javaPriority) ;
    
    private static native MemoryArea getOuterMemoryArea0(int i);
    private static native int getMemoryAreaStackDepth0();
    private native MemoryArea getOuterMemoryArea1(long info, int i);
    private native int getMemoryAreaStackDepth1(long info);
    private static native void getMemoryAreaStack(MemoryArea[] stack);

    static native int getMemoryAreaLocation(MemoryArea mem);

    native boolean memoryAreaOnStack(MemoryArea mem);

    static native long getPThreadIdOfThread0(Thread thread);

    static Object getScheduleLock(RealtimeThread thread) {
        return thread.scheduleLock;
    }

    static boolean isBlockedForRelease(RealtimeThread thread) {
        return thread.blockedForRelease;
    }

    static Object getArrivalLock(RealtimeThread thread) {
        return thread.arrival;
    }

    static Object getDeadlineLock(RealtimeThread thread) {
        return thread.deadlineLock;
    }

    static ArrivalElement getCurrentDeadline(RealtimeThread thread) {
        return thread.currentDeadline;
    }

    static ArrivalElement setCurrentDeadline(RealtimeThread thread, ArrivalElement currentDeadline) {
        thread.currentDeadline = currentDeadline;
        return currentDeadline;
    }

}

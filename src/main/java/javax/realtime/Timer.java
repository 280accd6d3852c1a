package javax.realtime;

/**
 * Base timer event, backed by a native timer handle created in the constructor and released once,
 * on destroy.
 */
abstract public class Timer extends AsyncEvent
{	
    int jtimerNativeData = 0;
    AbsoluteTime startTime = new AbsoluteTime();
    Clock clock;
    boolean hasFired = false;
    private boolean lockedSd = false;
    boolean started = false;
    boolean isAbsolute = false;
    AbsoluteTime absfireTime = new AbsoluteTime();
    RelativeTime relfireTime = new RelativeTime();
    HighResolutionTime fireTimeParam;
    HighResolutionTime actualFireTimeParam;
    private boolean isAlive = false;
    private boolean isEnabled = true;
    boolean isRunning = false;
    Object timerLock = new Object();
    /**
     * Marks which operation currently holds timerLock; 0 means none. Every exit path resets it.
     */
    int lockCode = 0;
	
	
    /**
     * Constructs a Timer object and its native timer.
     *
     * @param time the initial fire time of this Timer,
     *      either a relative or an absolute time.
     * @param clock the clock that drives this Timer,
     * 		or null for the real-time clock.
     * @param handler the AsyncEventHandler to be fired
     *      when this timer expires. 
     */
    Timer( HighResolutionTime time, 
           Clock clock, 
           AsyncEventHandler handler ) 
    {
        // A null start time means a relative time of zero. A negative relative time is rejected.
        actualFireTimeParam = time;
        if ( actualFireTimeParam == null ) {
            isAbsolute = false;
            relfireTime.set(0, 0);
        } else {
            if ( actualFireTimeParam instanceof AbsoluteTime ) {
                isAbsolute = true;
                absfireTime.set(actualFireTimeParam);
            } else {
                isAbsolute = false;
                relfireTime.set(actualFireTimeParam);
                if ( relfireTime.getMilliseconds() < 0 ||
                     relfireTime.getNanoseconds() < 0 ) {
                    throw new IllegalArgumentException
                        ("negative relative start time");
                }
            }
        }
        fireTimeParam = actualFireTimeParam;
        if ( clock == null ) {
            clock = javax.realtime.Clock.getRealtimeClock();
        }
        this.clock = clock;

        if (handler != null) {
            internalAddHandler(handler);
        }

        // The native side is told whether this timer lives in heap memory.
        boolean inHeap = (MemoryArea.getMemoryArea(this) instanceof HeapMemory) ;
        
        jtimerNativeData = newTimer0(getEventDispatcherID(), inHeap);
        // A zero handle means the native timer could not be created.
        if (jtimerNativeData == 0) {
            throw new ResourceLimitError("unable to create new timer");
        }
        isAlive = true;
    }
	
    void lockAsScopeDaemon(boolean locked) {
        if (started) {
            throw new RuntimeException("Timer.lockAsScopeDaemon() must be called "+
                                       "before the Timer is started");
        }
        lockedSd = locked;
    }

    public void start() {
    }

    public void start(boolean disabled) {
        checkAlive();
        started = true;
        // A timer locked as a scope daemon keeps its dispatcher out of the execution context.
        if (!lockedSd) {
            makeDispatcherBeExContext(true);
        }
    }

    /**
     * Returns false if the timer was not running. Otherwise it returns whether the timer was
     * enabled.
     */
    public boolean stop() {
        synchronized(timerLock) {
            lockCode = 1;

            checkAlive();

            if (!isRunning) {
                lockCode = 0;
                return false;
            }

            stopTimer();
            setIsRunning(false);
            lockCode = 0;
            return isEnabled;
        }
    }

    /**
     * Disarms and then flushes the native timer. Either failure resets lockCode and throws.
     */
    void stopTimer() {
        // stop the native timer
        if (setTimer(jtimerNativeData, false, 0, 0, 0, 0) == 0) {
            lockCode = 0;
            System.err.println("internal timer error");
            throw new RuntimeException("internal timer error");
        }
        if (flushTimer(jtimerNativeData) == 0) {
            lockCode = 0;
            throw new RuntimeException("internal timer error");
        }
    }

    void reschedule(HighResolutionTime newTime, RelativeTime currentTime) {
        reschedule(newTime);
    }

    /**
     * A null time leaves the schedule unchanged, though checkAlive still runs first.
     */
    public void reschedule(HighResolutionTime newTime) {
        synchronized(timerLock) {
            lockCode = 2;
            checkAlive();

            if (newTime == null) {
                lockCode = 0;
                return;
            }
	    
            if ( newTime instanceof AbsoluteTime ) {
                isAbsolute = true;
                absfireTime.set(newTime);
            } else {
                isAbsolute = false;
                relfireTime.set(newTime);
            }

            // Only a pending, unfired timer is stopped and rearmed with the new time.
            if (isRunning && (!hasFired)) {
                stopTimer();
                // if the tick event happened while waiting for the stopTimer to
                // finish, ignore it.
                if (isRunning && !hasFired) {
                    reStartInternal();
                    lockCode = 2;
                }
            }

            lockCode = 0;
        }
    }

    void reStartInternal() {
    }

    /**
     * Internal function
     */
    void tick() {
        // Marked as not running and as fired before firing. Disabled timers still record the tick
        // but notify no one.
        setIsRunning(false);
        hasFired = true;
        if (isEnabled()) {
            internalFire(RichAsyncEventHandler.NO_DATA, 0, false);
        }
    }


    public void enable() {
        setEnabled(true);
    }

    public void disable() {
        setEnabled(false);
    }

    /**
     * To either enable or disable the timer
     * @param isEnabled true for enabling, false for disabling the timer
     */
    void setEnabled(boolean isEnabled) {
        checkAlive();
        this.isEnabled = isEnabled;
    }

    /**
     * @returns true if the timer is enabled, false if the timer is disabled
     */
    boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Gets the clock associated with the timer.
     */
    public Clock getClock()	
    {
        checkAlive();
        return clock;
    }

    /**
     * Gets the initial fire time of a timer
     * */
    public HighResolutionTime getStartTime()
    {
        return fireTimeParam;
    }

    /**
     * Gets the last release time of the timer
     * */
    public AbsoluteTime getLastReleaseTime()	
    {
        return internalGetLastReleaseTime(null);
    }

    /**
     * Gets the last time the timer released an event.
     */
    public AbsoluteTime getLastReleaseTime(AbsoluteTime dest) {
        return internalGetLastReleaseTime(dest);
    }
 
    /**
     * Returns null before the timer is first started. A relative time is added to startTime.
     */
    AbsoluteTime internalGetLastReleaseTime(AbsoluteTime dest) {
        if ( !started ) {
            return null;
        }
        if (dest == null) {
            dest = new AbsoluteTime ();
        }
        if ( isAbsolute ) {
            dest.set(absfireTime);
        } else {
            startTime.add(relfireTime, dest);
        }
        return dest;
    }

    /**
     * Gets the time at which this running timer is scheduled to fire.
     */
    public AbsoluteTime getFireTime(AbsoluteTime dest) {
        synchronized(timerLock) {
            lockCode = 8;

            checkAlive();

            if ( !isRunning ) {
                lockCode = 0;
                throw new IllegalStateException("Cannot get fire time until the timer is started.");
            }

            if (isAbsolute) {
                if (dest == null) {
                    dest = new AbsoluteTime();
                }
                dest.set(absfireTime);
            } else {
                if (dest == null) {
                    dest = new AbsoluteTime();
                }
                startTime.add(relfireTime, dest);
            }
            lockCode = 0;
            return dest;
        }
    }

    AbsoluteTime getLastFireTime(AbsoluteTime dest) {
        if ( dest == null ) {
            throw new IllegalArgumentException("Null destination");
        }
        if ( !started ) {
            throw new IllegalStateException("Timer has not been started");
        }
        if ( isAbsolute ) {
            dest.set(absfireTime);
        } else {
            startTime.add(relfireTime, dest);
        }
        return  dest;
    }

    HighResolutionTime getFireTimeValue() {
        synchronized(timerLock) {
            lockCode = 3;

            if (isAbsolute) {
                lockCode = 0;
                return (HighResolutionTime) absfireTime.clone();
            } else {
                lockCode = 0;
                return (HighResolutionTime) relfireTime.clone();
            }
        }
    }

    /**
     * Gets the time at which this running timer is scheduled to fire.
     */
    public AbsoluteTime getFireTime() { 
        checkAlive();
        return getFireTime(null);
    }

    void checkAlive() {
        if (!isAlive) {
            // The throw leaves the caller's locked block, so lockCode is cleared first.
            lockCode = 0;
            throw new IllegalStateException("illegal operation, timer destroyed");
        }
    }


    public void destroy() {
        internalDestroy();
    }

    void internalDestroy() {
        synchronized(timerLock) {
            lockCode = 4;
            checkAlive();
            noFaultDestroy();
        }
        // The event is shut down outside timerLock.
        super.shutdown();
        lockCode = 4;	
        lockCode = 0;
    }

    // stops and frees the native timer once; does nothing if already destroyed
    private void noFaultDestroy() { 
        synchronized(timerLock) {
            if (isAlive) {
                stop();
                lockCode = 4;
                // free the native timer memory
                if (freeTimer(jtimerNativeData) == 0) {
                    lockCode = 0;
                }
                isAlive = false;
            }
        }
    }

    public boolean isRunning()	
    {
        checkAlive();
        return isRunning && isEnabled;
    }

    void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }


    public void bindTo(String happening)
    {
        throw new UnsupportedOperationException
            ("bindTo in timer instances should not be used");
    }

    public void fire() {
        throw new UnsupportedOperationException
            ("fire() in timer instances should not be used");
    }
   

    void shutdown() {
        lockCode = 5;
    
        noFaultDestroy();
        
        lockCode = 0;

        super.shutdown(); 
        lockCode = 5;
        lockCode = 0;
    }

    /**
     * Only live heap timers are destroyed here; one that the application destroyed is left as it
     * is. A started, live timer in scoped memory that is not a scope daemon only produces a warning.
     */
    protected void finalize() throws Throwable 
    { 
        if (MemoryArea.getMemoryArea(this) instanceof HeapMemory && isAlive) {
            destroy();
        } else {
            // Nested checks keep the warning limited to timers that were started and never
            // destroyed.
            if (isAlive) {
                if (started) {
                    if (!lockedSd) {
                        System.err.println("finalize called on a timer that has been started and not destroyed.");
                        System.err.println("The AE's dispatcher threads are: "+dispatcherState());
                    }
                }
            }
        }

        try {
            super.finalize();
        } catch (Throwable t) {
            System.out.println("Exception thrown from Timer's super.finalize: "+t);
        }
    }

    int setTimer(int jtimerNative,
		 boolean absolute,
		 long millis,
		 int nanos,
		 long period_millis,
		 int period_nanos) {
	return setTimer0(jtimerNative, absolute, millis, nanos, period_millis, period_nanos);
    }

    native int setTimer0(int jtimerNative,
                         boolean absolute,
                         long millis,
                         int nanos,
                         long period_millis,
                         int period_nanos);

    private native int newTimer0(long dispatcherID, boolean inHeap);

    private native int flushTimer(int jTimerNative);

    private native int freeTimer(int jTimerNative);

    static native void fireTimersDispatcher(long dispatcherID);

}

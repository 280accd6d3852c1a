package javax.realtime;

/**
 * A memory area that real-time threads enter to run logic in. The VM counts the threads in it
 * (its reference count, and among them the scope daemons) and clears it, running the
 * finalizers of the objects made in it, when the last thread leaves and it is not pinned. A
 * scope has a single parent: the scope that was innermost on the stack of the threads that
 * entered it, or none (the primordial scope).
 */
public abstract class ScopedMemory extends MemoryArea {

    /**
     * Size in bytes of the backing store that initScoped reserves.
     */
    long memorySize;

    /**
     * Handle of the VM's record of this scope, set by initScoped or registerMemoryArea.
     */
    private long nativeInfoRef = 0;

    public ScopedMemory(long size, Runnable logic) {
        super(logic);
        // A size of zero is accepted.
        if (size < 0) {
            throw new IllegalArgumentException("Negative size");
        }
        memorySize = size;
    }

    public ScopedMemory(SizeEstimator size, Runnable logic) {
        super(logic);
        if (size == null) {
            throw new IllegalArgumentException("Null size estimator");
        }
        memorySize = size.getEstimate();
    }

    /**
     * Has the VM set up this scope's record with a backing store of size bytes.
     */
    void initScoped(long size) {
        nativeInfoRef = initScope0(0, size);
    }

    /**
     * Has the VM set up this scope's record over the memory at address, of size bytes. A second
     * call moves the record to the new memory.
     */
    void registerMemoryArea(long address, long size) {
        nativeInfoRef = initScope0(address, size);
    }

    /**
     * Gives the scope a backing store of backingStoreSize bytes and records memorySize.
     */
    void internalResize(long backingStoreSize, long memorySize) {
        // The returned handle is discarded; nativeInfoRef is left as it was.
        initScope0(0, backingStoreSize);
        this.memorySize = memorySize;
    }

    long getNativeInfoRef() {
        return nativeInfoRef;
    }

    /**
     * Only a real-time thread has a stack of memory areas to enter a scope on.
     */
    void internalEnter(Runnable logic) {
        if (logic == null) {
            throw new IllegalArgumentException("Null logic");
        }
        // Checked before the superclass call, so a plain thread never reaches the entry code.
        if (!(Thread.currentThread() instanceof RealtimeThread)) {
            throw new IllegalThreadStateException("Only a real-time thread can enter a scope");
        }
        super.internalEnter(logic);
    }

    /**
     * A scope can be used only by a thread that has it on its stack.
     */
    boolean reachableMemory() {
        // The location is negative when the scope is not on the caller's stack.
        return RealtimeThread.getMemoryAreaLocation(this) >= 0;
    }

    /**
     * Runs the finalizers of the objects made in this scope that have not run yet.
     */
    void runAllFinalizers() {
        runAllFinalizers0();
    }

    void pin() {
        setPinned0(true);
    }

    /**
     * An empty scope that is unpinned is cleared at once.
     */
    void unpin() {
        setPinned0(false);
    }

    boolean isPinned() {
        return isPinned0();
    }

    /**
     * Waits until no thread is in this scope.
     * @param daemonsMayStay when true, only the threads that are not scope daemons are waited
     * for; when false, every thread in the scope is
     */
    void joinPinned(boolean daemonsMayStay) throws InterruptedException {
        joinPinned(daemonsMayStay, null);
    }

    /**
     * As joinPinned(boolean), but waits no longer than time: an absolute time is the moment to
     * stop, a relative one the longest wait. A null time waits without limit.
     */
    void joinPinned(boolean daemonsMayStay, HighResolutionTime time) throws InterruptedException {
        long deadline = 0;
        if (time != null) {
            // Example: 2 ms and 300 ns give 2000300.
            long nanos = time.getMilliseconds() * 1000000L + time.getNanoseconds();
            if (time instanceof AbsoluteTime) {
                AbsoluteTime now = new AbsoluteTime();
                Clock.getRealtimeClock().getTime(now);
                // An absolute time already past leaves a negative remainder, so a busy scope
                // returns at the first check; only a negative relative time is refused.
                nanos -= now.getMilliseconds() * 1000000L + now.getNanoseconds();
            } else if (nanos < 0) {
                throw new IllegalArgumentException("Negative time");
            }
            // The end of the wait, as a System.nanoTime reading; 0 means no limit.
            deadline = System.nanoTime() + nanos;
            if (deadline == 0) {
                // Zero is the no-limit mark, so a reading that lands exactly on zero is nudged to
                // 1.
                deadline = 1;
            }
        }
        Object lock = getRefCountLock0();
        synchronized (lock) {
            // Rechecked after every wake, which covers spurious wakeups and notifications that
            // leave the count above zero.
            while ((daemonsMayStay ? getNonDaemonRefCount() : getReferenceCount0()) > 0) {
                if (deadline == 0) {
                    lock.wait();
                } else {
                    // A difference of nanoTime readings stays right if the counter wraps.
                    long left = deadline - System.nanoTime();
                    if (left <= 0) {
                        // A timeout returns normally, just as when the scope empties, so
                        // joinPinnedAndEnter enters even after a timeout.
                        return;
                    }
                    // Example: 2500000 ns left waits (2, 500000). Object.wait rounds (0, n) with n
                    // > 0 up to a millisecond, so a short remainder never waits without limit.
                    lock.wait(left / 1000000L, (int) (left % 1000000L));
                }
            }
        }
    }

    /**
     * Waits as joinPinned does, then enters this scope and runs logic.
     */
    void joinPinnedAndEnter(boolean daemonsMayStay, Runnable logic) throws InterruptedException {
        joinPinnedAndEnter(daemonsMayStay, logic, null);
    }

    /**
     * Waits as joinPinned does, no longer than time, then enters this scope and runs logic.
     */
    void joinPinnedAndEnter(boolean daemonsMayStay, Runnable logic, HighResolutionTime time)
            throws InterruptedException {
        if (logic == null) {
            // Checked first, so a null logic is refused without waiting.
            throw new IllegalArgumentException("Null logic");
        }
        joinPinned(daemonsMayStay, time);
        // The count lock is released between the wait and the entry, so other threads may enter
        // the scope in that gap.
        internalEnter(logic);
    }

    /**
     * The number of threads in this scope that are not scope daemons.
     */
    int getNonDaemonRefCount() {
        return getReferenceCount0() - getDaemonRefCount0();
    }

    /**
     * A scope is cleared when it is not pinned and no thread other than scope daemons holds it.
     * @param refCount the threads in the scope
     * @param sdRefCount the scope daemons among them
     */
    static boolean readyToClear(int refCount, int sdRefCount, boolean isPinned) {
        // Example: refCount 2 with sdRefCount 2 on an unpinned scope is ready, since only scope
        // daemons remain.
        return !isPinned && refCount - sdRefCount <= 0;
    }

    /**
     * A thread whose object lives in this scope has become, or stopped being, a scope daemon.
     */
    void residentChangedScopeDaemonState(boolean sdModeOn) {
        changeDaemonRefCount0(sdModeOn ? 1 : -1);
    }

    /**
     * Takes (true) or gives back (false) a lock that keeps the scope's parent while a thread that
     * has it as initial memory area is not yet running in it.
     */
    void setInitialMemoryParentLock(boolean lock) {
        changeParentLock0(lock ? 1 : -1);
    }

    /**
     * Gives the scope the parent whose record handle is parentRef (0 for the primordial scope),
     * unless it already has another.
     * @return false if the scope already has a different parent
     */
    boolean setParent(long parentRef) {
        return setParent0(parentRef);
    }

    String getStatus() {
        return getStatus0();
    }

    /**
     * Gives the VM's record of this scope back.
     */
    protected void finalize() throws Throwable {
        if (nativeInfoRef != 0) {
            freeScope0();
            // Zeroed so a second finalize does not free the record again.
            nativeInfoRef = 0;
        }
    }

    private native long initScope0(long address, long size);
    private native void freeScope0();
    private native void runAllFinalizers0();
    private native void setPinned0(boolean pinned);
    private native boolean isPinned0();
    private native Object getRefCountLock0();
    private native int getReferenceCount0();
    private native int getDaemonRefCount0();
    private native void changeDaemonRefCount0(int delta);
    private native void changeParentLock0(int delta);
    private native boolean setParent0(long parentRef);
    private native String getStatus0();
}

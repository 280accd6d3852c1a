package javax.realtime;

import com.timesys.HighPriorityScheduler;
import com.timesys.SemHolder;

public class AsyncEvent {

    /**
     * Matches the length of boundEventDispatcherKey. Valid happenings run from 1 to NUM_HAPPENINGS
     * - 1, so index 0 is never bound.
     */
    static final int NUM_HAPPENINGS = 64;

    static final int ACTION_FIRE = 0;
    static final int ACTION_TICK = 1;
    static final int ACTION_MAINTANANCE = 2;

    static final int ACTION_TERMINATE = 5;

    /**
     * This array contains all the reserved happening numbers to be used to set
     * the isReserved values.
     */
    private static final int[] HAPPENING_RESERVED =
        {1, 4, 7, 8, 9, 10, 11, 17, 19, 32, 34, 64};

    /**
     * Event dispatcher key for each bound happening, 0 if the happening is
     * not bound.
     */
    private int boundEventDispatcherKey[] =
        new int[NUM_HAPPENINGS];

    private HandlerSet handlerSet = new HandlerSet();

    /**
     * The logic that delivers the event to the HandlerSet
     * <p>Normally this is the NHallowed dispatcher.  If an event handler
     * is added that cannot accept NHallowed execution (e.g. it uses the heap) 
     * then a heapEventDispatcher will be created in this event's memory area.
     * Both dispatchers will contain identical logic.
     * 
     * @see javax.realtime.EventDispatcherLogic dispatcher logic
     */
     private EventDispatcherLogic eventDispatcherLogic;
     private EventDispatcherLogic heapEventDispatcherLogic;

    /**
     * True if the initial dispatcher was NHallowed.
     */
    private boolean nonHeapInitialDispatcher;

    /**
     * For initializing the event dispatcher in the immortal area.
     */
    private MemoryArea eventDispatcherArea = MemoryArea.getEffImmortalMa();

    /**
     * The thread that delivers the event to the HandlerSet if a dispatcher
     * was required to be a heap type thread.  
     * @see javax.realtime.EventDispatcherLogic dispatcher logic
     */
    private RealtimeThread heapEventDispatcher;

    /**
     * The no-heap thread that delivers the event to the HandlerSet.
     * @see javax.realtime.EventDispatcherLogic dispatcher logic
     */
    private NoHeapRealtimeThread nhEventDispatcher;

    /**
     * The returned exception from a call to the NH  handlers.
     */
    private Throwable returnedException;

    /**
     * Used to wait until exception is returned.
     */
    private SemHolder returnedExceptionSem = new SemHolder(0);

    /**
     * If a heap event dispatcher is created, this protects its creation.
    */
    private Object secondDispatcherLock = new Object();

    private boolean finalizing = false;

    private MakeDispatcherInInstanceMem makeDispatcherInInstanceMem;

    /**
     * Detects handler setting to null recursion.
     */
    private boolean recursionDetector = false;

    /**
     * Counts how many tasks using this event need to still be running. When
     * >0 the scope daemon is false.
     */
    private int exContextCount = 0;

    /**
     * Shutting down.  Terminate request received and processing them.
     */
    private boolean shuttingDown = false;

    /**
     * Which thread is shutting down the event.
     */
    private int shutdownThreadCode = 0;

    static {
        // Load EventDispatcherSet before it is used.
        try {
            // A loading failure is only printed, and events can still be constructed.
            Class.forName ("javax.realtime.EventDispatcherSet");
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }


    /**
     * Create an <code>AsyncEvent</code>. 
     */
    public AsyncEvent() {
        // In this branch the heap logic is the only dispatcher and nonHeapInitialDispatcher is
        // false, so secondDispatcherIfNeeded never adds another.
        if (defaultToHeapDispatcher()) {
            makeHeapEventDispatcher ();
            eventDispatcherLogic = heapEventDispatcherLogic;
            nonHeapInitialDispatcher = false;
        }
        else {
            try {
                eventDispatcherLogic = new EventDispatcherLogic (this);
            }
            catch (Error e) {
                System.err.println("Error creating event dispatcher logic.");
                throw e;
            }

            NoDeadlineParams releaseParams = NoDeadlineParams.instance();
            // NOTE: isScopeDaemon parameter is true in call below.
            try {
                nhEventDispatcher = new NoHeapRealtimeThread(
                                          null          // PriorityParameters priority,
                                          , releaseParams, null    // MemoryParameters memory,
                                          , eventDispatcherArea      // MemoryArea area,
                                          , null    // ProcessingGroupParameters group 
                                          , eventDispatcherLogic, true            // boolean isScopeDaemon,
                                          , null);    // AEHImpl assocAeh

            }
            catch (RuntimeException e) {
                System.err.println("Exception creating event dispatcher thread");
                throw e;
            }
            nhEventDispatcher.setName( "NHEventDispatcher-" + this);
            nhEventDispatcher.setDaemon(true);


            // The logic receives its thread before start, so the thread is already set when the
            // dispatcher begins running.
            eventDispatcherLogic.setRtt(nhEventDispatcher);


            PriorityParameters pptr = new PriorityParameters(
                HighPriorityScheduler.instance ().getMaxPriority () - 11);

            try {
                nhEventDispatcher.internalSetScheduler (
                    HighPriorityScheduler.instance (), pptr, releaseParams, null, null);
            }
            catch (RuntimeException e) {
                System.err.println("Exception setting event dispatcher scheduler");
                throw e;
            }

            nonHeapInitialDispatcher = true;
            nhEventDispatcher.start();
        }


        // Wait until the dispatcher logic is running.

        synchronized (eventDispatcherLogic) {
            boolean interrupted = false;
            // The constructor does not return until the dispatcher logic reports running, so
            // later fire and bind calls find a live dispatcher. An interrupt is kept for the caller.
            while (! eventDispatcherLogic.running) {
                try {
                    eventDispatcherLogic.wait ();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }

    }


    /**
     * We will create a default allocation thread in heap memory if we are 
     * in a regular thread or want heap safe memory.
     * 
     *@return boolean  true if we are on a regular thread or in heap memory.
     */
    private boolean defaultToHeapDispatcher() {
        boolean ret;

        // A NoHeapRealtimeThread gets the NH dispatcher, and a plain Java thread gets the heap
        // one. A RealtimeThread gets the heap one when its current area, or the area holding that
        // area, is heap memory.
        Thread me = Thread.currentThread();
        if (me instanceof NoHeapRealtimeThread) {
            ret = false;		// nh thread on startup
        }
        else
            if (me instanceof RealtimeThread) {
                MemoryArea current = RealtimeThread.getCurrentMemoryArea ();
                if (current instanceof HeapMemory) {
                    ret = true;
                }
                else   // Get over-all top level allocation scope
                    if (MemoryArea.getMemoryArea (current) instanceof HeapMemory) {
                        ret = true;
                    }
                    else {
                        ret = false; // Use immortal on RT threads outside heap
                    }
            }
            else {
                ret = true;		// Found Java default thread
            }

        return ret;
    }


    private void makeHeapEventDispatcher() {
        try {
            heapEventDispatcherLogic = new EventDispatcherLogic (this);
        }
        catch (Error e) {
            System.err.println("Error creating event dispatcher logic.");
            throw e;
        }

        PriorityParameters pptr = PriorityScheduler.getMaxHeapPriorityParameters ();

        NoDeadlineParams releaseParams = NoDeadlineParams.instance();

        // isScopeDaemon is true only while no happening is bound.
        try {
	        // isScopeDaemon comes from exContextCount, so it is true only if no happening is bound
	        // when the thread is made.
	        heapEventDispatcher = new RealtimeThread(pptr // priority
	                                       , releaseParams // deadline params
	                                       , null  // memory parameters
	                                       , null // memory area
	                                       , null  // processing group
	                                       , heapEventDispatcherLogic // Runnable dispatcher
	                                       , (exContextCount == 0)  // scope daemon
	                                       , null); // no associated handler
	        heapEventDispatcher.setName (
	            "EventDispatcher-" + this);
	
	        heapEventDispatcher.setDaemon (true);
	
	        heapEventDispatcherLogic.setRtt (heapEventDispatcher);
	
	        heapEventDispatcher.start ();
        }
        catch (RuntimeException e) {
            System.err.println("Exception creating event dispatcher scheduler 2");
            throw e;
        }


        synchronized (heapEventDispatcherLogic) {
            try {
                while (! heapEventDispatcherLogic.running) {

                    heapEventDispatcherLogic.wait ();
                }
            }
            catch (Exception e) {
            }
        }

    }


    /*package*/final long getEventDispatcherID() {
        return eventDispatcherLogic.getID ();
    }


    /**
     * The heap dispatcher logic that runs beside a no-heap initial dispatcher, or null.
     */
    final EventDispatcherLogic secondDispatcherLogic() {
        return nonHeapInitialDispatcher ? heapEventDispatcherLogic : null;
    }


    /**
     * This method takes a <code>AsyncEventHandler</code> reference and adds it
     * to the handlers of this event.
     *
     * @param handler The <code>AsyncEventHandler</code> to bind this event to.
     *
     * @see AsyncEventHandler
     */
    public void addHandler(AsyncEventHandler handler) {
        internalAddHandler (handler);
    }


    final void internalAddHandler(AsyncEventHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Null handler");
        }

        secondDispatcherIfNeeded (handler);
        handlerSet.addHandler (handler);

    }


    private void secondDispatcherIfNeeded(AsyncEventHandler handler) {
        // Only an NH initial dispatcher ever needs a second one. A heap initial dispatcher already
        // runs every handler.
        if (nonHeapInitialDispatcher == true) {
            // The check and the creation happen under one lock, so two handlers added at the same
            // time create at most one heap dispatcher.
            synchronized (secondDispatcherLock) {
                if (heapDispatcherRequired (handler)) {
                    secondDispatcherNeeded ();
                }
            }
        }
    }


    private void secondDispatcherNeeded() {
        synchronized (secondDispatcherLock) {

            if (heapEventDispatcher == null) {
                if (makeDispatcherInInstanceMem == null) {
                    makeDispatcherInInstanceMem =
                        new MakeDispatcherInInstanceMem(this);
                }
                // The heap dispatcher is built while executing in the memory area that holds this
                // event, not in the caller's current area.
                MemoryArea eventArea = MemoryArea.getMemoryArea (this);
                eventArea.executeInArea (makeDispatcherInInstanceMem);

                // Rebind all bound happenings to the new dispatcher
                for (int i = 0; i < boundEventDispatcherKey.length; i ++) {
                    if (boundEventDispatcherKey[i] != 0) {
                        internalUnbindTo (i);
                        bindToCommonCode (i);
                    }
                }

            }
        }
    }


    /**
     * A handler needs the heap dispatcher if it is not no-heap or if it was itself allocated in
     * heap memory. A null handler never does.
     */
    private boolean heapDispatcherRequired(AsyncEventHandler h) {
        if (h != null) {
            if (h.isNoHeap () == false ||
                MemoryArea.getMemoryArea (h) == HeapMemory.instance ()) {
                return true;
            }
        }
        return false;
    }


    /**
     * This method takes a <code>AsyncEventHandler</code> reference and removes a
     * matching entry from the handlers of this event if found.  If not found,
     * this method is ignored.
     *
     * @param h The <code>AsyncEventHandler</code> to remove from this event.
     *
     * @see AsyncEventHandler
     */
    public void removeHandler(AsyncEventHandler h) {
        internalRemoveHandler (h);
    }

    final boolean internalRemoveHandler(AsyncEventHandler h) {
        boolean ret;

        if (h != null) {

            // The result is true only when this call removed the handler and the set is now empty.
            // A null or absent handler gives false.
            if (handlerSet.removeHandler (h)) {
                ret = handlerSet.isEmpty ();
            }
            else {
                ret = false;
            }
        }
        else {
            ret = false;
        }

        return ret;
    }


    /**
     * This method takes a <code>AsyncEventHandler</code> reference and sets 
     * the value of the handler for the event to the <code>handler</code> 
     * reference.
     *
     * @param h The <code>AsyncEventHandler</code> to bind this event to.
     *
     * @see AsyncEventHandler
     */
    public void setHandler(AsyncEventHandler h) {
        internalSetHandler (h);
    }

    /*package*/
    final void internalSetHandler(AsyncEventHandler h) {
        internalSetHandler (h, true);		// wait for termination for user api
    }

    final void internalSetHandler(AsyncEventHandler h, boolean wait) {
        boolean deferedAction;

        if (h == null) {
            // A nested setHandler(null) made during a null set returns at once. The flag is
            // cleared at the end of every call, whatever the handler.
            if (recursionDetector) {
                return;
            }
            else {
                recursionDetector = true;
            }
        }

        synchronized (handlerSet) {
            // Returns true when the removal must be finished by the heap dispatcher rather than by
            // this thread.
            deferedAction = handlerSet.removeContents (wait);

            if (h != null) {
                // A handler that needs heap execution gets the heap dispatcher before it joins the
                // set.
                secondDispatcherIfNeeded (h);
                handlerSet.setHandler (h);
            }
        }

        if (deferedAction) {
            // The deferred removal is carried out by the heap dispatcher.

            secondDispatcherNeeded ();
			
            // The flag is set on the heap dispatcher logic, so secondDispatcherNeeded must have
            // created it first.
            this.heapEventDispatcherLogic.setExecuteDeferredAction (true);
			
            // The wait happens after leaving the handlerSet monitor, so that lock is not held
            // while this thread is blocked.
            handlerSet.waitForDeferredDone ();
        }

        recursionDetector = false;

    }

    final void deferredActions() {
        handlerSet.clearDeferredList ();
    }

    /**
     * Sets the scope daemon state of the running dispatchers.
     * 
     * @param setTo
     */
    private void setScopeDaemon(boolean setTo) {

        // Binding changes call this, so the dispatchers must already be running. The constructor
        // and makeHeapEventDispatcher wait for that before returning.
        if (eventDispatcherLogic == null || (! eventDispatcherLogic.running)) {
            throw new RuntimeException(
                "Trying to setScopeDaemon on a dispatcher that isn't running");
        }

        eventDispatcherLogic.setScopeDaemon (setTo);

        if (nonHeapInitialDispatcher == true) {
            if (heapEventDispatcherLogic != null) {
                if (heapEventDispatcherLogic.running == false) {
                    throw new RuntimeException(
                        "Trying to setScopeDaemon on a heap dispatcher that isn't running");
                }
                heapEventDispatcherLogic.setScopeDaemon (setTo);
            }
        }

    }


    /**
     * This method checks to see if the <code>eventHandler</code> is one of
     * the handlers of this event.
     *
     * @param eventHandler The <code>AsyncEventHandler</code> to look for.
     *
     * @returns <code>true</code> if <code>eventHandler</code> is a handler
     *          of this event, and <code>false</code> otherwise.
     *
     * @see AsyncEventHandler
     */
    public boolean handledBy(AsyncEventHandler eventHandler) {
        return internalHandledBy (eventHandler);
    }


    /*package*/final boolean internalHandledBy(AsyncEventHandler eventHandler) {
        if (eventHandler == null) {
            return false;
        }

        return handlerSet.handledBy (eventHandler);

    }

    /**
     * Tell the caller what sort of parameters we use.
     *
     * @return a ReleaseParameters instance to be specific for our event source.
     */
    public ReleaseParameters createReleaseParameters() {
        return createReleaseParameters (null);
    }

    ReleaseParameters createReleaseParameters(ReleaseParameters rp){

        if (rp == null){
            return new AperiodicParameters();
        }

        if (rp instanceof AperiodicParameters){
            return rp;
        }

        else{
            throw new IllegalArgumentException(
              "dest not an instance of AperiodicParameters"
            );
        }
    }


    /**
     * Bind to a string that can be converted to an int.  The int must be 
     * between 1 and NUM_HAPPENINGS - 1 inclusive.  Reserved happenings
     * will be refused.
     *
     * @param id The identification number of a <em>happening</em> to which
     *           this event will become bound.
     * @exception UnknownHappeningException This exception is thrown if
     *            <code>id</code> does not correspond to a system defined
     *            <em>happening</em>.
     *
     * @see UnknownHappeningException
     */
    public void bindTo(String id) throws UnknownHappeningException {
        internalBindTo (id);
    }


    /**
     * Binds this event to a <em>happening</em> and applies the given
     * scheduling parameters to the dispatcher.
     *
     * @param id The identification string of a <em>happening</em> to which 
     * this event will become bound.
     *
     * @param eligibility The scheduling parameters of the dispatcher.
     * This must be allocated in immortal memory unless the soft subset
     * allows otherwise.
     * @exception UnknownHappeningException This exception is thrown if
     *            <code>id</code> does not correspond to a system defined
     *            <em>happening</em>.
     *
     * @see UnknownHappeningException
     */
    public SchedulingParameters bindTo(String id,
        SchedulingParameters eligibility) {
        if (eligibility == null) {
                throw new IllegalArgumentException ("Null eligibility");
        }

        // Eligibility must be in immortal memory unless isSoftSubsetLExcludeNhOn0 holds.
        if (!MemoryArea.isSoftSubsetLExcludeNhOn0()) {
            if (MemoryArea.getMemoryArea (eligibility)
                            instanceof ImmortalMemory == false) {
                throw new IllegalArgumentException(
                    "eligibility parameter is not " + "in immortal memory");
            }
        }

        bindTo (id);

        // The parameters go to the NH dispatcher when one exists, otherwise to the heap
        // dispatcher. When both exist, the heap dispatcher keeps its own parameters.
        if (nhEventDispatcher != null) {
            nhEventDispatcher.setSchedulingParameters (eligibility);
        }
        else
            if (heapEventDispatcher != null) {
                heapEventDispatcher.setSchedulingParameters (eligibility);
            }

        return eligibility;
    }


    final synchronized void internalBindTo(String id)
    throws UnknownHappeningException {

        if (id == null) {
            throw new IllegalArgumentException(
                "happening argument is null");
        }

        int hix = translateHappening(id);
        bindToCommonCode(hix);
    } //bindTo


    private boolean bindToCommonCode(int hix){
        // Binding an already bound happening is a no-op that returns false and does not add to
        // exContextCount.
        if (boundEventDispatcherKey[hix] != 0) {
            return false;
        }

        // Once a heap dispatcher exists, new bindings go to it.
        long edcid = (heapEventDispatcherLogic == null)
            ? eventDispatcherLogic.getID()
            : heapEventDispatcherLogic.getID();


        // A non-zero entry is what marks a happening as bound everywhere in this class.
        boundEventDispatcherKey[hix] =
            EventDispatcherSet.addEventDispatcher(hix, edcid);

        makeDispatcherBeExContext (true);
        return true;
    }


    /**
     * This method removes the binding of this event to the
     * <em>happening</em> with the ID <code>id</code>.
     *
     * @param id
     *            The identification number of the <em>happening</em> to which
     *            this event will no longer be bound.
     * @exception UnknownHappeningException
     *            This exception is thrown when <code>id</code> does not
     *            correspond to a system defined <em>happening</em>.
     * 
     */
    public void unbindTo(String id) throws UnknownHappeningException {
        internalUnbindTo (id);
    }



    final int getHeapRaehCount() {
        return handlerSet.getHeapRaehCount ();
    }


    final int getMaxRaehScopeDepth() {
        return handlerSet.getMaxRaehScopeDepth ();
    }


    final int getHeapModeRaehCount() {
        return handlerSet.getHeapModeRaehCount ();
    }


    final boolean isAllRich() {

        boolean ret;

        int handlerCount;

        handlerCount = handlerSet.size ();

        // An empty set gives false. Otherwise the result is true only when every handler is
        // counted by getRaehCount.
        if (handlerCount > 0 && handlerCount == handlerSet.getRaehCount ()) {
            ret = true;
        }
        else {
            ret = false;
        }

        return ret;

    }


    /**
     * This method removes the binding of this event to the
     * <em>happening</em> with the ID <code>id</code>.
     *
     * @param id The identification string of the <em>happening</em> to which
     *           this event will no longer be bound.
     *
     * @exception UnknownHappeningException This exception is thrown when 
     *            <code>id</code> does not correspond to a system defined
     *            <em>happening</em>.
     */
    /*package*/final void internalUnbindTo(String id)
    throws UnknownHappeningException {

        if (id == null) {
            throw new IllegalArgumentException(
                "happening argument is null");
        }
        int hix = translateHappening(id);
        internalUnbindTo(hix);
    }


    /*package*/
    final synchronized boolean isBound(int hapIdx) {
        return boundEventDispatcherKey[hapIdx] != 0;
    }


    final synchronized boolean isBound(String id) {
        if (id == null) {
            throw new IllegalArgumentException(
                "happening argument is null");
        }

        int hix = translateHappening(id);

        return isBound(hix);
    }


    final synchronized void internalUnbindTo(int hapIdx) {

        // Unbinding a happening that is not bound throws, even when the id itself is valid.
        if (boundEventDispatcherKey[hapIdx] == 0) {
            throw new UnknownHappeningException("AsyncEvent not bound to this happening");
        }

        EventDispatcherSet.removeEventDispatcher(
            hapIdx, boundEventDispatcherKey[hapIdx]);
        boundEventDispatcherKey[hapIdx] = 0;

        makeDispatcherBeExContext (false);
    }



    /**
     * Parses a happening id and checks that it is supported.
     * @param id
     * @return the happening number
     * @throws UnknownHappeningException
     */
    private int translateHappening(String id) throws UnknownHappeningException {
        int hix;
        try {
            // Non-numeric ids such as "abc" surface as UnknownHappeningException, not
            // NumberFormatException.
            hix = Integer.parseInt(id);
        }
        catch (NumberFormatException x) {
            throw (new UnknownHappeningException(
                "Unsupported happening"));
        }

        checkHappening (hix);
        return hix;
    }


    /**
     * Accepts 1 through 63 only, then refuses reserved numbers. For example, "12" passes, "7"
     * fails as reserved, and "0" and "64" fail as unsupported.
     */
    private void checkHappening(int hix) throws UnknownHappeningException {

        if (hix < 1
			|| hix >= NUM_HAPPENINGS) {
            throw (new UnknownHappeningException("Unsupported happening"));
        }

        if (isReserved (hix)) {
            throw (new UnknownHappeningException(
                "System reserved happening"));
        }

    }


    static boolean isReserved(int id) {
        boolean ret = false;
        for (int i = 0; i < HAPPENING_RESERVED.length; i ++) {
            if (HAPPENING_RESERVED[i] == id) {
                ret = true;
                break;
            }
        }
        return ret;
    }


    /**
     * This method causes the fire event to occur.  All the handlers of this
     * event will be released.
     *
     * @see AsyncEventHandler
     */
    public void fire() {
        realFire (RichAsyncEventHandler.NO_DATA, 0, false);
    }


    void realFire(Object data, int len, boolean copy) {
        Thread th = Thread.currentThread ();

        // A dispatcher thread may not fire its own event.
        if (th instanceof RealtimeThread) {
            // A dispatcher thread that fired its own event would block in
            // returnedExceptionSem.down waiting for itself, because only a dispatcher ups that
            // semaphore, after its handlers run.
            if (th == nhEventDispatcher ||
                th == heapEventDispatcher) {
                System.err.println(
                    "AE fire recursion in realFire.");
                throw new RuntimeException("Fire recursion.");
            }
        }

        // Data is not passed to dispatcher logic that lives in the heap.
        if (len > 0
			&& MemoryArea.getMemoryArea (eventDispatcherLogic) instanceof HeapMemory) {
            eventDispatcherLogic.setArgument (
                RichAsyncEventHandler.INACCESSIBLE_DATA
				, 0
				, copy);
        }
        else {
            eventDispatcherLogic.setArgument (data, len, copy);
        }

        eventDispatcherLogic.fireEventDispatcher (ACTION_FIRE);
        // Blocks until the dispatcher calls returnException after running the handlers. Each
        // fireEventDispatcher here is paired with exactly one down, so the heap dispatcher is
        // fired only after the NH dispatcher has finished.
        returnedExceptionSem.down ();

        if (nonHeapInitialDispatcher == true) {
            if (heapEventDispatcherLogic != null &&
                heapEventDispatcherLogic.running) {
                if (len > 0
					&& MemoryArea.getMemoryArea (heapEventDispatcherLogic)
						instanceof HeapMemory) {

                    heapEventDispatcherLogic.setArgument (
                        RichAsyncEventHandler.INACCESSIBLE_DATA
						, 0
						, copy);
                }
                else {
                    heapEventDispatcherLogic.setArgument (data, len, copy);
                }

                heapEventDispatcherLogic
					.fireEventDispatcher (ACTION_FIRE);
                returnedExceptionSem.down ();

            }
        }

        // Holds the value stored by the last returnException call, so when both dispatchers ran it
        // is the heap dispatcher's result. Throwables that are neither RuntimeException nor Error
        // are not rethrown.
        if (returnedException != null) {
            if (returnedException instanceof RuntimeException) {
                throw (RuntimeException)returnedException;
            }
            else if (returnedException instanceof Error) {
                throw (Error)returnedException;
            }
        }

    }


    /**
     * Called by a dispatcher when it has finished running the handlers.
     */
    void returnException(Throwable e) {
        returnedException = e;
        returnedExceptionSem.up ();
    }


    /**
     * Runs the handlers of this event.
     */
    Throwable internalFire(Object data, int len, boolean copy) {

        // Depends only on whether an NH dispatcher thread exists, not on which dispatcher is
        // making the call.
        boolean forcealt = nhEventDispatcher != null;

        return handlerSet.fireHandlers (forcealt, data, len, copy);
    }


    /**
     * @param onOff - true to count a binding, false to release one.
     */
    final void makeDispatcherBeExContext(boolean onOff) {
        if (! onOff) {
            // Releasing more bindings than were counted throws instead of driving the count
            // negative.
            if (exContextCount <= 0) {
                throw new RuntimeException(
                    "makeDispatcherBeExContext(false) with count <= 0");
            }
            else {

                exContextCount --;
                if (exContextCount == 0) {
                    setScopeDaemon (true);
                }
            }
        }
        else {
            // Only the step from 0 to 1 clears the scope daemon state, and only the return to 0
            // sets it. For example, binding happenings 12 and 13 makes the count 2. Unbinding 12
            // leaves 1, and the dispatchers stay non-daemon. Unbinding 13 reaches 0, and they
            // become scope daemons.
            if (exContextCount ++ == 0) {
                setScopeDaemon (false);
            }
        }
    }



    final String dispatcherState () {
        String ret = null;

        if (nhEventDispatcher != null) {
            if (nhEventDispatcher.getScopeDaemon ()) {
                ret = "NH dispatcher is a daemon";
            }
            else {
                ret = "NH dispatcher is not a daemon";
            }

        }
        else {
            ret = "No NH dispatcher";
        }

        if (heapEventDispatcher != null) {
            if (heapEventDispatcher.getScopeDaemon ()) {
                ret += "/ heap dispatcher is a daemon";
            }
            else {
                ret += "/ heap dispatcher is not a daemon";
            }

        }
        else {
            ret += "/ no heap dispatcher";
        }

        return ret;
    }




    /**
     * Terminates the event dispatching threads.  Other threads that call
     * this while a shutdown is in progress wait until it completes.
     **/
    void shutdown() {

        try {
            synchronized (this) {
                // A repeated call from the thread already shutting down returns at once, so it
                // never waits on itself. Any other thread waits until the finally block clears
                // shuttingDown and calls notifyAll. Threads are told apart by hashCode.
                if (shuttingDown) {
                    int myid = Thread.currentThread ().hashCode ();

                    if (myid == shutdownThreadCode) {
                        return;
                    }

                    while (shuttingDown) {
                        try {
                            wait ();
                        }
                        catch (InterruptedException e) {
                        }
                    }

                    return;
                }
                shuttingDown = true;
                shutdownThreadCode = Thread.currentThread ().hashCode ();
            }

            if (! handlerSet.isEmpty ()) {
                // Do the equivalent of setHandler(null)
                internalSetHandler (null, ! finalizing);

            }


            try {
                // Bindings are dropped directly here, without makeDispatcherBeExContext.
                // exContextCount is not decremented and setScopeDaemon is not called on
                // dispatchers that are about to be terminated.
                for (int i= 0;  i < NUM_HAPPENINGS; i ++) {
                    if (boundEventDispatcherKey[i] != 0) {
                        EventDispatcherSet.removeEventDispatcher (
                            i, boundEventDispatcherKey[i]);
                        boundEventDispatcherKey[i] = 0;
                    }
                }
            }
            catch (Throwable t) {
                System.err.println (
                    "AsyncEvent.shutdown() exception in removeEventDispatcher loop");
            }

            // Tell the dispatchers to terminate.

            if (eventDispatcherLogic != null) {
                try {
                    eventDispatcherLogic.fireEventDispatcher (
                        ACTION_TERMINATE);
                    eventDispatcherLogic = null;
                }
                catch (Throwable t) {
                    System.err.println("Exception from fireEventDispatcher 1");
                }
            }

            // When the initial dispatcher was heap based, eventDispatcherLogic already is the heap
            // logic and was terminated above. Only a second, heap logic needs its own terminate.
            if (nonHeapInitialDispatcher) {
                if (heapEventDispatcherLogic != null) {
                    try {
                        heapEventDispatcherLogic.fireEventDispatcher (
                            ACTION_TERMINATE);
                        heapEventDispatcherLogic = null;
                    }
                    catch (Throwable t) {
                        System.err.println("Exception from fireEventDispatcher 2");
                    }
                }
            }


            try {
                if (nhEventDispatcher != null) {
                    long ms = System.currentTimeMillis ();
                    // Waits at most 500 ms. If more than 500 ms have passed, the thread is
                    // reported as not terminated and is interrupted.
                    nhEventDispatcher.join (500);
                    if (ms + 500 < System.currentTimeMillis ()) {
                        System.err.println(
                            "Warning: AsyncEvent.eventDispatcher thread did not"
							+ " terminate when expected");
                        try {
                            nhEventDispatcher.interrupt ();

                        }
                        catch (Throwable t) {
                        }
                    }

                    nhEventDispatcher = null;

                }

                synchronized (secondDispatcherLock) {

                    if (heapEventDispatcher != null) {
                        long ms = System.currentTimeMillis ();
                        try {
                            heapEventDispatcher.join (500);
                        }
                        catch (InterruptedException e) {
                            // The join is retried once if the first wait was interrupted. A second
                            // interrupt goes to the outer catch.
                            heapEventDispatcher.join (500);
                        }
                        if (ms + 500 < System.currentTimeMillis ()) {
                            System.err.println(
                                "Warning: AsyncEvent.eventDispatcher thread did not "
								+ "terminate when expected");
                            try {
                                heapEventDispatcher.interrupt ();
                            }
                            catch (Throwable t) {
                            }
                        }

                        heapEventDispatcher = null;
                    }
                }
            }
            catch (Exception e) {
                System.err.println("AE shutdown interrupted");

                e.printStackTrace ();
            }
            finally {
                // Always reached, so shutdown callers that are waiting get released even when an
                // earlier step threw.
                synchronized (this) {
                    shuttingDown = false;
                    shutdownThreadCode = 0;
                    notifyAll ();

                }
            }
        }
        catch (Throwable t) {
            System.err.println("Exception in AsyncEvent.shutdown().");
            System.err.println(t);
            t.printStackTrace ();

        }


    }


    protected void finalize() throws Throwable {

        // Only events allocated in heap memory shut down on finalization. The finalizing flag
        // makes shutdown skip waiting for handler termination.
        if (MemoryArea.getMemoryArea (this) == HeapMemory.instance ()) {
            finalizing = true;
            shutdown ();
        }

        try {
            super.finalize ();
        }
        catch (Throwable x) {
            System.err.println(
                "AsyncEvent.finalize() exception in super.finalize()");
        }

        finalizing = false;
    }


    /**
     * A Runnable, so that makeHeapEventDispatcher can run through executeInArea in the event's own
     * memory area.
     */
    class MakeDispatcherInInstanceMem implements Runnable {
        final AsyncEvent event;


        MakeDispatcherInInstanceMem(AsyncEvent event) {
            this.event = event;
        }


        public void run() {
            event.makeHeapEventDispatcher();
        }
    }


}

package javax.realtime;

/**
 * Fires its handler once, at an absolute time or after a relative delay. currentTime and waitTime
 * are reused scratch objects, so their contents are only meaningful while timerLock is held.
 */
public class OneShotTimer extends Timer {

    //to avoid creating new AbsoluteTime/RelativeTime instances over
    //and over.

    private AbsoluteTime currentTime = new AbsoluteTime();
    private RelativeTime waitTime = new RelativeTime();

    /**
     * Create a OneShotTimer using the specified <code>firstTime</code>
     * time and <code>handler</code>.
     *
     * @param firstTime the time of the first firing of <code>this</code>
     * @param handler the handler to run when <code>this</code> fires
     */
    public OneShotTimer(HighResolutionTime firstTime,
                        AsyncEventHandler handler) {
        this(firstTime, null, handler);
    }

    /**
     * Create a OneShotTimer using the specified <code>firstTime</code>
     * and <code>clock</code>.
     *
     *
     * @param firstTime the time of the first firing of <code>this</code>
     * @param clock the clock running <code>this</code>
     * @param handler the handler to run when <code>this</code> fires
     *
     *
     *
     */
    public OneShotTimer(HighResolutionTime firstTime, Clock clock,
                        AsyncEventHandler handler) {
        super(firstTime, clock, handler);

    }

    /**
     * Creates a OneShotTimer with no time, clock or handler.
     *
     */
    OneShotTimer() {
        super(null , null, null);
    }


    public void start() {
        start(false);
    }


    /**
     * Rearms the native timer from the stored fire time. The values are read under timerLock, but
     * setTimer is called after the lock is released. An absolute time is passed as absolute. A
     * zero, negative or past time becomes a 1 ns relative wait, so the timer fires almost at once.
     */
    void reStartInternal() {
        long waitTimeMillis = 0;
        int waitTimeNanos = 0;
        boolean alreadyDue = false;
        boolean newIsAbsolute = false;
        synchronized (timerLock) {
            // lockCode stays nonzero only while this block holds timerLock and is cleared before
            // leaving it.
            lockCode = 6;
            newIsAbsolute = isAbsolute;
            if (newIsAbsolute) {
                waitTimeMillis = absfireTime.getMilliseconds();
                waitTimeNanos = absfireTime.getNanoseconds();

            }
            else {
                //Using new Timer so charged cost is when timer started.
                Clock.getRealtimeClock().getTime(startTime);

                waitTimeMillis = relfireTime.getMilliseconds();
                waitTimeNanos = relfireTime.getNanoseconds();
            }

            if (newIsAbsolute) {
                Clock.getRealtimeClock().getTime(currentTime);
                absfireTime.subtract(currentTime, waitTime);

                // A negative wait time means the fire time has already passed.

                alreadyDue = (waitTime.getMilliseconds() < 0 ||
                                waitTime.getNanoseconds () < 0);
            }
            else {
                alreadyDue = ((waitTimeMillis < 0) ||
                                (waitTimeNanos < 0) ||
                                (waitTimeMillis == 0 && waitTimeNanos == 0));
            }
            lockCode = 0;
        }
        if(alreadyDue) {
            setTimer(jtimerNativeData, false,
                        0, 1, 0, 0);
        }
        else {
            if (waitTimeMillis <= 0 && waitTimeNanos <= 0) {
                //Should Not Happen
                System.err.println("Logic error in reStartInternal.");
            }
            setTimer(jtimerNativeData, newIsAbsolute,
                waitTimeMillis, waitTimeNanos, 0, 0);
        }
    }

    public void start(boolean disabled) {

        long waitTimeMillis = 0;
        int waitTimeNanos = 0;
        boolean first = false;
        boolean alreadyDue = false;

        synchronized (timerLock) {
            lockCode = 7;

            checkAlive();


            if (isRunning) {
                // The throw leaves the synchronized block, so lockCode must be cleared first or it
                // would stay at 7.
                lockCode = 0;
                throw new IllegalStateException("Timer already started");
            }

            hasFired = false;

            setEnabled(!disabled);

            Clock.getRealtimeClock().getTime(startTime);

            setIsRunning(true);

            super.start(disabled);

            // An absolute fire time is turned into a delay from now, so setTimer below always gets
            // a relative wait.
            if (isAbsolute) {
                waitTime = absfireTime.relative(
                               Clock.getRealtimeClock(),
                               waitTime);

                if (!RelativeTime.isPositive(waitTime)) {
                    alreadyDue = true;
                } else {
                    waitTimeMillis = waitTime.getMilliseconds();
                    waitTimeNanos  = waitTime.getNanoseconds();
                }
            } else {
                alreadyDue = !RelativeTime.isPositive(relfireTime);
                if (!alreadyDue) {
                    waitTimeMillis = relfireTime.getMilliseconds();
                    waitTimeNanos  = relfireTime.getNanoseconds();
                }
            }
            lockCode = 0;
        }
        // A wait of zero or less becomes 1 ns rather than being rejected, so a start with a past
        // fire time still fires.
        if (alreadyDue) {
            //The fire time is not in the future.
            setTimer(jtimerNativeData,
                     false, 0, 1, 0, 0);
        }
        else {
            setTimer(jtimerNativeData,
                     false, waitTimeMillis, waitTimeNanos,
                     0, 0);
        }


    }

}

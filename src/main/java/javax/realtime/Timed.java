package javax.realtime;

/**
 * Wrapper class around an interruptible block that allows a timeout to be specified
 * for the block - if the interruptible fails to finish by the timeout time,
 * it is interrupted.
 */
public class Timed extends AsynchronouslyInterruptedException {
    private static final long serialVersionUID = 1L;

    /**
     * Read by the timer's anonymous subclass to fire this object.
     */
    Timed target;
    private OneShotTimer fireTimer;
    /**
     * The three preallocated holders let setTimeout copy values without allocating; timeout always
     * points at one of them.
     */
    private AbsoluteTime aTimeout = new AbsoluteTime();
    private RelativeTime rTimeout = new RelativeTime();
    private RationalTime raTimeout = new RationalTime(1);
    private HighResolutionTime timeout = null;
    
    /** 
     * Constructs a timed object whose one-shot timer fires this
     * object when the timeout expires.
     */
    public Timed(HighResolutionTime timeout) throws IllegalArgumentException {
	if (timeout == null) {
	    throw new IllegalArgumentException ("HighResolutionTime is null");
	}
	setTimeout(timeout);
	target = this;
        fireTimer = new OneShotTimer(timeout,null) {
		// The timer fires the Timed object rather than a handler; no handler was registered.
		Throwable internalFire(Object data, int len, boolean copy) { 
		    target.fire();
		    return null;
		}
	    };
        // Must be called before the timer's first start.
        fireTimer.lockAsScopeDaemon(true);
    }

    private void setTimeout(HighResolutionTime timeout) {
	if (timeout instanceof RationalTime) {
	    raTimeout.set(timeout);
	    this.timeout = raTimeout;
	}
	else if (timeout instanceof RelativeTime) {
	    rTimeout.set(timeout);
	    this.timeout = rTimeout;
	}
	else {
	    aTimeout.set(timeout);
	    this.timeout = aTimeout;
	}
    }

    /**
     * A null time is ignored, and the running timer is not rescheduled.
     */
    public void resetTime(HighResolutionTime t) { 
	if (t != null)
	    setTimeout(t);
    }
    
    /**
     * Sets the timeout and, if the timer was running, restarts it with that timeout.
     * @exception IllegalArgumentException if the timeout is null or a negative relative time.
     */
    public void restart(HighResolutionTime timeout) { 
	if (timeout==null) { 
	    throw new IllegalArgumentException("Null time value");
	} else if (timeout instanceof RelativeTime && (((RelativeTime)timeout).compareToZero()<0)) {
	    throw new IllegalArgumentException("Negative relative time value for time");
	}
	setTimeout(timeout);
	// The timer is restarted only when stop reports that it was running and enabled.
	if (fireTimer.stop()) {
	    fireTimer.reschedule(this.timeout);
	    fireTimer.start();
	}
    }

    /**
     * The timer is armed just before the interruptible runs. It is stopped however the
     * interruptible ends, so that it cannot fire into a later doInterruptible.
     */
    void callRun(Interruptible interruptible) throws AsynchronouslyInterruptedException {
	try {
	    fireTimer.reschedule(timeout);
	    fireTimer.start();
	    super.callRun(interruptible);
	} finally {
	    fireTimer.stop();
	}
    }
}

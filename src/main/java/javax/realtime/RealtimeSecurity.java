package javax.realtime;

/**
 * Checks whether the caller may perform the real-time operations that need a permission. The
 * default security permits them all; each check throws SecurityException when it refuses.
 */
public class RealtimeSecurity {

    /**
     * Every check is empty, so this default refuses nothing; a subclass can override a check to
     * throw.
     */
    public RealtimeSecurity() {
    }

    /** Whether the scheduler of a schedulable may be set. */
    public void checkSetScheduler(Schedulable schedulable, Scheduler scheduler)
        throws SecurityException {
    }

    /** Whether a raw memory access factory may be registered. */
    public void checkSetFactory() throws SecurityException {
    }
}

package javax.realtime;

/**
 * System-wide settings of the real-time environment.
 */
public final class RealtimeSystem {

    /**
     * One instance for the whole VM, made when the class is initialised, so getSecurityManager
     * never returns null.
     */
    private static final RealtimeSecurity securityManager = new RealtimeSecurity();

    private RealtimeSystem() {
    }

    /** The security manager that checks the real-time operations. */
    public static RealtimeSecurity getSecurityManager() {
        return securityManager;
    }
}

package javax.realtime;

/**
 * Maps signal numbers 1 to 32 onto one AsyncEvent each. A null slot marks a signal that this
 * system does not support, and also signal 16.
 */
public final class POSIXSignalHandler {

    final public static int SIGHUP = 1;
    final public static int SIGINT = 2;
    final public static int SIGQUIT = 3;
    final public static int SIGILL = 4;
    final public static int SIGTRAP = 5;
    final public static int SIGIOT = 6;
    /**
     * SIGIOT and SIGABRT share 6, so they share one AsyncEvent and one handler set.
     */
    final public static int SIGABRT = 6;
    final public static int SIGBUS = 7;
    final public static int SIGFPE = 8;
    final public static int SIGKILL = 9;
    final public static int SIGUSR1 = 10;
    final public static int SIGSEGV = 11;
    final public static int SIGUSR2 = 12;
    final public static int SIGPIPE = 13;
    final public static int SIGALRM = 14;
    final public static int SIGTERM = 15;
    //Linux signal 16 is SIGSTKFLT, doesn't exist in Posix.
    final public static int SIGCLD = 17;
    final public static int SIGCHLD = 17;
    final public static int SIGCONT = 18;
    final public static int SIGSTOP = 19;
    final public static int SIGTSTP = 20;
    final public static int SIGTTIN = 21;
    final public static int SIGTTOU = 22;
    final public static int SIGURG  = 23;
    final public static int SIGXCPU = 24;
    final public static int SIGXFSZ = 25;
    final public static int SIGVTALRM = 26;
    final public static int SIGPROF = 27;
    final public static int SIGWINCH = 28;
    final public static int SIGIO = 29;
    final public static int SIGPOLL = SIGIO;
    final public static int SIGPWR = 30;
    final public static int SIGSYS = 31;
    final public static int SIGEMT = 32;


    /**
     * All of these names share 32 with SIGEMT, so handlers added under any of them go to the same
     * AsyncEvent.
     */
    final public static int SIGWAITING = 32;
    final public static int SIGLWP = 32;
    final public static int SIGFREEZE = 32;
    final public static int SIGTHAW = 32;
    final public static int SIGCANCEL = 32;
    final public static int SIGLOST = 32;



    private final static String sigCodes[];
    private final static int total_signal = 32;
    /**
     * Indexed directly by signal number: length 33 makes index 32 valid, and slot 0 is never used.
     */
    private static AsyncEvent[] aeArr = new AsyncEvent[total_signal + 1];

    /**
     * Default SIGINT action: exit with status 2. setHandler replaces it; addHandler keeps it
     * alongside new handlers. This field is declared before the static block, so it is already set
     * when that block runs.
     */
    private static AsyncEventHandler handleSigInt = new AsyncEventHandler() {
                public void handleAsyncEvent() {
                    System.exit(SIGINT);
                }};

    private static AsyncEventHandler handleSigQuit = new AsyncEventHandler() {
                public void handleAsyncEvent() {
                    System.exit(SIGQUIT);
                }};



    POSIXSignalHandler() {}


    /**
     * Add <code>handler</code> to the set of handlers associated with
     * the specified signal <code>signal</code>.
     *
     * @param signal A value in the range 1 to total_signal, other than 16.
     *
     * @param handler  The handler to be associated with
     *        <code>signal</code>.
     *
     *
     * @throw IllegalArgumentException if <code>signal</code> is not in the
     *              range 1 - total_signal or is 16.
     * @throw IllegalArgumentException if <code>handler</code> is null.
     * @throw UnsupportedOperationException if <code>signal</code> is not
     *         supported on this system.
     *
     *
     */
    public static void addHandler(int signal, AsyncEventHandler handler) {
        // Checks run in this order: range, then support, then handler. An unsupported signal with
        // a null handler therefore reports UnsupportedOperationException.
        sigCheck(signal);

        if (aeArr[signal]==null) {
            // The message is the one captured when the startup probe failed.
            throw new UnsupportedOperationException(sigCodes[signal]);
        }

        if (null == handler) {
            throw new IllegalArgumentException("Null handler argument");
        }

        aeArr[signal].internalBindTo(sigCodes[signal]);
        aeArr[signal].internalAddHandler(handler);

    }

    /**
     * Remove <code>handler</code> from the set of handlers associated
     * with the signal <code>signal</code>.  It doesn't matter if handler
     * is not a handler or if signal isn't bound to an
     * AsyncEvent.
     *
     *
     * @param signal A value in the range 1 - total_signal, other than 16.
     *
     *
     * @param handler The handler to be removed.
     *
     *
     *
     * @throw IllegalArgumentException if <code>signal</code> is not in
     *              the range 1 - total_signal or is 16.
     * @throw UnsupportedOperationException if <code>signal</code> is not
     *         supported on this system.
     *
     */
    public static void removeHandler(int signal, AsyncEventHandler handler) {
        sigCheck(signal);

        if (aeArr[signal]==null) {
            throw new UnsupportedOperationException(sigCodes[signal]);
        }

        if (aeArr[signal].internalRemoveHandler(handler)) {
            aeArr[signal].internalUnbindTo(sigCodes[signal]);
        }

    }

    /**
     * Remove the existing set of handlers associated with signal
     * <code>signal</code> and associate a new handler,
     * <code>handler</code>, with it.  If the parameter
     * <code>handler</code> is <code>null</code> then no new handler is
     * associated with the signal.
     *
     *
     * @param signal A value in the range 1 - total_signal, other than 16.
     *
     *
     * @param handler The new handler to be associated with the value
     *                signal. <code>null</code> will cause the signal
     *                to be ignored.
     *
     *
     * @throw IllegalArgumentException if signal is not in the range 1 -
     *                                 total_signal or is 16.
     * @throw UnsupportedOperationException if <code>signal</code> is not
     *         supported on this system.
     *
     */
    public static void setHandler(int signal, AsyncEventHandler handler) {
        sigCheck(signal);

        if (aeArr[signal]==null) {
            throw new UnsupportedOperationException(sigCodes[signal]);
        }

        // A null handler clears the set and unbinds the signal. A non-null handler binds it only
        // if it is not bound already.
        aeArr[signal].internalSetHandler(handler);

        if (aeArr[signal].isBound(sigCodes[signal])) {
            if (null == handler) {
                aeArr[signal].internalUnbindTo(sigCodes[signal]);
            }
        } else if (null != handler){
            aeArr[signal].internalBindTo(sigCodes[signal]);
        }

    }


    //Aux function to do range check.

    private static void sigCheck(int signal) {
        // Valid numbers are 1 to 32. 16 is rejected separately even though it is in range.
        if ((signal < 1) || (signal > total_signal))  {
            throw new IllegalArgumentException("Unknown signal number");
        }
        if (signal == 16) {
            throw new IllegalArgumentException(
                    "Linux defines signal 16 as SIGSTKFLT, which is not defined for POSIX.");
        }

    }


    static {
        //Find the supported signals by binding and unbinding each one.
        sigCodes = new String[total_signal + 1];

        // Signal 0 is left null
        for (int snumber = 1; snumber <= total_signal; ++snumber) {
            if (snumber == 16) {
                aeArr[snumber] = null;
                sigCodes[snumber] =
                    "Linux defines signal 16 as SIGSTKFLT, which is not defined for POSIX.";
            } else {
                aeArr[snumber] = new AsyncEvent();
                sigCodes[snumber] = Integer.toString(snumber);
                try {
                    aeArr[snumber].internalBindTo(sigCodes[snumber]);
                    aeArr[snumber].internalUnbindTo(sigCodes[snumber]);
                } catch (UnknownHappeningException uhe) {
                    sigCodes[snumber] = uhe.getMessage();
                    aeArr[snumber] = null;
                }
            }
        }

        // Must come after the probe loop, since setHandler reads aeArr. If SIGINT or SIGQUIT is
        // unsupported, this throws and class initialization fails.
        setHandler(SIGINT, handleSigInt);
        setHandler(SIGQUIT, handleSigQuit);
    }

}

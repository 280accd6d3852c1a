package javax.realtime;

/**
 * Logic that an AsynchronouslyInterruptedException runs and may interrupt.
 */
public interface Interruptible {

    /** Runs after run() was interrupted by the given exception. */
    void interruptAction(AsynchronouslyInterruptedException exception);

    /** The logic; the given exception is the one that can interrupt it. */
    void run(AsynchronouslyInterruptedException exception)
        throws AsynchronouslyInterruptedException;
}

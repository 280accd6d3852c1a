package javax.realtime;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * An exception that is thrown asynchronously at a real-time thread while it runs an
 * Interruptible through doInterruptible: firing it interrupts the logic wherever it is, and the
 * logic's interruptAction runs. The generic exception is the one that RealtimeThread.interrupt()
 * posts; the innermost doInterruptible that it reaches handles it.
 */
public class AsynchronouslyInterruptedException extends InterruptedException {
    private static final long serialVersionUID = 1L;

    /**
     * One shared instance for every thread. Whether it is pending on a thread is kept in
     * genericPending, not in pending.
     */
    private static final AsynchronouslyInterruptedException generic =
        new AsynchronouslyInterruptedException();

    /**
     * Held by every delivery and by each entry to and exit from doInterruptible, so that an
     * exception is only thrown at a thread while it is inside doInterruptible. It guards the
     * collections below.
     */
    private static final Object deliveryLock = new Object();

    /** The threads at which the generic exception was fired and not yet handled. */
    private static final Set genericPending =
        Collections.newSetFromMap(new WeakHashMap());

    /**
     * The threads that the VM was asked to throw an exception at and that have not settled
     * since: one at a time, so that a second cannot come out while the first is being handled.
     */
    private static final Set inFlight =
        Collections.newSetFromMap(new WeakHashMap());

    /** For each thread, an exception fired at it while another was in flight. */
    private static final Map deferred =
        new WeakHashMap();

    /** The thread running doInterruptible of this exception, or null. */
    private RealtimeThread runner;
    /** Fired at runner and neither handled nor cleared yet; it is thrown at most once. */
    private boolean pending;
    /** The VM set runner's interrupt status when it threw this exception, and it was clear before. */
    private boolean clearInterrupt;

    public AsynchronouslyInterruptedException() {
        super();
    }

    /** The exception that RealtimeThread.interrupt() posts. */
    public static AsynchronouslyInterruptedException getGeneric() {
        return generic;
    }

    /**
     * Runs logic in the current real-time thread so that firing this exception interrupts it;
     * after an interruption, logic's interruptAction runs.
     * @return false if a doInterruptible of this exception is already in progress, else true.
     * @exception IllegalThreadStateException if the current thread is not a real-time thread.
     */
    public boolean doInterruptible(Interruptible logic) {
        Thread current = Thread.currentThread();
        if (!(current instanceof RealtimeThread)) {
            throw new IllegalThreadStateException("Not a real-time thread");
        }
        RealtimeThread thread = (RealtimeThread) current;
        // An exception fired at this thread comes out at the next point where the thread checks
        // with the VM. Up to the exit, every such point is inside this try, the way from the catch
        // into the lock has none, and within the lock settle() is the first.
        boolean registered = false;
        boolean exited = false;
        AsynchronouslyInterruptedException interruptedBy = null;
        Throwable thrown = null;
        try {
            synchronized (deliveryLock) {
                settle();
                // Only now: an exception that came out above leaves the lock still in flight, so
                // no other can be thrown while it unwinds.
                inFlight.remove(thread);
                // A second doInterruptible of this same exception returns false and changes no
                // state.
                if (runner != null) {
                    return false;
                }
                runner = thread;
                // Clears what an earlier run of this exception left behind.
                pending = false;
                clearInterrupt = false;
                // The depth counts nesting. The generic exception is posted only while the depth
                // is above zero.
                thread.doInterruptibleDepth++;
                registered = true;
            }
            // Runs outside the lock, so fire and postAIE from other threads can take deliveryLock
            // while the logic runs.
            callRun(logic);
            synchronized (deliveryLock) {
                Throwable end = null;
                try {
                    // An exception fired during the logic's last steps comes out here and is
                    // caught, so the exit still completes.
                    settle();
                } catch (AsynchronouslyInterruptedException e) {
                    end = e;
                }
                inFlight.remove(thread);
                end = leave(thread, end);
                // This exception or the generic one means the logic was interrupted. Any other
                // exception belongs to an enclosing doInterruptible and is thrown on.
                if (end == this || end == generic) {
                    interruptedBy = (AsynchronouslyInterruptedException) end;
                } else {
                    thrown = end;
                }
                exited = true;
            }
        } catch (Throwable t) {
            synchronized (deliveryLock) {
                thrown = t;
                try {
                    settle();
                } catch (AsynchronouslyInterruptedException e) {
                    // One for an enclosing doInterruptible that came out already goes on first.
                    if (!isEnclosing(t)) {
                        thrown = e;
                    }
                }
                inFlight.remove(thread);
                // When not registered, the exception came out at the entry settle. It belongs to
                // an enclosing doInterruptible and is thrown on unchanged.
                if (registered && !exited) {
                    thrown = leave(thread, thrown);
                    if (thrown == this || thrown == generic) {
                        interruptedBy = (AsynchronouslyInterruptedException) thrown;
                        // Handled here by interruptAction, so it is not thrown on.
                        thrown = null;
                    }
                    exited = true;
                }
            }
        }
        if (interruptedBy != null) {
            // Runs after the exit and outside the lock, so the same exception can already start a
            // new doInterruptible.
            logic.interruptAction(interruptedBy);
        } else if (thrown != null) {
            // An exception of the logic, or one that an enclosing doInterruptible handles.
            AsynchronouslyInterruptedException.<RuntimeException>throwUnchecked(thrown);
        }
        // Also true after an interruption.
        return true;
    }

    /**
     * Ends thread's doInterruptible of this exception; called with deliveryLock held, after
     * settle(). thrown is what ended the logic, or null; the result is what ends the
     * doInterruptible: this or the generic exception when it was interrupted, else what is to be
     * thrown on, or null.
     */
    private Throwable leave(RealtimeThread thread, Throwable thrown) {
        thread.doInterruptibleDepth--;
        // The innermost doInterruptible handles the generic exception.
        boolean genericWasPending = genericPending.remove(thread);
        AsynchronouslyInterruptedException held =
            (AsynchronouslyInterruptedException) deferred.remove(thread);
        if (thrown == null) {
            // The logic caught the exception and returned; it is handled all the same.
            thrown = pending ? this : genericWasPending ? generic : null;
        }
        // An exception held for an enclosing doInterruptible replaces the result, unless the
        // result is already one for an enclosing doInterruptible.
        if (held != null && held != this && held != generic && !isEnclosing(thrown)) {
            // One held back for an enclosing doInterruptible goes on to it now.
            thrown = held;
        }
        // Clears only an interrupt status that the VM set. A status that was set before is kept.
        if (thrown == this && clearInterrupt) {
            Thread.interrupted();
        }
        // From here on, fire returns false.
        runner = null;
        return thrown;
    }

    /** Whether t is an exception for a doInterruptible that encloses this one. */
    private boolean isEnclosing(Throwable t) {
        return t instanceof AsynchronouslyInterruptedException && t != this && t != generic;
    }

    /**
     * Called with deliveryLock held, before the current thread changes the state of its
     * doInterruptible. It calls Thread.yield(), a point where the thread checks with the VM, so
     * that an exception fired at the thread before comes out here. The thread has at most one
     * exception in flight, and none can be fired while the lock is held, so the changes that
     * follow are not cut short.
     */
    private static void settle() throws AsynchronouslyInterruptedException {
        Thread.yield();
    }

    /** Throws a checked exception where it cannot be declared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        // The cast is erased, so it never fails. Call sites choose RuntimeException as T.
        throw (T) t;
    }

    /** Runs the logic; Timed arms its timer around it. */
    void callRun(Interruptible logic) throws AsynchronouslyInterruptedException {
        logic.run(this);
    }

    /**
     * Throws this exception at the thread running its doInterruptible.
     * @return true if that thread is inside the logic (the exception is pending there), false if
     *         no doInterruptible of this exception is running.
     */
    public boolean fire() {
        synchronized (deliveryLock) {
            // A fire with no doInterruptible running is not remembered.
            if (runner == null) {
                return false;
            }
            // Returns true even when postAIE does nothing because this exception is already
            // pending.
            postAIE(runner);
            return true;
        }
    }

    /**
     * Makes this exception no longer pending on the current thread.
     * @return whether it was pending.
     */
    public boolean clear() {
        Thread current = Thread.currentThread();
        synchronized (deliveryLock) {
            try {
                settle();
            } catch (AsynchronouslyInterruptedException e) {
                // An exception that comes out here is passed to the caller, unchecked.
                AsynchronouslyInterruptedException.<RuntimeException>throwUnchecked(e);
            }
            // What was thrown at this thread has come out, so the next can be thrown.
            inFlight.remove(current);
            if (this == generic) {
                return genericPending.remove(current);
            }
            if (runner == current && pending) {
                pending = false;
                return true;
            }
            return false;
        }
    }

    /**
     * Throws this exception at thread if the thread is inside a doInterruptible that it
     * interrupts (for the generic exception, any doInterruptible) and it is not pending there yet.
     */
    void postAIE(RealtimeThread thread) {
        synchronized (deliveryLock) {
            if (this == generic) {
                // Outside any doInterruptible nothing is posted. add fails when the exception is
                // already pending, so the generic exception is thrown at most once per thread
                // until it is handled.
                if (thread.doInterruptibleDepth > 0 && genericPending.add(thread)) {
                    deliver(thread);
                }
            } else if (runner == thread && !pending) {
                pending = true;
                // The VM sets the interrupt status when it throws; it was clear before.
                clearInterrupt = !thread.isInterrupted() && !inFlight.contains(thread);
                deliver(thread);
            }
        }
    }

    /**
     * Has the VM throw this exception at thread, unless another is in flight there; then it is
     * held back for the thread's next exit from a doInterruptible.
     */
    private void deliver(RealtimeThread thread) {
        // add fails while another exception is in flight on the thread.
        if (inFlight.add(thread)) {
            throwAsync0(thread, this);
        } else if (this != generic) {
            deferred.put(thread, this);
        }
    }

    /** The VM throws the exception in the thread asynchronously. */
    private static native void throwAsync0(Thread thread, Throwable exception);
}

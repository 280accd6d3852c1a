package javax.realtime;

import java.lang.ref.WeakReference;

/**
 * The logic of an event's dispatcher thread. The thread waits for actions (a fire, a timer tick,
 * a scope daemon change, a deferred removal, the end) and carries them out one at a time. The
 * VM knows the logic by its ID, so that it can fire the dispatcher from a thread of its own.
 * The event is held weakly, so that a heap event whose dispatcher waits can still be finalized,
 * and shut down.
 */
final class EventDispatcherLogic implements Runnable {

    /** Set by the dispatcher thread when it begins, cleared when it ends. */
    volatile boolean running = false;

    private final WeakReference event;

    private final long id;

    private RealtimeThread rtt;

    /** The argument of the next fire. */
    private Object data = RichAsyncEventHandler.NO_DATA;
    private int len = 0;
    private boolean copy = false;

    /** Pending fires of fire(), whose callers wait for their result. */
    private int fires = 0;
    /** Pending fires from the VM, which nobody waits for. */
    private int vmFires = 0;
    private int ticks = 0;
    private boolean terminate = false;

    /** A scope daemon change waiting for the dispatcher thread, and its value. */
    private boolean scopeDaemonPending = false;
    private boolean scopeDaemonValue;

    private boolean deferredAction = false;

    /** Keeps the event reachable while fires or ticks from the VM wait. */
    private AsyncEvent held;

    EventDispatcherLogic(AsyncEvent ae) {
        event = new WeakReference(ae);
        // Registered in the constructor, so the logic has its VM handle before any thread runs it;
        // run frees it when it ends.
        id = newDispatcher0(this);
    }

    /**
     * The VM handle of this dispatcher, with which the VM fires it.
     */
    final long getID() {
        return id;
    }

    /**
     * The thread that runs this logic, set before it starts.
     */
    final void setRtt(RealtimeThread rtt) {
        this.rtt = rtt;
    }

    /**
     * Sets the data handed to the handlers by the next fire.
     */
    final synchronized void setArgument(Object data, int len, boolean copy) {
        this.data = data;
        this.len = len;
        this.copy = copy;
    }

    /**
     * Asks the dispatcher thread to carry out an action: AsyncEvent.ACTION_FIRE runs the
     * handlers and returns the result to the event, ACTION_TICK ticks the event's timer and
     * ACTION_TERMINATE ends the thread once the actions before it are done.
     */
    final void fireEventDispatcher(int action) {
        fireEventDispatcher(action, false);
    }

    /**
     * As fireEventDispatcher(int), for an action that comes from the VM: a fire from the VM
     * returns no result to the event, because no fire() waits for it.
     */
    final synchronized void fireEventDispatcher(int action, boolean fromVM) {
        if (fromVM) {
            AsyncEvent ae = (AsyncEvent) event.get();
            if (ae == null) {
                return;
            }
            // A VM fire holds the event strongly until its pending VM fires and ticks are taken;
            // otherwise the event could be collected in between.
            held = ae;
        }
        switch (action) {
        case AsyncEvent.ACTION_FIRE:
            if (fromVM) {
                vmFires++;
            } else {
                fires++;
            }
            break;
        case AsyncEvent.ACTION_TICK:
            ticks++;
            break;
        case AsyncEvent.ACTION_TERMINATE:
            terminate = true;
            break;
        // An unknown action code is ignored and wakes nobody.
        default:
            return;
        }
        notifyAll();
    }

    /**
     * Drops the ticks that have not been carried out yet: the timer was stopped.
     */
    final synchronized void flushTicks() {
        ticks = 0;
    }

    /**
     * Sets the scope daemon state of the dispatcher thread. Only the thread itself may turn it
     * on, so the change is carried out by the dispatcher thread, and this waits for it.
     */
    final void setScopeDaemon(boolean on) {
        // On the dispatcher thread the change is made at once: waiting for itself would never end.
        if (Thread.currentThread() == rtt) {
            rtt.setScopeDaemon(on);
            return;
        }
        boolean interrupted;
        synchronized (this) {
            // A change asked for before this one is carried out first.
            interrupted = waitForScopeDaemonChange();
            scopeDaemonPending = true;
            scopeDaemonValue = on;
            notifyAll();
            // Waits until the dispatcher thread has made this change, unless it is not running.
            interrupted |= waitForScopeDaemonChange();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits, holding the lock, until no scope daemon change is pending; true if interrupted.
     */
    private boolean waitForScopeDaemonChange() {
        boolean interrupted = false;
        // Stops when the dispatcher thread is not running, since nobody would clear the flag; the
        // change then stays pending until it runs.
        while (scopeDaemonPending && running) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        return interrupted;
    }

    /**
     * Asks the dispatcher thread to carry out the event's deferred handler removal.
     */
    final synchronized void setExecuteDeferredAction(boolean on) {
        deferredAction = on;
        notifyAll();
    }

    public void run() {
        synchronized (this) {
            running = true;
            // Wakes threads that wait on this monitor for the dispatcher to start.
            notifyAll();
        }
        try {
            while (dispatch()) {
            }
        } finally {
            synchronized (this) {
                running = false;
                // Dropping held lets the event be collected once the dispatcher has ended.
                held = null;
                notifyAll();
            }
            // In finally, so the VM handle is freed even when a dispatch throws.
            freeDispatcher0(id);
        }
    }

    /** Actions of the dispatcher's own, beside the AsyncEvent.ACTION_ codes. */
    private static final int SCOPE_DAEMON = -1;
    private static final int DEFERRED = -2;

    /**
     * Waits for the next action and carries it out; false after the end was asked for. A scope
     * daemon change comes first, the end after every fire and tick that came before it.
     */
    private boolean dispatch() {
        int action;
        boolean fromVM = false;
        Object fireData;
        int fireLen;
        boolean fireCopy;
        synchronized (this) {
            // Interrupts are ignored: the dispatcher ends only through ACTION_TERMINATE.
            while (!scopeDaemonPending && !deferredAction && fires == 0 && vmFires == 0
                   && ticks == 0 && !terminate) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            // The flag is cleared only after the change is made, so setScopeDaemon callers keep
            // waiting until it is done.
            if (scopeDaemonPending) {
                action = SCOPE_DAEMON;
            } else if (deferredAction) {
                deferredAction = false;
                action = DEFERRED;
            } else if (fires > 0) {
                fires--;
                action = AsyncEvent.ACTION_FIRE;
            } else if (vmFires > 0) {
                vmFires--;
                action = AsyncEvent.ACTION_FIRE;
                fromVM = true;
            } else if (ticks > 0) {
                ticks--;
                action = AsyncEvent.ACTION_TICK;
            } else {
                // Reached only when terminate is set and nothing else is pending, so the end comes
                // after every earlier fire and tick.
                return false;
            }
            // The argument is read under the lock. A VM fire carries no data, since setArgument
            // serves fire() callers.
            fireData = fromVM ? RichAsyncEventHandler.NO_DATA : data;
            fireLen = fromVM ? 0 : len;
            fireCopy = !fromVM && copy;
        }
        if (action == SCOPE_DAEMON) {
            try {
                rtt.setScopeDaemon(scopeDaemonValue);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                scopeDaemonPending = false;
                notifyAll();
            }
            return true;
        }
        AsyncEvent ae = (AsyncEvent) event.get();
        synchronized (this) {
            // held is dropped only when no VM fire or tick remains pending, which keeps the event
            // reachable for those still queued.
            if (vmFires == 0 && ticks == 0) {
                held = null;
            }
        }
        // The event was collected; this action is dropped, and the loop goes on until terminate.
        if (ae == null) {
            return true;
        }
        if (action == AsyncEvent.ACTION_FIRE) {
            Throwable result;
            try {
                result = ae.internalFire(fireData, fireLen, fireCopy);
            } catch (Throwable t) {
                result = t;
            }
            // Only a fire() caller waits in returnException; the failure of a VM fire is printed
            // instead.
            if (!fromVM) {
                ae.returnException(result);
            } else if (result != null) {
                result.printStackTrace();
            }
            return true;
        }
        // A tick or a deferred removal: what goes wrong is reported, and the dispatcher goes on.
        try {
            if (action == AsyncEvent.ACTION_TICK) {
                Timer t = (Timer) ae;
                // Read before tick(), so the heap dispatcher is fired only for a tick taken while
                // the timer was enabled.
                boolean enabled = t.isEnabled();
                t.tick();
                // On the no-heap dispatcher the tick released the no-heap handlers only: the heap
                // dispatcher releases the others, as for a fire().
                EventDispatcherLogic heap = ae.secondDispatcherLogic();
                // heap != this keeps a dispatcher from firing itself when it is the only one.
                if (enabled && heap != null && heap != this) {
                    heap.fireEventDispatcher(AsyncEvent.ACTION_FIRE, true);
                }
            } else {
                ae.deferredActions();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }

    /** Registers the logic with the VM and returns its handle. */
    private static native long newDispatcher0(EventDispatcherLogic logic);

    /** Forgets the handle: the dispatcher has ended. */
    private static native void freeDispatcher0(long id);
}

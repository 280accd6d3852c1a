package javax.realtime;

/**
 * The thread side of an AsyncEventHandler. Its handler thread is a RealtimeThread that serves
 * this handler: it runs the handler once per release, is fireable while releases are pending or
 * running, and ends when the handler is in no event's handler set and nothing is pending. A
 * handler added again after that gets a new thread with the same scheduling parameters and
 * initial memory area.
 */
final class AEHImpl implements Runnable {

    private final AsyncEventHandler peer;

    /**
     * The thread that runs the handler, made with the handler and started when the handler is
     * first added to an event.
     */
    RealtimeThread handlerThread;

    /** Releases not yet taken by the handler. */
    private int fireCount = 0;

    /** How many handler sets hold the handler. */
    private int attachCount = 0;

    /** True from the start of handlerThread until it decides to end. */
    private boolean serving = false;

    AEHImpl(AsyncEventHandler peer) {
        this.peer = peer;
        handlerThread = newThread(null, null);
    }

    private RealtimeThread newThread(SchedulingParameters sp, MemoryArea area) {
        RealtimeThread t = new RealtimeThread(sp, null, null, area, null, this, false, this);
        t.setName("AsyncEventHandler-" + t.getId());
        // A daemon thread, so idle handler threads do not keep the VM from exiting.
        t.setDaemon(true);
        return t;
    }

    final AsyncEventHandler getPeer() {
        return peer;
    }

    /**
     * Starts a handler thread unless one is serving. A thread that has ended is replaced.
     */
    private void serve() {
        if (!serving) {
            // A Java thread can be started only once. A thread past NEW is replaced, keeping its
            // scheduling parameters and memory area.
            if (handlerThread.getState() != Thread.State.NEW) {
                handlerThread = newThread(handlerThread.getSchedulingParameters(),
                                          handlerThread.getMemoryArea());
            }
            // Set under the lock before start, so a second attach or release made before the
            // thread runs does not start another thread.
            serving = true;
            handlerThread.start();
        }
    }

    /**
     * The handler has joined a handler set.
     */
    synchronized void attach() {
        attachCount++;
        serve();
    }

    /**
     * The handler has left a handler set. When it was the last one and wait is true, waits until
     * the pending releases have run, unless the caller is the handler's own thread.
     */
    void detach(boolean wait) {
        RealtimeThread t;
        synchronized (this) {
            attachCount--;
            // Wakes run(), so that the handler thread sees the new attach count and can end.
            notifyAll();
            if (attachCount > 0) {
                return;
            }
            // Read under the lock, but the wait happens outside it, so the handler thread can take
            // the lock to finish.
            t = handlerThread;
        }
        // On its own thread the handler is fireable while it runs, so it would wait on itself.
        if (wait && Thread.currentThread() != t) {
            try {
                t.waitTilNotFireable();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Counts one release and makes the handler thread fireable.
     */
    synchronized void release() {
        serve();
        fireCount++;
        // Only the change from zero to one pending release makes the thread fireable. Later
        // releases just add to the count.
        if (fireCount == 1) {
            handlerThread.setFireable(true, true);
        }
        notifyAll();
    }

    /**
     * Takes one pending release for AsyncEventHandler.run(); false when none is left.
     */
    synchronized boolean takeRelease() {
        if (fireCount > 0) {
            fireCount--;
            return true;
        }
        return false;
    }

    /**
     * The body of the handler thread: runs the handler while releases are pending, then waits
     * for the next one, and returns once the handler is in no handler set.
     */
    public void run() {
        RealtimeThread me = RealtimeThread.currentRealtimeThread();
        while (true) {
            synchronized (this) {
                while (fireCount == 0) {
                    // Not fireable while waiting: waitTilNotFireable returns, and the handler
                    // is not running.
                    me.setFireable(false, true);
                    // The thread ends only when nothing is pending and no handler set holds the
                    // handler. serving is cleared under the same lock, so the next attach starts a
                    // new thread.
                    if (attachCount == 0) {
                        serving = false;
                        return;
                    }
                    try {
                        // An interrupt is ignored, and the loop checks the count again.
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            try {
                // Called outside the lock, so release and attach do not block while the handler
                // runs. peer.run takes releases until the count is zero.
                peer.run();
            } catch (Throwable t) {
                // An exception of one release is reported, and the handler stays in service.
                System.err.println("Exception in AsyncEventHandler " + peer + ":");
                t.printStackTrace();
            }
        }
    }

    /**
     * The handler thread is ending: the next release or attach starts a new one.
     */
    synchronized void threadEnded() {
        if (Thread.currentThread() == handlerThread) {
            serving = false;
        }
    }
}

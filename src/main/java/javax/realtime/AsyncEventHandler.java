package javax.realtime;

/**
 * The logic that an AsyncEvent releases. Each release of the handler, by each event it is added
 * to, runs handleAsyncEvent() once on the handler's own real-time thread; releases that come
 * while it runs are counted and run in turn.
 */
public class AsyncEventHandler implements Runnable {

    /**
     * The thread that runs this handler and the count of its pending releases.
     */
    final AEHImpl aehImpl;

    /**
     * Creates a handler whose thread inherits the scheduling parameters of the creating thread
     * when that is a real-time thread, and the defaults otherwise.
     */
    public AsyncEventHandler() {
        // The handler thread is made here, in the creating thread, and that is where its
        // parameters are inherited from.
        aehImpl = new AEHImpl(this);
    }

    /**
     * The work of one release. Subclasses override it; this one does nothing.
     */
    public void handleAsyncEvent() {
    }

    /**
     * Runs handleAsyncEvent() once for each pending release, until none is left. The handler's
     * thread calls it when the handler is released.
     */
    public final void run() {
        // Releases that arrive while handleAsyncEvent runs are taken by this same loop. The method
        // is final, so no subclass can skip the count.
        while (aehImpl.takeRelease()) {
            handleAsyncEvent();
        }
    }

    /**
     * A no-heap handler runs on a NoHeapRealtimeThread and can be released by the no-heap
     * dispatcher of an event.
     */
    public boolean isNoHeap() {
        // Decided by the class of the current handler thread.
        return aehImpl.handlerThread instanceof NoHeapRealtimeThread;
    }

    /**
     * Called on the handler's thread as it ends, so that the next release starts a new one.
     */
    void shutdownFromFinishRtt() {
        // Clears serving only when the caller is the current handler thread.
        aehImpl.threadEnded();
    }
}

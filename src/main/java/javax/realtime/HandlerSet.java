package javax.realtime;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The handlers of one AsyncEvent. Adding a handler to the set attaches it to its thread, removing
 * it detaches it. A fire reads the set without locking it, so handlers may change the handlers of
 * their own event.
 */
final class HandlerSet {

    /**
     * A shared empty array; also the typed template for toArray.
     */
    private static final AsyncEventHandler[] NONE = new AsyncEventHandler[0];

    /** Replaced, never changed in place, so that a fire sees one consistent set. */
    private volatile AsyncEventHandler[] handlers = NONE;

    /** Handlers whose removal is left to the heap dispatcher, and whether it has been done. */
    private AsyncEventHandler[] deferred = NONE;
    private boolean deferredDone = true;

    /**
     * Adds a handler that is not already in the set.
     */
    synchronized void addHandler(AsyncEventHandler h) {
        if (indexOf(h) >= 0) {
            return;
        }
        // The new array is filled before the volatile write, so a fire never sees a missing slot.
        AsyncEventHandler[] a = Arrays.copyOf(handlers, handlers.length + 1);
        a[handlers.length] = h;
        // Attached before the array is published, so a fire never releases a handler that is not
        // attached.
        h.aehImpl.attach();
        handlers = a;
    }

    /**
     * Removes a handler; false when it was not in the set.
     */
    synchronized boolean removeHandler(AsyncEventHandler h) {
        int i = indexOf(h);
        if (i < 0) {
            return false;
        }
        // Copies around index i: removing index 1 from [A, B, C] keeps A, then C.
        AsyncEventHandler[] a = new AsyncEventHandler[handlers.length - 1];
        System.arraycopy(handlers, 0, a, 0, i);
        System.arraycopy(handlers, i + 1, a, i, a.length - i);
        handlers = a;
        // Detached after the set without h is published; a fire that read the old array before may
        // still release it.
        h.aehImpl.detach(false);
        return true;
    }

    /**
     * Makes h the only handler.
     */
    synchronized void setHandler(AsyncEventHandler h) {
        // Both calls take this lock again, which Java monitors allow.
        removeContents(false);
        addHandler(h);
    }

    /**
     * Reads the volatile array once and compares by identity, not by equals.
     */
    private int indexOf(AsyncEventHandler h) {
        AsyncEventHandler[] a = handlers;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == h) {
                return i;
            }
        }
        return -1;
    }

    boolean handledBy(AsyncEventHandler h) {
        return indexOf(h) >= 0;
    }

    boolean isEmpty() {
        return handlers.length == 0;
    }

    int size() {
        return handlers.length;
    }

    /**
     * A handler that runs on a heap thread or lives in heap memory needs the heap dispatcher.
     */
    private static boolean needsHeap(AsyncEventHandler h) {
        return !h.isNoHeap() || MemoryArea.getMemoryArea(h) == HeapMemory.instance();
    }

    /**
     * Empties the set. With wait, returns once the removed handlers have run their pending
     * releases. A no-heap thread may not touch heap handlers: those are kept on the deferred list
     * for the heap dispatcher, and the result is true.
     *
     * @return true if a deferred removal is left to do
     */
    synchronized boolean removeContents(boolean wait) {
        AsyncEventHandler[] a = handlers;
        // Emptied first, so fires that start now see no handler while the old ones are detached.
        handlers = NONE;
        boolean noHeap = Thread.currentThread() instanceof NoHeapRealtimeThread;
        ArrayList later = new ArrayList();
        for (int i = 0; i < a.length; i++) {
            if (noHeap && needsHeap(a[i])) {
                later.add(a[i]);
            } else {
                // With wait set, this returns only after the handler has run its pending releases.
                a[i].aehImpl.detach(wait);
            }
        }
        if (later.isEmpty()) {
            return false;
        }
        deferred = (AsyncEventHandler[]) later.toArray(NONE);
        // clearDeferredList sets this back and wakes waitForDeferredDone.
        deferredDone = false;
        return true;
    }

    /**
     * Run by the heap dispatcher: detaches the handlers that removeContents left to it.
     */
    synchronized void clearDeferredList() {
        for (int i = 0; i < deferred.length; i++) {
            deferred[i].aehImpl.detach(false);
        }
        deferred = NONE;
        deferredDone = true;
        notifyAll();
    }

    /**
     * Waits until the heap dispatcher has done the deferred removal.
     */
    synchronized void waitForDeferredDone() {
        boolean interrupted = false;
        // Interrupts do not end the wait; the interrupt status is restored afterwards.
        while (!deferredDone) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Releases each handler once. When the event also has a no-heap dispatcher (forceAlt), each
     * dispatcher releases its own kind only, the no-heap one the no-heap handlers and the heap
     * one the others, so that a fire through both releases every handler once.
     *
     * @return the first exception thrown by a release, or null
     */
    Throwable fireHandlers(boolean forceAlt, Object data, int len, boolean copy) {
        AsyncEventHandler[] a = handlers;
        boolean noHeap = Thread.currentThread() instanceof NoHeapRealtimeThread;
        Throwable first = null;
        for (int i = 0; i < a.length; i++) {
            // Equal values mean the handler is the other dispatcher's: a heap handler on a no-heap
            // thread, or a no-heap handler on a heap thread.
            if (forceAlt && needsHeap(a[i]) == noHeap) {
                continue;
            }
            // One failing release does not stop the others; only the first exception is kept.
            try {
                a[i].aehImpl.release();
            } catch (Throwable t) {
                if (first == null) {
                    first = t;
                }
            }
        }
        return first;
    }

    /** How many rich handlers are in the set. */
    int getRaehCount() {
        int n = 0;
        AsyncEventHandler[] a = handlers;
        for (int i = 0; i < a.length; i++) {
            if (a[i] instanceof RichAsyncEventHandler) {
                n++;
            }
        }
        return n;
    }

    /** How many rich handlers live in heap memory. */
    int getHeapRaehCount() {
        int n = 0;
        AsyncEventHandler[] a = handlers;
        for (int i = 0; i < a.length; i++) {
            if (a[i] instanceof RichAsyncEventHandler
                && MemoryArea.getMemoryArea(a[i]) instanceof HeapMemory) {
                n++;
            }
        }
        return n;
    }

    /** How many rich handlers run on heap threads. */
    int getHeapModeRaehCount() {
        int n = 0;
        AsyncEventHandler[] a = handlers;
        for (int i = 0; i < a.length; i++) {
            if (a[i] instanceof RichAsyncEventHandler && !a[i].isNoHeap()) {
                n++;
            }
        }
        return n;
    }

    /**
     * The deepest scope nesting among the initial memory areas of the rich handlers' threads,
     * counted through the areas that hold each scoped area.
     */
    int getMaxRaehScopeDepth() {
        int max = 0;
        AsyncEventHandler[] a = handlers;
        for (int i = 0; i < a.length; i++) {
            if (a[i] instanceof RichAsyncEventHandler) {
                MemoryArea m = a[i].aehImpl.handlerThread.getMemoryArea();
                int d = 0;
                // Counts the scopes up to the first area that is not scoped: a scope held in a
                // scope held in immortal memory gives 2.
                while (m instanceof ScopedMemory) {
                    d++;
                    m = MemoryArea.getMemoryArea(m);
                }
                max = Math.max(max, d);
            }
        }
        return max;
    }
}

package javax.realtime;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the real-time JVM: the handles of event dispatchers, fires that come from the VM,
 * and the native timers. The natives of events.c forward here. A real VM wakes a dispatcher
 * thread from its kernel-level timer and signal handlers; the stand-in keeps the dispatchers in a
 * table of weak references and runs every timer on one thread of its own, on the real-time clock.
 */
final class VMEvents {

    private static final Map<Long, WeakReference<EventDispatcherLogic>> dispatchers =
        new ConcurrentHashMap<Long, WeakReference<EventDispatcherLogic>>();

    private static final AtomicLong nextDispatcher = new AtomicLong(1);

    /** A native timer: the dispatcher it ticks, and while it is armed its expiry and period. */
    private static final class NativeTimer {
        final long dispatcherId;
        /** The armed timer, held so that it stays reachable until it has ticked; else null. */
        Timer armed;
        long deadline;
        long period;

        NativeTimer(long dispatcherId) {
            this.dispatcherId = dispatcherId;
        }
    }

    private static final ReentrantLock lock = new ReentrantLock();
    private static final Condition changed = lock.newCondition();
    private static final Map<Integer, NativeTimer> timers = new HashMap<Integer, NativeTimer>();
    private static final PriorityQueue<NativeTimer> queue = new PriorityQueue<NativeTimer>(
        (a, b) -> Long.signum(a.deadline - b.deadline));
    private static int nextTimer = 1;

    static {
        Thread t = new Thread(VMEvents::runTimers, "Real-time VM timers");
        t.setDaemon(true);
        t.start();
    }

    private VMEvents() {
    }

    /** EventDispatcherLogic.newDispatcher0: a new handle for a dispatcher. */
    static long newDispatcher(EventDispatcherLogic logic) {
        long id = nextDispatcher.getAndIncrement();
        dispatchers.put(id, new WeakReference<EventDispatcherLogic>(logic));
        return id;
    }

    /** EventDispatcherLogic.freeDispatcher0: the dispatcher has ended. */
    static void freeDispatcher(long id) {
        dispatchers.remove(id);
    }

    private static EventDispatcherLogic dispatcher(long id) {
        WeakReference<EventDispatcherLogic> r = dispatchers.get(id);
        return r == null ? null : r.get();
    }

    /**
     * Fires a dispatcher from the VM with an AsyncEvent.ACTION_ code. A fire runs the handlers of
     * the dispatcher's event, and no fire() waits for it. A handle that has ended is ignored.
     */
    static void fireFromVM(long dispatcherId, int action) {
        EventDispatcherLogic logic = dispatcher(dispatcherId);
        if (logic != null) {
            logic.fireEventDispatcher(action, true);
        }
    }

    /** Timer.fireTimersDispatcher: ticks the timer of a dispatcher. */
    static void fireTimersDispatcher(long dispatcherId) {
        fireFromVM(dispatcherId, AsyncEvent.ACTION_TICK);
    }

    /** Timer.newTimer0: a disarmed timer that ticks the given dispatcher; its handle. */
    static int newTimer(long dispatcherId) {
        lock.lock();
        try {
            int handle = nextTimer++;
            timers.put(handle, new NativeTimer(dispatcherId));
            return handle;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Timer.setTimer0: arms the timer to expire at an absolute time of the real-time clock
     * (absolute) or after a delay, and then once every period when the period is not zero. A
     * zero delay and period disarm it. Returns 0 for an unknown handle.
     */
    static int setTimer(Timer timer, int handle, boolean absolute, long millis, int nanos,
                        long periodMillis, int periodNanos) {
        long delay = nanos(millis, nanos);
        long period = nanos(periodMillis, periodNanos);
        if (absolute) {
            AbsoluteTime now = Clock.getRealtimeClock().getTime(new AbsoluteTime());
            delay = delay - nanos(now.getMilliseconds(), now.getNanoseconds());
        }
        lock.lock();
        try {
            NativeTimer t = disarm(handle, false);
            if (t == null) {
                return 0;
            }
            if (!absolute && delay == 0 && period == 0) {
                return 1;
            }
            // A periodic timer whose first expiry is past expires at once and keeps the phase
            // of that expiry, as a kernel timer does: its last expiry not after now is due.
            delay = delay < 0 && period > 0 ? -(-delay % period) : Math.max(delay, 0);
            t.deadline = System.nanoTime() + Math.min(delay, Long.MAX_VALUE / 4);
            t.period = period;
            t.armed = timer;
            queue.add(t);
            changed.signalAll();
            return 1;
        } finally {
            lock.unlock();
        }
    }

    /** Timer.flushTimer: disarms the timer and drops the ticks it has not yet delivered. */
    static int flushTimer(int handle) {
        NativeTimer t = disarm(handle, false);
        if (t == null) {
            return 0;
        }
        EventDispatcherLogic logic = dispatcher(t.dispatcherId);
        if (logic != null) {
            logic.flushTicks();
        }
        return 1;
    }

    /** Timer.freeTimer: disarms and forgets the timer. */
    static int freeTimer(int handle) {
        return disarm(handle, true) == null ? 0 : 1;
    }

    /** Disarms the timer of handle, and forgets it when free; null for an unknown handle. */
    private static NativeTimer disarm(int handle, boolean free) {
        lock.lock();
        try {
            NativeTimer t = free ? timers.remove(handle) : timers.get(handle);
            if (t != null) {
                queue.remove(t);
                t.armed = null;
            }
            return t;
        } finally {
            lock.unlock();
        }
    }

    /** A time in nanoseconds, held at the ends of the long range. */
    private static long nanos(long millis, int nanos) {
        if (millis > Long.MAX_VALUE / 2000000) {
            return Long.MAX_VALUE / 2;
        }
        if (millis < -Long.MAX_VALUE / 2000000) {
            return -Long.MAX_VALUE / 2;
        }
        return millis * 1000000 + nanos;
    }

    /**
     * The timer thread: waits for the earliest expiry and ticks its dispatcher. A periodic timer
     * is armed again for one period after the expiry it was due at, so it keeps its phase.
     */
    private static void runTimers() {
        while (true) {
            NativeTimer due = null;
            Timer keep = null;
            lock.lock();
            try {
                NativeTimer t = queue.peek();
                if (t == null) {
                    changed.await();
                } else {
                    long wait = t.deadline - System.nanoTime();
                    if (wait > 0) {
                        changed.awaitNanos(wait);
                    } else {
                        queue.poll();
                        due = t;
                        keep = t.armed;
                        if (t.period > 0) {
                            t.deadline += t.period;
                            queue.add(t);
                        } else {
                            t.armed = null;
                        }
                    }
                }
            } catch (InterruptedException e) {
            } finally {
                lock.unlock();
            }
            if (due != null) {
                fireFromVM(due.dispatcherId, AsyncEvent.ACTION_TICK);
                Reference.reachabilityFence(keep);
            }
        }
    }
}

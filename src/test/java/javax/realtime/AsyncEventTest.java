/*
 * Checks that firing an event releases each registered handler on a separate dispatcher thread,
 * and that releases of a handler still busy with an earlier run are counted and run later. Counter
 * handlers record their runs in an atomic count and can be made to block on a latch. Because
 * handlers run on other threads, awaitRuns polls the counts and assertStays waits before checking.
 * The tests cover adding, removing and replacing handlers, events created by a no-heap realtime
 * thread in immortal memory, release parameters, and whether dispatcher threads end. Dispatcher
 * threads are found by name through Thread.getAllStackTraces.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class AsyncEventTest {

    /** Counts its runs; a run may be held on a latch. */
    static class Counter extends AsyncEventHandler {
        final AtomicInteger runs = new AtomicInteger();
        volatile CountDownLatch hold;

        public void handleAsyncEvent() {
            runs.incrementAndGet();
            // Read once into a local, so a test setting hold to null between the null check and
            // the await cannot cause a NullPointerException.
            CountDownLatch h = hold;
            if (h != null) {
                try {
                    // The wait is bounded, so a test that fails before counting the latch down
                    // does not leave this handler thread blocked for good.
                    h.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    static void awaitRuns(Counter c, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 5 ms for up to 5 s. The exact assertion that follows fails on too few runs
        // and also on too many.
        while (c.runs.get() < n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(n, c.runs.get(), "handler runs");
    }

    /** Waits a while, then checks that no further run came. */
    static void assertStays(Counter c, int n) throws InterruptedException {
        // A fixed pause only catches runs that arrive within 200 ms. It cannot prove that none
        // come later.
        Thread.sleep(200);
        assertEquals(n, c.runs.get(), "handler runs");
    }

    @Test
    void eachFireReleasesEveryHandlerOnce() throws Exception {
        AsyncEvent e = new AsyncEvent();
        Counter a = new Counter();
        Counter b = new Counter();
        CountDownLatch hold = new CountDownLatch(1);
        a.hold = hold;
        e.addHandler(a);
        e.addHandler(b);
        // Adding a second time keeps a single registration. After three fires, a reaches three
        // runs, not six.
        e.addHandler(a);
        // Each fire returns while a is held in its first run; its other releases are counted.
        for (int i = 0; i < 3; i++) {
            e.fire();
        }
        awaitRuns(b, 3);
        // a is still blocked in its first run, so its other two releases wait while b finishes all
        // three.
        assertStays(a, 1);
        a.hold = null;
        hold.countDown();
        // Once the latch opens, the two counted releases run, which brings a from 1 to 3.
        awaitRuns(a, 3);
        assertStays(a, 3);
        assertStays(b, 3);
        e.setHandler(null);
    }

    @Test
    void removeAndSetHandler() throws Exception {
        AsyncEvent e = new AsyncEvent();
        Counter a = new Counter();
        Counter b = new Counter();
        e.addHandler(a);
        e.addHandler(b);
        e.removeHandler(a);
        // Removing a handler that is already gone, or one that was never added, is expected to
        // throw nothing.
        e.removeHandler(a);
        e.removeHandler(new Counter());
        assertFalse(e.handledBy(a));
        assertTrue(e.handledBy(b));
        e.fire();
        awaitRuns(b, 1);
        assertStays(a, 0);

        // setHandler replaces the whole set, so b stops being a handler.
        e.setHandler(a);
        assertTrue(e.handledBy(a));
        assertFalse(e.handledBy(b));
        e.fire();
        awaitRuns(a, 1);
        assertStays(b, 1);

        // With null as the handler, the event has no handlers, and the following fire must not run
        // a again.
        e.setHandler(null);
        assertFalse(e.handledBy(a));
        e.fire();
        assertStays(a, 1);

        // Adding null is rejected with this exact message, while handledBy(null) just answers
        // false.
        IllegalArgumentException x =
            assertThrows(IllegalArgumentException.class, () -> e.addHandler(null));
        assertEquals("Null handler", x.getMessage());
        assertFalse(e.handledBy(null));
    }

    @Test
    void noHeapEventReleasesHeapHandlersOnce() throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        List<AsyncEvent> made = new ArrayList<AsyncEvent>();
        Counter a = new Counter();
        Counter b = new Counter();
        // The fourth argument makes immortal memory the thread's initial area, so the event is
        // created there. The last argument is the logic to run.
        RealtimeThread t = new RealtimeThread(null, null, null, ImmortalMemory.instance(), null,
            () -> {
                try {
                    AsyncEvent e = new AsyncEvent();
                    made.add(e);
                    // A fire before any handler is added must not throw. Its release reaches
                    // neither a nor b, which end at exactly 2 runs from the two later fires.
                    e.fire();
                    e.addHandler(a);
                    e.addHandler(b);
                    e.fire();
                    e.fire();
                } catch (Throwable x) {
                    failure.set(x);
                }
            });
        t.start();
        t.join(10000);
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
        AsyncEvent e = made.get(0);
        // Dispatcher threads are named after the event's toString, with a prefix that marks the
        // no-heap kind.
        String name = "NHEventDispatcher-" + e;
        boolean found = false;
        for (Thread th : Thread.getAllStackTraces().keySet()) {
            if (th.getName().equals(name)) {
                found = th instanceof NoHeapRealtimeThread;
            }
        }
        assertTrue(found, "no-heap dispatcher");
        awaitRuns(a, 2);
        awaitRuns(b, 2);
        // A fire from the ordinary test thread releases both handlers once more, so each reaches
        // 3.
        e.fire();
        awaitRuns(a, 3);
        assertStays(b, 3);
        e.shutdown();
        // Checked right after shutdown, without waiting, so both dispatcher threads must already
        // have ended by the time shutdown returns.
        assertFalse(alive(name));
        assertFalse(alive("EventDispatcher-" + e));
    }

    @Test
    void createReleaseParametersGivesAperiodic() {
        // An event's default release parameters are expected to be aperiodic.
        assertTrue(new AsyncEvent().createReleaseParameters() instanceof AperiodicParameters);
    }

    static boolean alive(String name) {
        for (Thread th : Thread.getAllStackTraces().keySet()) {
            // Any live thread with that name counts, whichever event it belongs to.
            if (th.getName().equals(name) && th.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    void finalizedHeapEventEndsItsDispatcher() throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            AsyncEvent e = new AsyncEvent();
            e.addHandler(new Counter());
            e.fire();
            // Only the name string is kept, not the event, so the event becomes unreachable once
            // the loop moves on.
            names.add("EventDispatcher-" + e);
        }
        // Confirms that a dispatcher really started, so the later check cannot pass for lack of
        // threads.
        assertTrue(alive(names.get(0)));
        long end = System.currentTimeMillis() + 8000;
        boolean any = true;
        while (any && System.currentTimeMillis() < end) {
            // One System.gc call does not ensure collection or finalization, so the loop repeats
            // it every 50 ms for up to 8 s.
            System.gc();
            Thread.sleep(50);
            any = false;
            for (String n : names) {
                any |= alive(n);
            }
        }
        assertFalse(any, "a dispatcher of an unreachable event still runs");
    }
}

/*
 * Checks the memory areas: the heap and immortal singletons, and scoped areas entered from
 * realtime threads. A scope's objects are expected to be finalized when the last thread leaves,
 * unless the scope is pinned; the tests also cover the single-parent rule and size limits. inRtt
 * runs a body on a RealtimeThread and rethrows its failure on the test thread, and holdIn keeps a
 * thread inside nested scopes until a latch opens, so a scope stays in use. Counted's shared
 * finalizer count is the evidence that a scope was cleared. Slow blocks in its finalizer, so a
 * test can act while a scope is still being cleared.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class MemoryAreaTest {

    /** Counts its finalizer runs. */
    static class Counted {
        /**
         * The count is static and shared by every test, so each test compares it with a value read
         * at its own start rather than with zero.
         */
        static final AtomicInteger finalized = new AtomicInteger();

        protected void finalize() {
            finalized.incrementAndGet();
        }
    }

    /**
     * Unlike Runnable, the body may throw checked exceptions.
     */
    interface Body {
        void run() throws Exception;
    }

    /** Runs body in a started RealtimeThread and rethrows what it threw. */
    static void inRtt(Body body) throws Exception {
        // A failure on the realtime thread would otherwise never reach JUnit, so it is kept here
        // and rethrown after the join.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        RealtimeThread t = new RealtimeThread() {
            public void run() {
                try {
                    body.run();
                } catch (Throwable e) {
                    failure.set(e);
                }
            }
        };
        t.start();
        t.join(10000);
        // A thread still alive after 10 s fails the test instead of being ignored.
        assertFalse(t.isAlive(), "thread did not end");
        // Exceptions are rethrown as they are. Other throwables, such as a failed assertion's
        // AssertionError, are wrapped in a new AssertionError with the original as its cause.
        if (failure.get() instanceof Exception) {
            throw (Exception) failure.get();
        } else if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    /** Makes an object of c in area, from a thread that may allocate there. */
    static Object make(MemoryArea area, Class<?> c) {
        try {
            return area.newInstance(c);
        } catch (ReflectiveOperationException e) {
            // The reflective exceptions are checked, so they are wrapped; this lets make be called
            // from lambdas that declare nothing.
            throw new RuntimeException(e);
        }
    }

    /** Starts a RealtimeThread that enters the scopes, one in the other, and stays until leave. */
    static RealtimeThread holdIn(CountDownLatch leave, ScopedMemory... nest) throws InterruptedException {
        CountDownLatch inside = new CountDownLatch(1);
        Runnable wait = () -> {
            // This runs only in the innermost scope, after every enter has taken effect, so holdIn
            // returning means the thread is inside all of them.
            inside.countDown();
            try {
                // An interrupt just ends the wait, and the thread then leaves its scopes.
                leave.await();
            } catch (InterruptedException e) {
            }
        };
        RealtimeThread t = new RealtimeThread() {
            public void run() {
                enterAll(0);
            }

            // Recursion enters each scope inside the enter call of the one before, so nest[0] is
            // the outermost. With an empty nest, the thread waits without entering any scope.
            void enterAll(int i) {
                if (i == nest.length) {
                    wait.run();
                } else {
                    nest[i].enter(() -> enterAll(i + 1));
                }
            }
        };
        t.start();
        assertTrue(inside.await(10, TimeUnit.SECONDS));
        return t;
    }

    @Test
    void heapAndImmortalAreas() throws Exception {
        assertSame(HeapMemory.instance(), HeapMemory.instance());
        assertSame(ImmortalMemory.instance(), ImmortalMemory.instance());
        // A plain new Object() belongs to the heap.
        assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(new Object()));
        ImmortalMemory im = ImmortalMemory.instance();
        assertSame(im, MemoryArea.getMemoryArea(im.newInstance(java.util.ArrayList.class)));
        Object array = im.newArray(int.class, 10);
        assertEquals(10, ((int[]) array).length);
        assertSame(im, MemoryArea.getMemoryArea(array));
        AtomicReference<MemoryArea> seen = new AtomicReference<>();
        im.executeInArea(() -> seen.set(RealtimeThread.getCurrentMemoryArea()));
        assertSame(im, seen.get());
        assertSame(HeapMemory.instance(), RealtimeThread.getCurrentMemoryArea());
        // An interface cannot be instantiated, and a negative length is rejected the way array
        // creation rejects it.
        assertThrows(InstantiationException.class, () -> im.newInstance(Runnable.class));
        assertThrows(NegativeArraySizeException.class, () -> im.newArray(int.class, -1));
    }

    @Test
    void enterScopeRunsFinalizersWhenLastThreadLeaves() throws Exception {
        VTMemory scope = new VTMemory(64 * 1024);
        // A plain thread has no stack of areas to enter the scope on or to reach it from.
        assertThrows(InaccessibleAreaException.class, () -> scope.newInstance(Counted.class));
        // Entering a scope is refused on a plain thread.
        assertThrows(IllegalThreadStateException.class, () -> scope.enter(() -> { }));
        inRtt(() -> {
            // Depth 1 is the heap alone, as the check after the scope is left confirms.
            assertEquals(1, RealtimeThread.getMemoryAreaStackDepth());
            int before = Counted.finalized.get();
            scope.enter(() -> {
                assertSame(scope, RealtimeThread.getCurrentMemoryArea());
                assertEquals(2, RealtimeThread.getMemoryAreaStackDepth());
                // Index 0 is the outermost area, so index 1 is the scope just entered.
                assertSame(scope, RealtimeThread.getOuterMemoryArea(1));
                try {
                    Object o = scope.newInstance(Counted.class);
                    assertSame(scope, MemoryArea.getMemoryArea(o));
                    // Executing in the heap sets the scope aside.
                    HeapMemory.instance().executeInArea(() -> {
                        // Here the stack holds only the heap, so the scope is out of reach and
                        // allocating in it fails.
                        assertEquals(1, RealtimeThread.getMemoryAreaStackDepth());
                        assertThrows(InaccessibleAreaException.class,
                            () -> scope.newArray(int.class, 1));
                    });
                    assertEquals(2, RealtimeThread.getMemoryAreaStackDepth());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            // Checked right after enter returns, with no polling: this thread was the only one
            // inside, so its leaving must already have run the one finalizer.
            assertEquals(before + 1, Counted.finalized.get());
            assertEquals(1, RealtimeThread.getMemoryAreaStackDepth());
            assertSame(HeapMemory.instance(), RealtimeThread.getCurrentMemoryArea());
            // enter() runs the logic given to the constructor.
            AtomicReference<MemoryArea> seen = new AtomicReference<>();
            // The logic given to the constructor runs when enter() is called with no arguments,
            // and it runs with the scope as the current area.
            VTMemory withLogic = new VTMemory(1024, () -> seen.set(RealtimeThread.getCurrentMemoryArea()));
            withLogic.enter();
            assertSame(withLogic, seen.get());
        });
    }

    @Test
    void pinnedScopeKeepsItsContentsUntilUnpinned() throws Exception {
        VTPinnableMemory scope = new VTPinnableMemory(64 * 1024);
        // Pinned before anyone enters, so the scope keeps its contents even after the last thread
        // leaves.
        scope.pin();
        AtomicReference<Object> made = new AtomicReference<>();
        int before = Counted.finalized.get();
        inRtt(() -> scope.enter(() -> made.set(make(scope, Counted.class))));
        assertTrue(scope.isPinned());
        assertEquals(before, Counted.finalized.get());
        assertSame(scope, MemoryArea.getMemoryArea(made.get()));
        // Unpinning an empty scope clears it at once. After that, the object is reported as
        // belonging to the heap.
        scope.unpin();
        assertEquals(before + 1, Counted.finalized.get());
        assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(made.get()));
    }

    @Test
    void joinPinnedWaitsForTheThreadsInTheScope() throws Exception {
        VTPinnableMemory scope = new VTPinnableMemory(16 * 1024);
        scope.pin();
        CountDownLatch leave = new CountDownLatch(1);
        // The holder stays inside the scope until leave is counted down.
        RealtimeThread holder = holdIn(leave, scope);
        long t0 = System.nanoTime();
        // With the holder inside, the timed join should wait out the full 100 ms. The 90 ms bound
        // allows for clock granularity.
        scope.joinPinned(new RelativeTime(100, 0));
        assertTrue(System.nanoTime() - t0 >= 90_000_000L, "timed join returned early");
        AtomicInteger depthInside = new AtomicInteger();
        AtomicInteger refsInside = new AtomicInteger();
        // Lets the holder leave after about 200 ms, while the main thread is blocked in
        // joinPinnedAndEnter.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            leave.countDown();
        }).start();
        // A depth of 2 means heap plus scope. A reference count of 1 means only this thread was
        // counted, so the entry came after the holder left.
        inRtt(() -> scope.joinPinnedAndEnter(() -> {
            depthInside.set(RealtimeThread.getMemoryAreaStackDepth());
            refsInside.set(scope.getNonDaemonRefCount());
        }));
        assertEquals(2, depthInside.get());
        assertEquals(1, refsInside.get(), "entered before the holder left");
        holder.join(10000);
        // The scope is empty by now, so the untimed join should return at once before the scope is
        // unpinned.
        scope.joinPinned();
        scope.unpin();
    }

    @Test
    void singleParentRule() throws Exception {
        VTMemory a = new VTMemory(16 * 1024);
        VTMemory b = new VTMemory(16 * 1024);
        VTMemory c = new VTMemory(16 * 1024);
        // Entering c from inside a makes a the parent of c.
        inRtt(() -> a.enter(() -> c.enter(() -> {
            // c's parent is a; entering b from c, then a again from b, would make a cycle.
            assertThrows(ScopedCycleException.class, () -> c.enter(() -> { }));
            b.enter(() -> assertThrows(ScopedCycleException.class, () -> a.enter(() -> { })));
        })));
        // While a thread holds c under a, entering c from b breaks the rule.
        CountDownLatch leave = new CountDownLatch(1);
        // While this holder is inside a and then c, c keeps a as its parent.
        RealtimeThread holder = holdIn(leave, a, c);
        try {
            // Entering c from b would give c a second parent. A new thread whose initial area is c
            // is rejected as well.
            inRtt(() -> b.enter(() -> assertThrows(ScopedCycleException.class, () -> c.enter(() -> { }))));
            assertThrows(ScopedCycleException.class, () -> new RealtimeThread(null, null, null, c, null, null));
        } finally {
            // Done in finally, so the holder leaves and c is empty for the last entry even when an
            // assertion fails.
            leave.countDown();
            holder.join(10000);
        }
        // Once empty, c takes a new parent.
        inRtt(() -> b.enter(() -> c.enter(() -> { })));
    }

    @Test
    void initialScopeIsReleasedWhenTheThreadEnds() throws Exception {
        VTMemory scope = new VTMemory(16 * 1024);
        AtomicInteger index = new AtomicInteger(-1);
        AtomicReference<Object> made = new AtomicReference<>();
        int before = Counted.finalized.get();
        // The fourth argument is the initial area, so the logic runs with the scope already
        // entered.
        RealtimeThread t = new RealtimeThread(null, null, null, scope, null, () -> {
            index.set(RealtimeThread.getInitialMemoryAreaIndex());
            made.set(make(scope, Counted.class));
        });
        t.start();
        t.join(10000);
        // Index 1 puts the initial scope just above the heap at index 0.
        assertEquals(1, index.get());
        assertNotNull(made.get());
        long end = System.currentTimeMillis() + 5000;
        // Polled for up to 5 s rather than checked once after join, while the thread's ending
        // releases the scope.
        while (Counted.finalized.get() == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(before + 1, Counted.finalized.get());
    }

    @Test
    void scopeHeldByAnotherThreadIsNotCleared() throws Exception {
        VTMemory scope = new VTMemory(16 * 1024);
        CountDownLatch leave = new CountDownLatch(1);
        AtomicReference<Object> made = new AtomicReference<>();
        RealtimeThread holder = holdIn(leave, scope);
        int before = Counted.finalized.get();
        // This second thread enters and leaves, but the holder is still inside, so nothing may be
        // finalized yet.
        inRtt(() -> scope.enter(() -> made.set(make(scope, Counted.class))));
        assertEquals(before, Counted.finalized.get());
        assertSame(scope, MemoryArea.getMemoryArea(made.get()));
        leave.countDown();
        holder.join(10000);
        // After the holder leaves and is joined, the object is finalized exactly once.
        assertEquals(before + 1, Counted.finalized.get());
    }

    /** Its finalizer tells that it runs, then waits for proceed. */
    static class Slow {
        /**
         * The latches are static and single-use, so only one Slow object is expected to be
         * finalized per run.
         */
        static final CountDownLatch running = new CountDownLatch(1);
        static final CountDownLatch proceed = new CountDownLatch(1);

        protected void finalize() throws InterruptedException {
            running.countDown();
            // Blocking here, for up to 10 s, keeps the scope's clearing in progress while the test
            // acts.
            proceed.await(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void objectMadeWhileTheScopeClearsIsLeftAlone() throws Exception {
        VTMemory scope = new VTMemory(16 * 1024);
        // No initial area is given. The thread enters the scope, makes a Slow, and leaves, which
        // starts the clearing that blocks in Slow's finalizer.
        RealtimeThread leaving = new RealtimeThread(null, null, null, null, null,
            () -> scope.enter(() -> make(scope, Slow.class)));
        leaving.start();
        // Once the finalizer has signalled, the scope is in the middle of being cleared.
        assertTrue(Slow.running.await(10, TimeUnit.SECONDS));
        // The scope is being cleared; another thread enters it and makes an object.
        int before = Counted.finalized.get();
        AtomicReference<Object> made = new AtomicReference<>();
        CountDownLatch leave = new CountDownLatch(1);
        RealtimeThread holder = holdIn(leave, scope);
        inRtt(() -> scope.enter(() -> made.set(make(scope, Counted.class))));
        Slow.proceed.countDown();
        leaving.join(10000);
        // The Counted object made during that clearing is not finalized by it, and it stays in the
        // scope.
        assertEquals(before, Counted.finalized.get());
        assertSame(scope, MemoryArea.getMemoryArea(made.get()));
        leave.countDown();
        holder.join(10000);
        // It is finalized only once the holder, the last thread inside, leaves.
        assertEquals(before + 1, Counted.finalized.get());
    }

    @Test
    void scopeSizes() {
        // An initial size of 2048 above a maximum of 1024 is rejected.
        assertThrows(IllegalArgumentException.class, () -> new VTMemory(2048, 1024));
        assertEquals(4096, new VTMemory(1024, 4096).getMaximumSize());
        SizeEstimator ten = new SizeEstimator();
        ten.reserveArray(10, long.class);
        SizeEstimator none = new SizeEstimator();
        none.reserveArray(0, long.class);
        // The difference isolates the element storage: 10 longs at 8 bytes each give 80. A
        // zero-length array still has a positive estimate.
        assertEquals(80, ten.getEstimate() - none.getEstimate());
        assertTrue(none.getEstimate() > 0);
        // A scope built from an estimator takes the estimate as its maximum size.
        assertEquals(ten.getEstimate(), new VTMemory(ten).getMaximumSize());
        assertThrows(IllegalArgumentException.class, () -> ten.reserveArray(-1, long.class));
    }
}

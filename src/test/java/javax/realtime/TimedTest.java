/*
 * Checks Timed and AsynchronouslyInterruptedException. A fire, whether from a Timed's timer, an
 * explicit fire or an interrupt of the realtime thread, cuts a running Interruptible short and
 * calls its interruptAction once. Each scenario runs inside a RealtimeThread through inRtt, which
 * rethrows the body's failure in the test thread. Logic records whether its body finished, which
 * exception interrupted it and when, and timings are measured against that moment. The exception
 * only comes out in code that declares it, so a fire during spin waits until control reaches
 * declaring code, while compute can be cut short itself.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.realtime.RealtimeThreadTest.Body;
import javax.realtime.RealtimeThreadTest.Job;
import org.junit.jupiter.api.Test;

class TimedTest {

    /** Runs body in a started RealtimeThread and rethrows what it threw. */
    static void inRtt(Body body) throws Throwable {
        Job job = new Job(body);
        RealtimeThreadTest.startAndJoin(new RealtimeThread(null, null, null, null, null, job), job);
    }

    /** The body of a Logic; it declares the exception, so the exception can come out of it. */
    interface Work {
        /**
         * Declaring InterruptedException as well lets bodies call Thread.sleep and Object.wait
         * directly.
         */
        void run() throws AsynchronouslyInterruptedException, InterruptedException;
    }

    /** Logic that records whether it finished and what interrupted it. */
    static class Logic implements Interruptible {
        final Work body;
        volatile boolean finished;
        final AtomicReference<AsynchronouslyInterruptedException> interruptedBy =
            new AtomicReference<>();
        volatile long actionAt;

        Logic(Work body) {
            this.body = body;
        }

        public void run(AsynchronouslyInterruptedException e)
            throws AsynchronouslyInterruptedException {
            try {
                body.run();
            } catch (AsynchronouslyInterruptedException | RuntimeException thrown) {
                throw thrown;
            } catch (Throwable other) {
                throw new RuntimeException(other);
            }
            // Reached only when the body returns normally, so finished stays false for any body
            // that was cut short.
            finished = true;
        }

        public void interruptAction(AsynchronouslyInterruptedException e) {
            actionAt = System.nanoTime();
            // compareAndSet from null fails on a second call, so a repeated interruptAction fails
            // the assertion.
            assertTrue(interruptedBy.compareAndSet(null, e), "second interruptAction");
        }
    }

    /** A Timed that counts the fires of its timer. */
    static class CountingTimed extends Timed {
        final AtomicInteger fires = new AtomicInteger();

        CountingTimed(HighResolutionTime timeout) {
            super(timeout);
        }

        public boolean fire() {
            // Counting happens before delegating, so fires that interrupt nothing are counted too.
            fires.incrementAndGet();
            return super.fire();
        }
    }

    static void spin(long nanos) {
        // spin does not declare the interrupting exception, so a fire cannot come out inside it.
        long end = System.nanoTime() + nanos;
        while (System.nanoTime() < end) {
            Thread.onSpinWait();
        }
    }

    /** Spins in a method that declares the exception, so that the exception can cut it short. */
    static void compute(long nanos) throws AsynchronouslyInterruptedException {
        long end = System.nanoTime() + nanos;
        // The empty busy loop is the whole body; only the throws clause sets compute apart from
        // spin.
        while (System.nanoTime() < end) {
        }
    }

    @Test
    void timeoutInterruptsLongLogic() throws Throwable {
        inRtt(() -> {
            Object lock = new Object();
            // The library's own waits end as Thread.sleep and Object.wait do.
            for (Work work : new Work[] {() -> Thread.sleep(1000), () -> compute(1000000000L),
                                         () -> RealtimeThread.sleep(new RelativeTime(1000, 0)),
                                         () -> {
                                             synchronized (lock) {
                                                 HighResolutionTime.waitForObject(
                                                     lock, new RelativeTime(1000, 0));
                                             }
                                         }}) {
                // The lower bound of 90 ms leaves 10 ms of slack on the 100 ms timeout.
                assertCutByTimeout(work, 90);
                // Being cut short must not leave the thread's interrupt flag set for the next
                // work.
                assertFalse(Thread.currentThread().isInterrupted());
            }
        });
    }

    /** Runs work under a Timed of 100 ms, which must cut it from fromMs on and before 700 ms. */
    static void assertCutByTimeout(Work work, long fromMs) {
        Timed timed = new Timed(new RelativeTime(100, 0));
        Logic logic = new Logic(work);
        long start = System.nanoTime();
        // doInterruptible still returns true when the timer cut the logic short.
        assertTrue(timed.doInterruptible(logic));
        // The delay runs up to the interruptAction call, not to the return, in whole milliseconds.
        long took = (logic.actionAt - start) / 1000000;
        assertFalse(logic.finished);
        assertSame(timed, logic.interruptedBy.get());
        assertTrue(took >= fromMs && took < 700, "interrupted after " + took + " ms");
    }

    @Test
    void shortLogicIsNotInterruptedAndNothingFiresLater() throws Throwable {
        inRtt(() -> {
            CountingTimed timed = new CountingTimed(new RelativeTime(100, 0));
            // A logic that ends by throwing stops the timer too.
            assertThrows(IllegalStateException.class, () -> timed.doInterruptible(
                new Logic(() -> { throw new IllegalStateException(); })));
            Logic logic = new Logic(() -> Thread.sleep(10));
            assertTrue(timed.doInterruptible(logic));
            assertTrue(logic.finished);
            // Sleeping past the timeout would be ended by a late fire.
            Thread.sleep(300);
            // No timer fire at all, even 300 ms after a 100 ms timeout, shows the timer stopped
            // when each logic ended.
            assertEquals(0, timed.fires.get());
            assertNull(logic.interruptedBy.get());
            // fire returns false once doInterruptible has returned.
            assertFalse(timed.fire());
        });
    }

    @Test
    void fireClearAndNesting() throws Throwable {
        AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
        // With no doInterruptible running, fire has nothing to interrupt and returns false.
        assertFalse(aie.fire());
        AtomicReference<Boolean> nested = new AtomicReference<>();
        AtomicReference<Boolean> cleared = new AtomicReference<>();
        AtomicReference<Boolean> clearedAgain = new AtomicReference<>();
        Logic logic = new Logic(() -> {
            // A doInterruptible of the same exception while it is already running returns false.
            nested.set(aie.doInterruptible(new Logic(() -> { })));
            // The fire comes from another thread about 50 ms in, while the logic sleeps.
            Thread fireLater = new Thread(() -> {
                spin(50000000L);
                aie.fire();
            });
            fireLater.start();
            try {
                Thread.sleep(2000);
            } catch (AsynchronouslyInterruptedException e) {
                // clear returns true for the pending exception and takes it away, so the second
                // clear returns false.
                cleared.set(e.clear());
                clearedAgain.set(e.clear());
            }
            // Joining keeps the firing thread from outliving the logic.
            fireLater.join();
        });
        inRtt(() -> assertTrue(aie.doInterruptible(logic)));
        assertFalse(nested.get(), "a second doInterruptible of a running exception");
        assertTrue(cleared.get());
        assertFalse(clearedAgain.get());
        // Cleared, the logic went on to its end and was not counted as interrupted.
        assertTrue(logic.finished);
        assertNull(logic.interruptedBy.get());
    }

    /** Fires aie from a method that does not declare the exception, which it cannot come out of. */
    static void fireAndRecord(AsynchronouslyInterruptedException aie, AtomicReference<Boolean> fired) {
        fired.set(aie.fire());
    }

    @Test
    void exceptionWaitsForAMethodThatDeclaresIt() throws Throwable {
        AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
        AtomicReference<Boolean> fired = new AtomicReference<>();
        Logic logic = new Logic(() -> {
            fireAndRecord(aie, fired);
            // The fire stays pending while fireAndRecord stores its result, and comes out on entry
            // into compute, long before its three seconds are up.
            compute(3000000000L);
        });
        inRtt(() -> assertTrue(aie.doInterruptible(logic)));
        assertEquals(Boolean.TRUE, fired.get());
        assertFalse(logic.finished);
        assertSame(aie, logic.interruptedBy.get());
    }

    @Test
    void heldBackExceptionComesOutWhereControlComesBack() throws Throwable {
        Object lock = new Object();
        inRtt(() -> {
            // As the call returns into the logic, and as the logic leaves its synchronized statement.
            for (Work work : new Work[] {() -> spin(300000000L), () -> {
                synchronized (lock) {
                    spin(300000000L);
                }
                spin(700000000L);
            }}) {
                // The 100 ms timer fires early, but the exception waits until about 300 ms, when
                // the spin returns or the synchronized block ends; in the second work, leaving the
                // block is the only such point before a full second of spinning is over.
                assertCutByTimeout(work, 290);
            }
        });
    }

    @Test
    void firesRacingTheEndOfTheLogicStayInside() throws Throwable {
        AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
        AtomicInteger interrupted = new AtomicInteger();
        Interruptible logic = new Interruptible() {
            // The logic never blocks, so fires land either inside its 20 µs spin or around its
            // entry and exit.
            public void run(AsynchronouslyInterruptedException e) {
                spin(20000);
            }

            public void interruptAction(AsynchronouslyInterruptedException e) {
                interrupted.incrementAndGet();
            }
        };
        AtomicReference<RealtimeThread> self = new AtomicReference<>();
        Thread firing = new Thread(() -> {
            // The loop runs until the realtime thread ends; self is set before this thread starts,
            // so get never returns null inside the loop.
            while (self.get() == null || self.get().isAlive()) {
                aie.fire();
                // Interrupting the thread as well posts the generic exception, which adds a second
                // source of fires.
                self.get().interrupt();
                java.util.concurrent.locks.LockSupport.parkNanos(30000);
            }
        });
        inRtt(() -> {
            self.set(RealtimeThread.currentRealtimeThread());
            firing.start();
            for (int i = 0; i < 3000; i++) {
                // A fire that comes out after the exit would be thrown here; one that cut the
                // exit short would leave the exception in progress, and this would return false.
                assertTrue(aie.doInterruptible(logic));
                spin(20000);
                // Clears the interrupt flag that the firing thread set between iterations.
                Thread.interrupted();
            }
        });
        firing.join();
        // At least one fire must have landed inside a logic, or the race never happened.
        assertTrue(interrupted.get() > 0);
    }

    @Test
    void interruptPostsTheGenericException() throws Throwable {
        Logic logic = new Logic(() -> compute(3000000000L));
        AtomicReference<RealtimeThread> self = new AtomicReference<>();
        Thread interrupter = new Thread(() -> {
            // About 100 ms in, the interrupt falls well inside both the 5000 ms timer and the
            // three-second compute.
            spin(100000000L);
            self.get().interrupt();
        });
        inRtt(() -> {
            self.set(RealtimeThread.currentRealtimeThread());
            interrupter.start();
            new Timed(new RelativeTime(5000, 0)).doInterruptible(logic);
        });
        interrupter.join();
        assertFalse(logic.finished);
        // The interrupt, not the timer, ended the logic: interruptAction was handed the generic
        // exception.
        assertSame(AsynchronouslyInterruptedException.getGeneric(), logic.interruptedBy.get());
    }

    @Test
    void restartAndArguments() throws Throwable {
        IllegalArgumentException e =
            assertThrows(IllegalArgumentException.class, () -> new Timed(null));
        assertEquals("HighResolutionTime is null", e.getMessage());
        Timed timed = new Timed(new RelativeTime(5000, 0));
        assertThrows(IllegalArgumentException.class, () -> timed.restart(null));
        // A negative restart time is refused, while resetTime accepts null without throwing.
        assertThrows(IllegalArgumentException.class, () -> timed.restart(new RelativeTime(-1, 0)));
        timed.resetTime(null);

        long[] restartedAt = new long[1];
        Logic logic = new Logic(() -> {
            spin(50000000L);
            restartedAt[0] = System.nanoTime();
            // A restart at about 50 ms starts a new 100 ms count in place of the 5000 ms timeout.
            timed.restart(new RelativeTime(100, 0));
            compute(3000000000L);
        });
        inRtt(() -> assertTrue(timed.doInterruptible(logic)));
        assertSame(timed, logic.interruptedBy.get());
        // Measured from the restart, the cut comes 90 to 700 ms later instead of at 5000 ms.
        long took = (logic.actionAt - restartedAt[0]) / 1000000;
        assertTrue(took >= 90 && took < 700, "interrupted " + took + " ms after restart");
    }
}

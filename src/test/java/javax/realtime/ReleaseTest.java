/*
 * Checks how release() drives threads that have aperiodic, sporadic and periodic release
 * parameters. A Releases loop waits for each release and records its time and the flag it got
 * back. It then signals a semaphore, which expect() checks for an exact count of returns.
 * started() runs the loop in a daemon realtime thread; end() sets stop and releases once more so
 * that the waiting loop wakes and sees the flag. The tests cover queued releases, descheduling,
 * arrival queue overflow policies, MIT spacing and violation policies, deadline miss handlers and
 * periodic timing.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ReleaseTest {

    static RelativeTime ms(long millis) {
        return new RelativeTime(millis, 0);
    }

    /**
     * The logic of a released thread: it waits for each release, records when it came and what
     * waitForNextRelease said, then waits at the gate (the first time) and stays busy.
     */
    static final class Releases implements Runnable {
        /**
         * One permit per return from waitForNextReleaseInterruptible, taken by expect().
         */
        final Semaphore returned = new Semaphore(0);
        final List<Long> times = new CopyOnWriteArrayList<>();
        final List<Boolean> results = new CopyOnWriteArrayList<>();
        final CountDownLatch gate;
        final long busyMillis;
        /**
         * Volatile and read at the top of each loop pass, so a stop takes effect only after the
         * thread returns from one more release.
         */
        volatile boolean stop;

        Releases(CountDownLatch gate, long busyMillis) {
            this.gate = gate;
            this.busyMillis = busyMillis;
        }

        public void run() {
            try {
                while (!stop) {
                    // Returns false when a deadline was missed and no miss handler was given.
                    boolean timely = RealtimeThread.waitForNextReleaseInterruptible();
                    times.add(System.nanoTime() / 1_000_000L);
                    results.add(timely);
                    // Signalled after the time and result are recorded, so a test that has taken
                    // the permit can read both lists.
                    returned.release();
                    if (gate != null)
                        gate.await();
                    if (busyMillis > 0)
                        Thread.sleep(busyMillis);
                }
            } catch (InterruptedException e) {
                // ends the thread
            }
        }

        /** Exactly n more returns come: n within seconds, then no further one for a while. */
        void expect(int n) throws InterruptedException {
            assertTrue(returned.tryAcquire(n, 5, TimeUnit.SECONDS), "fewer returns than " + n);
            // The 150 ms quiet wait turns "at least n" into "exactly n".
            assertFalse(returned.tryAcquire(150, TimeUnit.MILLISECONDS), "more returns than " + n);
        }
    }

    /** A deadline long enough that the MIT spacing misses none. */
    static SporadicParameters sporadic(long mit) {
        return new SporadicParameters(ms(mit), null, ms(2000), null, null);
    }

    static RealtimeThread started(ReleaseParameters rp, Releases logic) {
        RealtimeThread t = new RealtimeThread(new PriorityParameters(20), rp, null, null, null, logic);
        // Daemon, so a thread left blocked does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void end(RealtimeThread t, Releases logic) throws InterruptedException {
        logic.stop = true;
        // schedule undoes any deschedule, and the release wakes the waiting loop so that it can
        // see stop.
        t.schedule();
        t.release();
        t.join(5000);
        assertFalse(t.isAlive(), "thread did not end");
    }

    @Test
    void eachReleaseGivesOneReturn() throws Exception {
        Releases r = new Releases(null, 50);
        RealtimeThread t = started(new AperiodicParameters(), r);
        t.release();
        r.expect(1);
        // Two more while it is busy are counted, not lost.
        t.release();
        t.release();
        r.expect(2);

        // A release while descheduled is dropped: after schedule no return comes, and only the
        // next release gives one.
        t.deschedule();
        t.release();
        t.schedule();
        r.expect(0);
        t.release();
        r.expect(1);
        end(t, r);
    }

    /**
     * The thread takes one release and blocks in it; length more arrivals fill its queue, and
     * one further arrival meets the policy, which leaves that many releases to follow.
     */
    static void overflow(String policy, int length, int following) throws Exception {
        AperiodicParameters ap = new AperiodicParameters();
        ap.setArrivalTimeQueueOverflowBehavior(policy);
        ap.setInitialArrivalTimeQueueLength(length);
        CountDownLatch gate = new CountDownLatch(1);
        Releases r = new Releases(gate, 0);
        RealtimeThread t = started(ap, r);
        // The first release is taken; the thread then blocks at the gate, so the next arrivals
        // stay queued.
        t.release();
        assertTrue(r.returned.tryAcquire(5, TimeUnit.SECONDS));
        for (int i = 0; i < length; i++)
            t.release();
        // Policies are compared by identity with the constants; an equal but distinct string is
        // refused, as the test below shows.
        if (policy == AperiodicParameters.arrivalTimeQueueOverflowExcept)
            assertThrows(ArrivalTimeQueueOverflowException.class, t::release);
        else
            t.release();
        // Except, ignore and replace each keep two queued arrivals; save grows the queue and keeps
        // the third as well.
        gate.countDown();
        r.expect(following);
        // Once taken, arrivals leave the queue: it has room again.
        t.release();
        r.expect(1);
        end(t, r);
    }

    @Test
    void arrivalQueueOverflowPolicies() throws Exception {
        overflow(AperiodicParameters.arrivalTimeQueueOverflowExcept, 2, 2);
        overflow(AperiodicParameters.arrivalTimeQueueOverflowIgnore, 2, 2);
        overflow(AperiodicParameters.arrivalTimeQueueOverflowReplace, 2, 2);
        overflow(AperiodicParameters.arrivalTimeQueueOverflowSave, 2, 3);
        assertThrows(IllegalArgumentException.class, () -> new AperiodicParameters()
            .setArrivalTimeQueueOverflowBehavior(new String("arrivalTimeQueueOverflowSave")));
    }

    @Test
    void sporadicReleasesAreSpacedByTheMit() throws Exception {
        SporadicParameters sp = sporadic(100);
        Releases r = new Releases(null, 0);
        RealtimeThread t = started(sp, r);
        t.release();
        t.release();
        t.release();
        r.expect(3);
        long first = r.times.get(0);
        // Bounds of 95 and 195 ms allow 5 ms slack for releases spaced by a 100 ms MIT.
        assertTrue(r.times.get(1) - first >= 95, "second at " + (r.times.get(1) - first));
        assertTrue(r.times.get(2) - first >= 195, "third at " + (r.times.get(2) - first));
        assertTrue(r.times.get(2) - first < 1000);
        // Every return is on time, because the 2000 ms deadline is far longer than the spacing.
        assertEquals(List.of(true, true, true), r.results);
        end(t, r);
    }

    /** Releases twice within the MIT under the policy, which leaves that many releases. */
    static void withinMit(String policy, int releases) throws Exception {
        // An MIT well past what a fresh thread's first release() takes.
        SporadicParameters sp = sporadic(300);
        sp.setMitViolationBehavior(policy);
        Releases r = new Releases(null, 0);
        RealtimeThread t = started(sp, r);
        t.release();
        // Except throws on the second release, while ignore and replace leave one return; save
        // delays the second release until the MIT has passed, giving two.
        if (policy == SporadicParameters.mitViolationExcept)
            assertThrows(MITViolationException.class, t::release);
        else
            t.release();
        r.expect(releases);
        // Saved, the release of end() comes once the MIT has passed.
        sp.setMitViolationBehavior(SporadicParameters.mitViolationSave);
        end(t, r);
    }

    @Test
    void mitViolationPolicies() throws Exception {
        withinMit(SporadicParameters.mitViolationExcept, 1);
        withinMit(SporadicParameters.mitViolationIgnore, 1);
        withinMit(SporadicParameters.mitViolationReplace, 1);
        withinMit(SporadicParameters.mitViolationSave, 2);
        assertThrows(IllegalArgumentException.class, () -> new SporadicParameters(ms(100))
            .setMitViolationBehavior(new String("mitViolationSave")));
    }

    /**
     * Counts each run of the handler on a semaphore so that the tests can wait for misses.
     */
    static final class Misses extends AsyncEventHandler {
        final Semaphore handled = new Semaphore(0);

        public void handleAsyncEvent() {
            handled.release();
        }
    }

    @Test
    void missedDeadlineReleasesTheMissHandler() throws Exception {
        Misses misses = new Misses();
        // Deadline of 20 ms with misses as the miss handler; the loop stays busy for 200 ms, so
        // the first release misses.
        AperiodicParameters ap = new AperiodicParameters(null, ms(20), null, misses);
        Releases r = new Releases(null, 200);
        RealtimeThread t = started(ap, r);
        Thread.sleep(100);
        // Without a release no deadline is running, so nothing is handled.
        assertFalse(misses.handled.tryAcquire(), "no release, no deadline");
        t.release();
        assertTrue(misses.handled.tryAcquire(2, TimeUnit.SECONDS));
        end(t, r);

        // A release that ends before its deadline is no miss.
        Misses none = new Misses();
        Releases quick = new Releases(null, 0);
        // A 200 ms deadline with no busy time, so the release ends well before it.
        t = started(new AperiodicParameters(null, ms(200), null, none), quick);
        t.release();
        quick.expect(1);
        assertFalse(none.handled.tryAcquire(300, TimeUnit.MILLISECONDS));
        end(t, quick);
    }

    @Test
    void queuedArrivalMissesItsOwnDeadline() throws Exception {
        Misses misses = new Misses();
        // The first release runs 400 ms; the second arrives 20 ms later and queues with its own 30
        // ms deadline.
        Releases r = new Releases(null, 400);
        RealtimeThread t = started(new AperiodicParameters(null, ms(30), null, misses), r);
        t.release();
        Thread.sleep(20);
        t.release();
        // Both deadlines pass while the first release still runs.
        assertTrue(misses.handled.tryAcquire(2, 250, TimeUnit.MILLISECONDS));
        end(t, r);
    }

    @Test
    void missedDeadlineWithoutHandlerReturnsFalse() throws Exception {
        Releases r = new Releases(null, 200);
        RealtimeThread t = started(new AperiodicParameters(null, ms(20), null, null), r);
        t.release();
        // A single release gives two returns: the first is on time, and after the 200 ms of busy
        // work the next wait returns false for the miss, without any new release.
        r.expect(2);
        assertEquals(List.of(true, false), r.results);
        end(t, r);
    }

    @Test
    void periodicThreads() throws Exception {
        RealtimeThread p = new RealtimeThread(null, new PeriodicParameters(ms(100)));
        // release() is refused on a thread with periodic parameters.
        assertThrows(IllegalThreadStateException.class, p::release);

        // The first wait ends at the second period, the next one a period later.
        long[] waited = new long[1];
        RealtimeThread q = new RealtimeThread(null, new PeriodicParameters(ms(100)), null, null,
            null, () -> {
                RealtimeThread.waitForNextRelease();
                long t0 = System.nanoTime();
                RealtimeThread.waitForNextRelease();
                waited[0] = (System.nanoTime() - t0) / 1_000_000L;
            });
        q.start();
        q.join(5000);
        // Accepts 80 to 1000 ms around the 100 ms period to allow for timer jitter.
        assertTrue(waited[0] >= 80 && waited[0] < 1000, "waited " + waited[0]);
    }
}

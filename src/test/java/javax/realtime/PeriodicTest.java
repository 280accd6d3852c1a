/*
 * Checks periodic realtime threads: timing of releases, start times, phasing policies, the
 * deadline-miss and cost-overrun handlers, descheduling, and the errors waitForNextPeriod raises.
 * Each body runs as a Job, the thread's logic, through the Job, startAndJoin and join helpers
 * shared with RealtimeThreadTest. Times come from the realtime clock through now and millisSince,
 * and tolerance windows absorb scheduling jitter. CPU use comes from the JDK's ThreadMXBean.
 */
package javax.realtime;

import static javax.realtime.RealtimeThreadTest.join;
import static javax.realtime.RealtimeThreadTest.startAndJoin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.realtime.RealtimeThreadTest.Job;

import org.junit.jupiter.api.Test;

class PeriodicTest {

    static RealtimeThread periodic(ReleaseParameters rp, Job job) {
        // The thread runs at priority 20 with the given release parameters and the job as its
        // logic. The remaining arguments are null.
        return new RealtimeThread(new PriorityParameters(20), rp, null, null, null, job);
    }

    static AbsoluteTime now() {
        return Clock.getRealtimeClock().getTime(new AbsoluteTime());
    }

    static long millisSince(AbsoluteTime t) {
        return now().subtract(t, null).getMilliseconds();
    }

    /** Runs until the calling thread has used millis of CPU time, as the JDK measures it. */
    static void burnCpu(long millis) {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        long t0 = bean.getCurrentThreadCpuTime();
        // CPU time is in nanoseconds, so 30 ms becomes 30,000,000. The loop spins because sleeping
        // uses no CPU, and it may take longer in wall time if the thread is preempted.
        while (bean.getCurrentThreadCpuTime() - t0 < millis * 1_000_000L) {
            // busy
        }
    }

    static final class Counter extends AsyncEventHandler {
        final AtomicInteger count = new AtomicInteger();
        /**
         * Opened on the first release, so a test can wait for the handler to run instead of
         * polling the count.
         */
        final CountDownLatch first = new CountDownLatch(1);

        public void handleAsyncEvent() {
            count.incrementAndGet();
            first.countDown();
        }
    }

    @Test
    void releasesComeOncePerPeriod() throws Throwable {
        AbsoluteTime before = now();
        Job job = new Job(() -> {
            for (int i = 0; i < 5; i++)
                assertTrue(RealtimeThread.waitForNextPeriod());
            long elapsed = millisSince(before);
            // Five releases at 50 ms after the first make 250 ms. The upper bound of 450 leaves
            // room for jitter.
            assertTrue(elapsed >= 249 && elapsed < 450, "five periods took " + elapsed + " ms");
            RealtimeThread self = RealtimeThread.currentRealtimeThread();
            AbsoluteTime start = self.getEffectiveStartTime();
            // The fifth release is exactly 5 × 50 = 250 ms after the effective start.
            assertEquals(250, self.getLastReleaseTime().subtract(start, null).getMilliseconds());
            assertTrue(start.subtract(before, null).getMilliseconds() < 100);
        });
        RealtimeThread t = periodic(new PeriodicParameters(new RelativeTime(50, 0)), job);
        startAndJoin(t, job);
    }

    @Test
    void startTimesDelayTheFirstRelease() throws Throwable {
        AbsoluteTime before = now();
        Job job = new Job(() -> {
            AbsoluteTime start = RealtimeThread.currentRealtimeThread().getEffectiveStartTime();
            assertTrue(start.subtract(before, null).getMilliseconds() >= 100);
        });
        // The first argument is a start 100 ms relative to the thread's start, so the effective
        // start lies at least 100 ms after before.
        RealtimeThread t = periodic(new PeriodicParameters(new RelativeTime(100, 0),
            new RelativeTime(50, 0)), job);
        startAndJoin(t, job);

        AbsoluteTime at = now().add(150, 0, null);
        Job atJob = new Job(() -> {
            // With an absolute start 150 ms ahead, the effective start is exactly that time, and
            // the logic does not run before it.
            assertEquals(0, RealtimeThread.currentRealtimeThread().getEffectiveStartTime()
                .subtract(at, null).getMilliseconds());
            assertTrue(millisSince(at) >= 0);
        });
        t = periodic(new PeriodicParameters(at, new RelativeTime(50, 0)), atJob);
        startAndJoin(t, atJob);
    }

    @Test
    void phasingPoliciesPlaceAPastStart() throws Throwable {
        Job none = new Job(() -> { });
        RealtimeThread relative = periodic(new PeriodicParameters(new RelativeTime(50, 0)), none);
        // Strict phasing is refused when the start is relative.
        assertThrows(IllegalArgumentException.class,
            () -> relative.start(PhasingPolicy.STRICT_PHASING));

        AbsoluteTime past = now().add(-130, 0, null);
        RealtimeThread late = periodic(new PeriodicParameters(past, new RelativeTime(100, 0)), none);
        // Strict phasing with an absolute start 130 ms in the past raises LateStartException.
        assertThrows(LateStartException.class, () -> late.start(PhasingPolicy.STRICT_PHASING));

        long[] offsets = new long[2];
        PhasingPolicy[] policies =
            {PhasingPolicy.ADJUST_FORWARD_PHASING, PhasingPolicy.ADJUST_BACKWARD_PHASING};
        for (int i = 0; i < 2; i++) {
            // With a start 130 ms ago and a period of 100 ms, boundaries fall at start + 100
            // (already past) and start + 200 (ahead). Forward is expected to pick 200 and backward
            // 100.
            AbsoluteTime start = now().add(-130, 0, null);
            int index = i;
            Job job = new Job(() -> offsets[index] = RealtimeThread.currentRealtimeThread()
                .getEffectiveStartTime().subtract(start, null).getMilliseconds());
            RealtimeThread t = periodic(new PeriodicParameters(start, new RelativeTime(100, 0)), job);
            t.start(policies[i]);
            join(t, job);
        }
        assertEquals(200, offsets[0], "forward: the next period boundary");
        assertEquals(100, offsets[1], "backward: the last period boundary");
    }

    @Test
    void missedDeadlineReleasesTheHandlerAndReturnsFalse() throws Throwable {
        Counter miss = new Counter();
        Job job = new Job(() -> {
            // Sleeping 60 ms passes the 20 ms deadline, so the next call returns false and
            // releases the miss handler once. The next two periods are then met.
            Thread.sleep(60);
            assertFalse(RealtimeThread.waitForNextPeriod());
            assertTrue(miss.first.await(2, TimeUnit.SECONDS), "miss handler did not run");
            for (int i = 0; i < 2; i++) {
                assertTrue(RealtimeThread.waitForNextPeriod());
            }
        });
        // The arguments are start, period, cost, deadline, overrun handler and miss handler: a 100
        // ms period with a 20 ms deadline, and miss as the handler.
        RealtimeThread t = periodic(new PeriodicParameters(null, new RelativeTime(100, 0), null,
            new RelativeTime(20, 0), null, miss), job);
        startAndJoin(t, job);
        assertEquals(1, miss.count.get());
        // The VM's shutdown ends the thread's deadline event.
        assertNull(t.deadlineEvent);

        Job noHandler = new Job(() -> {
            RealtimeThread self = RealtimeThread.currentRealtimeThread();
            Thread.sleep(60);
            // Without a handler the miss still returns false. The next call's release is at start
            // + 100, so the false return was not a release of its own.
            assertFalse(RealtimeThread.waitForNextPeriod());
            assertTrue(RealtimeThread.waitForNextPeriod());
            AbsoluteTime start = self.getEffectiveStartTime();
            assertEquals(100, self.getLastReleaseTime().subtract(start, null).getMilliseconds());
            assertTrue(millisSince(self.getEffectiveStartTime()) >= 100);
        });
        t = periodic(new PeriodicParameters(null, new RelativeTime(100, 0), null,
            new RelativeTime(20, 0), null, null), noHandler);
        startAndJoin(t, noHandler);
    }

    @Test
    void descheduledPeriodsAreNoMisses() throws Throwable {
        Counter miss = new Counter();
        AtomicInteger releases = new AtomicInteger();
        Job job = new Job(() -> {
            for (int i = 0; i < 8; i++) {
                assertTrue(RealtimeThread.waitForNextPeriod(), "release " + i);
                releases.incrementAndGet();
            }
        });
        // A 30 ms period with a 20 ms deadline. Eight releases are needed, and the first two
        // arrive before the thread is descheduled.
        RealtimeThread t = periodic(new PeriodicParameters(null, new RelativeTime(30, 0), null,
            new RelativeTime(20, 0), null, miss), job);
        t.start();
        while (releases.get() < 2)
            Thread.sleep(5);
        t.deschedulePeriodic();
        // The 60 ms pause lets any release already under way finish before the count is frozen.
        Thread.sleep(60);
        int held = releases.get();
        Thread.sleep(150);
        assertEquals(held, releases.get(), "a descheduled thread was released");
        t.schedulePeriodic();
        join(t, job);
        // Periods that pass while the thread is descheduled must not count as misses.
        assertEquals(0, miss.count.get());
    }

    @Test
    void overrunAfterRescheduleIsOneMiss() throws Throwable {
        Counter miss = new Counter();
        List<Boolean> results = new CopyOnWriteArrayList<>();
        Job job = new Job(() -> {
            // The thread deschedules itself, so this call blocks until schedulePeriodic about 350
            // ms later and then returns true.
            RealtimeThread.currentRealtimeThread().deschedulePeriodic();
            results.add(RealtimeThread.waitForNextPeriod());
            // Spinning 60 ms of wall time makes the next call miss the 20 ms deadline. That gives
            // exactly one false and one miss release.
            long end = System.nanoTime() + 60_000_000L;
            while (System.nanoTime() < end) {
                // past the 20 ms deadline
            }
            results.add(RealtimeThread.waitForNextPeriod());
        });
        RealtimeThread t = periodic(new PeriodicParameters(null, new RelativeTime(100, 0), null,
            new RelativeTime(20, 0), null, miss), job);
        t.start();
        Thread.sleep(350);
        t.schedulePeriodic();
        join(t, job);
        assertEquals(List.of(true, false), results);
        assertTrue(miss.first.await(2, TimeUnit.SECONDS));
        assertEquals(1, miss.count.get());
    }

    @Test
    void costOverrunReleasesTheOverrunHandler() throws Throwable {
        Counter overrun = new Counter();
        Job job = new Job(() -> {
            burnCpu(30);
            RealtimeThread.waitForNextPeriod();
            RealtimeThread self = RealtimeThread.currentRealtimeThread();
            assertTrue(self.getMaxConsumption().getMilliseconds() >= 30);
            assertTrue(overrun.first.await(2, TimeUnit.SECONDS), "overrun handler did not run");
        });
        RealtimeThread t = periodic(new PeriodicParameters(null, new RelativeTime(100, 0),
            new RelativeTime(5, 0), null, overrun, null), job);
        startAndJoin(t, job);
        // The thread's cost-overrun event is expected to be cleared once the thread has been
        // joined.
        assertNull(t.costOverrunAE);

        // An overrun handler without a cost makes start throw.
        RealtimeThread zero = periodic(new PeriodicParameters(null, new RelativeTime(100, 0),
            null, null, overrun, null), job);
        assertThrows(RuntimeException.class, zero::start);
    }

    @Test
    void waitForNextPeriodNeedsAPeriodicThreadAndCanBeInterrupted() throws Throwable {
        // A thread without release parameters is not periodic, so waitForNextPeriod throws
        // IllegalThreadStateException.
        Job aperiodic = new Job(() -> assertThrows(IllegalThreadStateException.class,
            RealtimeThread::waitForNextPeriod));
        RealtimeThread t = new RealtimeThread(new PriorityParameters(20), null, null, null, null,
            aperiodic);
        startAndJoin(t, aperiodic);

        CountDownLatch running = new CountDownLatch(1);
        Job job = new Job(() -> {
            running.countDown();
            assertThrows(InterruptedException.class,
                RealtimeThread::waitForNextPeriodInterruptible);
        });
        // The 5 s period keeps the interruptible wait blocked when the interrupt arrives.
        t = periodic(new PeriodicParameters(new RelativeTime(5000, 0)), job);
        t.start();
        assertTrue(running.await(5, TimeUnit.SECONDS));
        // Gives the thread time to reach waitForNextPeriodInterruptible before the interrupt.
        Thread.sleep(100);
        t.interrupt();
        join(t, job);
    }
}

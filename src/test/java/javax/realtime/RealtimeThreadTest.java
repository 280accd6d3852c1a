/*
 * Checks RealtimeThread by running each test's assertions inside a realtime thread. Job stores
 * whatever the body throws, and join rethrows it on the JUnit thread, so a failed assertion inside
 * the thread fails the test. The tests cover scheduler and scheduling parameter inheritance,
 * priority range checks, and the binding count of shared PriorityParameters. They also cover high
 * resolution sleep and interrupt, a heap thread's memory area stack, consumption reports, memory
 * limits at start, and affinity inside a processing group. Some tests also call static
 * RealtimeThread methods from the JUnit thread and expect ClassCastException there.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.BitSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class RealtimeThreadTest {

    /**
     * Like Runnable, but a body may throw checked exceptions such as InterruptedException from
     * await or sleep.
     */
    interface Body {
        void run() throws Throwable;
    }

    /** The logic of a test thread; keeps what it threw. */
    static final class Job implements Runnable {
        final Body body;
        /**
         * Volatile so that the joining thread sees the value written by the test thread.
         */
        volatile Throwable failure;

        Job(Body body) {
            this.body = body;
        }

        public void run() {
            try {
                body.run();
            } catch (Throwable t) {
                // Catching Throwable also keeps AssertionErrors, which join rethrows on the JUnit
                // thread.
                failure = t;
            }
        }
    }

    static void startAndJoin(RealtimeThread t, Job job) throws Throwable {
        t.start();
        join(t, job);
    }

    static void join(RealtimeThread t, Job job) throws Throwable {
        t.join(10000);
        // join(10000) returns on timeout as well, so liveness tells a hang apart from an end
        // before any stored failure is rethrown.
        assertFalse(t.isAlive(), "thread did not end");
        if (job.failure != null)
            throw job.failure;
    }

    static RealtimeThread thread(SchedulingParameters sp, MemoryParameters mp,
                                 ProcessingGroupParameters group, Job job) {
        // Release parameters and the fourth argument are left null; only scheduling, memory and
        // group parameters vary in these tests.
        return new RealtimeThread(sp, null, mp, null, group, job);
    }

    @Test
    void threadRunsItsLogicWithItsScheduler() throws Throwable {
        PriorityParameters pp = new PriorityParameters(20);
        AtomicReference<RealtimeThread> seen = new AtomicReference<>();
        // A subclass overriding run, rather than one given a logic object; inside run,
        // currentRealtimeThread is the subclass instance.
        RealtimeThread sub = new RealtimeThread(pp) {
            public void run() {
                seen.set(currentRealtimeThread());
            }
        };
        sub.start();
        sub.join(5000);
        assertSame(sub, seen.get());

        PriorityParameters parent = new PriorityParameters(25);
        AtomicReference<RealtimeThread> me = new AtomicReference<>();
        Job job = new Job(() -> {
            RealtimeThread self = RealtimeThread.currentRealtimeThread();
            assertSame(me.get(), self);
            assertSame(PriorityScheduler.instance(), self.getScheduler());
            assertSame(parent, self.getSchedulingParameters());
            // A child made without scheduling parameters gets a copy of its parent's.
            SchedulingParameters child = new RealtimeThread().getSchedulingParameters();
            assertNotSame(parent, child);
            assertEquals(25, ((PriorityParameters) child).getPriority());
        });
        me.set(thread(parent, null, null, job));
        startAndJoin(me.get(), job);
    }

    @Test
    void priorityOutsideTheSchedulerRangeIsRefused() {
        // Priorities 10 and 99 lie outside what the default scheduler accepts, while 20 to 40 are
        // used elsewhere in these tests.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> new RealtimeThread(new PriorityParameters(10)));
        assertEquals("Invalid priority parameters", e.getMessage());
        assertThrows(IllegalArgumentException.class,
            () -> new RealtimeThread(new PriorityParameters(99)));
    }

    @Test
    void sharedPriorityParametersBindBothThreadsUntilTheyEnd() throws Throwable {
        PriorityParameters shared = new PriorityParameters(30);
        // started counts both threads entering the body, and release keeps them blocked so that
        // both stay bound while the counts are read.
        CountDownLatch started = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        Job job = new Job(() -> {
            started.countDown();
            release.await();
        });
        RealtimeThread a = thread(shared, null, null, job);
        RealtimeThread b = thread(shared, null, null, job);
        a.start();
        b.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertEquals(2, shared.boundThreadCount());
        shared.setPriority(40);
        // An out-of-range priority is refused and leaves the 40 set just before in place.
        assertThrows(IllegalArgumentException.class, () -> shared.setPriority(200));
        assertEquals(40, shared.getPriority());
        // Giving a new parameters object to one thread unbinds it from the shared one, dropping
        // the count from 2 to 1.
        a.setSchedulingParameters(new PriorityParameters(35));
        assertEquals(1, shared.boundThreadCount());
        release.countDown();
        join(a, job);
        join(b, job);
        // The VM's shutdown unbinds the parameters of an ended thread.
        assertEquals(0, shared.boundThreadCount());
    }

    @Test
    void sleepWaitsOnHighResolutionTimes() throws Throwable {
        Job job = new Job(() -> {
            long t0 = System.nanoTime();
            // RelativeTime(50, 0) is 50 milliseconds and 0 nanoseconds.
            RealtimeThread.sleep(new RelativeTime(50, 0));
            assertTrue(System.nanoTime() - t0 >= 50_000_000L, "slept less than 50 ms");
            t0 = System.nanoTime();
            RealtimeThread.sleep(new RelativeTime(50, 0).absolute(null, null));
            // The sleep target is an absolute time 50 ms ahead; the bound allows 1 ms for the two
            // clocks read at different moments.
            assertTrue(System.nanoTime() - t0 >= 49_000_000L, "slept less than to the time");

            AbsoluteTime past = Clock.getRealtimeClock().getTime(new AbsoluteTime());
            // Moves the time one second into the past, so the sleep must return at once.
            past.set(past.getMilliseconds() - 1000, 0);
            t0 = System.nanoTime();
            RealtimeThread.sleep(past);
            assertTrue(System.nanoTime() - t0 < 20_000_000L, "a past time did not return at once");

            assertThrows(IllegalArgumentException.class, () -> RealtimeThread.sleep(null));
            assertThrows(IllegalArgumentException.class,
                () -> RealtimeThread.sleep(new RelativeTime(-5, 0)));
        });
        startAndJoin(thread(new PriorityParameters(20), null, null, job), job);
        // On the JUnit thread, which is not a RealtimeThread, the static sleep fails with
        // ClassCastException.
        assertThrows(ClassCastException.class,
            () -> RealtimeThread.sleep(new RelativeTime(1, 0)));
    }

    @Test
    void interruptEndsASleep() throws Throwable {
        CountDownLatch sleeping = new CountDownLatch(1);
        Job job = new Job(() -> {
            sleeping.countDown();
            assertThrows(InterruptedException.class,
                () -> RealtimeThread.sleep(new RelativeTime(10000, 0)));
        });
        RealtimeThread t = thread(new PriorityParameters(20), null, null, job);
        t.start();
        assertTrue(sleeping.await(5, TimeUnit.SECONDS));
        // countDown happens just before sleep is called, so this pause lets the thread actually
        // enter the 10-second sleep.
        Thread.sleep(100);
        long t0 = System.nanoTime();
        t.interrupt();
        t.join(5000);
        assertFalse(t.isAlive());
        // Far below the 10-second sleep, so the interrupt, not the timeout, ended it.
        assertTrue(System.nanoTime() - t0 < 3_000_000_000L);
        if (job.failure != null)
            throw job.failure;
    }

    @Test
    void heapThreadSeesItsMemoryAreaStack() throws Throwable {
        Job job = new Job(() -> {
            // A thread started in heap memory has a stack of one entry: the heap at index 0, which
            // is also its initial index. An index past the depth gives null.
            assertEquals(1, RealtimeThread.getMemoryAreaStackDepth());
            assertSame(HeapMemory.instance(), RealtimeThread.getOuterMemoryArea(0));
            assertSame(HeapMemory.instance(), RealtimeThread.getCurrentMemoryArea());
            assertEquals(0, RealtimeThread.getInitialMemoryAreaIndex());
            assertNull(RealtimeThread.getOuterMemoryArea(5));
        });
        startAndJoin(thread(new PriorityParameters(20), null, null, job), job);
        assertThrows(ClassCastException.class, () -> RealtimeThread.getMemoryAreaStackDepth());
    }

    @Test
    void everyThreadReportsItsConsumption() throws Throwable {
        Job job = new Job(() -> {
            PeriodicTest.burnCpu(30);
            RelativeTime used = RealtimeThread.getCurrentConsumption();
            // After the busy work, consumption must cover at least the 30 ms requested and stay
            // far below 5 seconds.
            assertTrue(used.getMilliseconds() >= 30, "consumed " + used.getMilliseconds() + " ms");
            assertTrue(used.getMilliseconds() < 5000);
            RealtimeThread self = RealtimeThread.currentRealtimeThread();
            // No cost was given, so both minimum and maximum consumption are zero.
            assertEquals(0, self.getMinConsumption().getMilliseconds());
            assertEquals(0, self.getMaxConsumption().getMilliseconds());
        });
        startAndJoin(thread(new PriorityParameters(20), null, null, job), job);
    }

    @Test
    void memoryLimitBelowTheStartEstimateRefusesStart() throws Throwable {
        Job job = new Job(() -> { });
        RealtimeThread small = thread(new PriorityParameters(20),
            new MemoryParameters(1000, MemoryParameters.NO_MAX), null, job);
        assertThrows(OutOfMemoryError.class, small::start);
        assertFalse(small.isAlive());

        RealtimeThread free = thread(new PriorityParameters(20),
            new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX), null, job);
        startAndJoin(free, job);
    }

    /** The processors the calling native thread may run on, as the kernel reports them. */
    static BitSet allowedProcessors() throws Exception {
        BitSet set = new BitSet();
        for (String line : Files.readAllLines(Paths.get("/proc/thread-self/status"))) {
            if (!line.startsWith("Cpus_allowed_list:"))
                continue;
            for (String range : line.substring(line.indexOf(':') + 1).trim().split(",")) {
                String[] ends = range.split("-");
                int from = Integer.parseInt(ends[0]);
                int to = Integer.parseInt(ends[ends.length - 1]);
                // BitSet.set takes an exclusive end, hence to + 1.
                set.set(from, to + 1);
            }
        }
        return set;
    }

    @Test
    void threadInAGroupRunsOnTheIntersectionOfAffinities() throws Throwable {
        BitSet all = AffinitySet.getAllProcessors().affinityBitSet;
        // Skipped on machines with fewer than two processors, because the test needs two distinct
        // ones.
        assumeTrue(all.cardinality() >= 2, "needs two processors");
        BitSet first = new BitSet();
        // first holds the lowest available processor and second the next one above it.
        first.set(all.nextSetBit(0));
        BitSet second = new BitSet();
        second.set(all.nextSetBit(all.nextSetBit(0) + 1));

        // A group with a 100 ms period, 10 ms cost and affinity limited to the first processor.
        ProcessingGroupParameters group = new ProcessingGroupParameters(null,
            new RelativeTime(100, 0), new RelativeTime(10, 0), null, null, null,
            AffinitySet.generate(first));
        AtomicReference<BitSet> inGroup = new AtomicReference<>();
        AtomicReference<BitSet> inChild = new AtomicReference<>();
        Job child = new Job(() -> inChild.set(allowedProcessors()));
        Job parent = new Job(() -> {
            // The parent runs inside the group, so its native thread may only use the first
            // processor.
            inGroup.set(allowedProcessors());
            // A child whose own affinity misses the group's runs on the group's default, though
            // its native thread starts with its parent's processors.
            RealtimeThread t = thread(new PriorityParameters(20), null, null, child);
            RealtimeThread.setAffinity(t, AffinitySet.generate(second));
            t.setProcessingGroupParameters(group);
            startAndJoin(t, child);
        });
        startAndJoin(thread(new PriorityParameters(20), null, group, parent), parent);
        assertEquals(first, inGroup.get());
        assertEquals(AffinitySet.getPGroupDefaultAffinity().affinityBitSet, inChild.get());
        // Starting realtime threads must leave the JUnit thread's own processors unchanged.
        assertEquals(all, allowedProcessors(), "the test thread's affinity changed");
    }
}

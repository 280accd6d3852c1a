/*
 * Checks the shared PriorityScheduler's priority range and its feasibility set. In that set, each
 * admitted thread adds its cost divided by its period (or minimum interarrival) to a load that
 * must stay at or below one. Tests create threads through thread(), which records them in made so
 * that the AfterEach step can take each one back out of the set. The scheduler is one instance
 * shared by all tests, so a leftover thread would raise the load the next test starts from. Bound
 * parameter objects are changed through the IfFeasible setters, which apply all new values or
 * none, and clones are checked to copy their times and to drop their bound threads.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SchedulerTest {

    /**
     * The same object that Scheduler.getDefaultScheduler returns, so every test works on one
     * feasibility set and one load.
     */
    private final PriorityScheduler ps = PriorityScheduler.instance();
    /**
     * Every thread a test creates, including ones added directly, so that leaveTheFeasibilitySet
     * can remove them.
     */
    private final List<RealtimeThread> made = new ArrayList<>();

    static RelativeTime ms(long millis) {
        return new RelativeTime(millis, 0);
    }

    static PeriodicParameters periodic(long cost, long period) {
        // Arguments go start, period, cost, deadline, then two handlers; a null deadline ends up
        // equal to the period, as boundParametersChangeOnlyWhenTheSchedulerAccepts shows.
        return new PeriodicParameters(null, ms(period), ms(cost), null, null, null);
    }

    private RealtimeThread thread(ReleaseParameters rp) {
        RealtimeThread t = new RealtimeThread(null, rp);
        made.add(t);
        return t;
    }

    @AfterEach
    void leaveTheFeasibilitySet() {
        // Removing a thread that is not in the set just returns false, so threads that were never
        // admitted, or were already removed, do no harm here.
        for (RealtimeThread t : made)
            t.removeFromFeasibility();
    }

    @Test
    void priorityScheduler() {
        assertSame(ps, Scheduler.getDefaultScheduler());
        // These bounds govern the priority check later: PriorityParameters(5) is below the minimum
        // of 11.
        assertEquals(11, ps.getMinPriority());
        assertEquals(98, ps.getMaxPriority());
        assertEquals(40, ps.getNormPriority());
        assertEquals("Fixed Priority", ps.getPolicyName());
        // With a null thread the scheduler's own maximum comes back; with a plain Thread, its
        // thread group's maximum comes back.
        assertEquals(98, PriorityScheduler.getMaxPriority(null));
        Thread plain = new Thread(() -> { });
        assertEquals(plain.getThreadGroup().getMaxPriority(), PriorityScheduler.getMaxPriority(plain));
        assertThrows(UnsupportedOperationException.class, () -> ps.fireSchedulable(thread(null)));
    }

    @Test
    void admitsWhileTheLoadIsAtMostOne() {
        assertEquals(0.0, ps.getLoad(), 1e-9, "nothing admitted before");
        RealtimeThread a = thread(periodic(30, 100));
        RealtimeThread b = thread(periodic(80, 100));

        assertTrue(a.addToFeasibility());
        assertTrue(ps.isFeasible());
        // a loads 30/100 = 0.3 and b loads 80/100 = 0.8; together they make 1.1, which is over
        // one, so b is refused.
        assertFalse(b.addIfFeasible());
        assertEquals(0.3, ps.getLoad(), 1e-9, "the refused thread is not left in the set");

        assertTrue(a.removeFromFeasibility());
        // A second remove reports false because a is no longer in the set.
        assertFalse(a.removeFromFeasibility());
        // With a gone, b alone loads 0.8, and the next thread's 0.2 takes the load to 1.0.
        assertTrue(b.addIfFeasible());

        // Exactly 1.0 is feasible.
        assertTrue(thread(periodic(20, 100)).addIfFeasible());
        assertEquals(1.0, ps.getLoad(), 1e-9);
    }

    @Test
    void loadsThatSumToExactlyOneAreFeasible() {
        assertTrue(thread(periodic(34, 100)).addToFeasibility());
        assertTrue(thread(periodic(56, 100)).addToFeasibility());
        assertTrue(thread(periodic(10, 100)).addToFeasibility());
        assertTrue(ps.isFeasible());
        // 0.34 + 0.56 + 0.10 is one, so even 1/1000000 more is over it.
        assertFalse(thread(periodic(1, 1000000)).addIfFeasible());
    }

    @Test
    void threadTakesNewParametersOnlyWhenFeasible() {
        // The loads start at 0.3 for this thread and 0.5 for b.
        thread(periodic(30, 100)).addToFeasibility();
        RealtimeThread b = thread(periodic(50, 100));
        b.addToFeasibility();
        ReleaseParameters old = b.getReleaseParameters();

        // Replacing b's 0.5 with 0.8 would give 1.1, so b keeps its old parameters object and the
        // load stays at 0.8.
        assertFalse(b.setReleaseParametersIfFeasible(periodic(80, 100)));
        assertSame(old, b.getReleaseParameters());
        assertEquals(0.8, ps.getLoad(), 1e-9);

        PeriodicParameters fits = periodic(60, 100);
        // 0.3 + 60/100 gives 0.9, so the change is accepted and the very object passed in becomes
        // b's parameters.
        assertTrue(b.setReleaseParametersIfFeasible(fits));
        assertSame(fits, b.getReleaseParameters());
        assertEquals(0.9, ps.getLoad(), 1e-9);

        SchedulingParameters sp = b.getSchedulingParameters();
        // 5 is below the minimum priority of 11, so the change is refused and the old scheduling
        // parameters stay.
        assertFalse(b.setSchedulingParametersIfFeasible(new PriorityParameters(5)), "out of range");
        assertSame(sp, b.getSchedulingParameters());
    }

    @Test
    void boundParametersChangeOnlyWhenTheSchedulerAccepts() {
        PeriodicParameters shared = periodic(30, 100);
        thread(shared).addToFeasibility();
        thread(periodic(50, 100)).addToFeasibility();

        // shared moves to 60/200 = 0.3 while the other thread holds 0.5, giving 0.8.
        assertTrue(shared.setIfFeasible(ms(200), ms(60), null));
        assertEquals(200, shared.getDeadline().getMilliseconds(), "a null deadline is the period");
        assertEquals(0.8, ps.getLoad(), 1e-9);

        // The new values are judged together: a shorter period with a deadline to match.
        assertFalse(shared.setIfFeasible(ms(100), ms(70), null));
        // A period of 100 with a cost of 70 would make shared 0.7 and the total 1.2, so period,
        // cost and deadline all keep their old values.
        assertEquals(60, shared.getCost().getMilliseconds());
        assertEquals(200, shared.getDeadline().getMilliseconds());
        assertEquals(0.8, ps.getLoad(), 1e-9);

        // A period shorter than the deadline is refused for a bound thread.
        assertThrows(IllegalArgumentException.class, () -> shared.setPeriod(ms(150)));
        // The deadline is still 200, so a period of 150 would fall below it.
        assertEquals(200, shared.getPeriod().getMilliseconds());

        // A change made without asking is followed by the load.
        shared.setCost(ms(20));
        // 20/200 = 0.1 plus 0.5 gives 0.6; setCost takes effect without asking the scheduler.
        assertEquals(0.6, ps.getLoad(), 1e-9);

        // The arguments are minimum interarrival then cost; 10/100 adds 0.1, making the total 0.7.
        SporadicParameters sp = new SporadicParameters(ms(100), ms(10), null, null, null);
        thread(sp).addToFeasibility();
        // An interarrival of 20 with a cost of 10 would load 0.5 and bring the total to 1.1, so
        // both values stay as they were.
        assertFalse(sp.setAllIfFeasible(ms(20), ms(10), null, null));
        assertEquals(100, sp.getMinimumInterarrival().getMilliseconds());
        assertEquals(10, sp.getCost().getMilliseconds());
        assertEquals(0.7, ps.getLoad(), 1e-9);
    }

    @Test
    void parameterChecks() {
        // A null or zero period, a negative cost, a zero deadline, a zero minimum interarrival and
        // a negative first time for aperiodic parameters are each rejected when the object is
        // built.
        assertThrows(IllegalArgumentException.class, () -> new PeriodicParameters(null));
        assertThrows(IllegalArgumentException.class, () -> new PeriodicParameters(ms(0)));
        assertThrows(IllegalArgumentException.class, () -> periodic(-1, 100));
        assertThrows(IllegalArgumentException.class,
            () -> new PeriodicParameters(null, ms(100), null, ms(0), null, null));
        assertThrows(IllegalArgumentException.class, () -> new SporadicParameters(ms(0)));
        assertThrows(IllegalArgumentException.class,
            () -> new AperiodicParameters(ms(-1), null, null, null));
        // A deadline of 20 beyond a period of 10 builds without error, but the scheduler judges it
        // invalid.
        assertFalse(ps.validParameters(
            new PeriodicParameters(null, ms(10), null, ms(20), null, null)), "period < deadline");
        assertTrue(ps.validParameters(periodic(10, 20)));
    }

    @Test
    void processingGroupAsksEveryBoundThread() {
        // A group is built from start, period and cost; it needs a period, and a cost that is not
        // negative.
        assertThrows(IllegalArgumentException.class,
            () -> new ProcessingGroupParameters(null, null, ms(10), null, null, null));
        assertThrows(IllegalArgumentException.class,
            () -> new ProcessingGroupParameters(null, ms(100), ms(-1), null, null, null));
        ProcessingGroupParameters g =
            new ProcessingGroupParameters(null, ms(100), ms(10), null, null, null);
        // A missing deadline takes the period's value, held in a distinct object.
        assertNotSame(g.getPeriod(), g.getDeadline());
        assertEquals(100, g.getDeadline().getMilliseconds());

        // Both threads are bound to g through the fifth constructor argument, so each change to g
        // has to be judged for both.
        made.add(new RealtimeThread(null, null, null, null, g, null));
        made.add(new RealtimeThread(null, null, null, null, g, null));
        // The scheduler refuses a group with no cost.
        assertFalse(g.setIfFeasible(ms(50), ms(0), null));
        // The refused change leaves the period at 100 and the cost at 10.
        assertEquals(100, g.getPeriod().getMilliseconds());
        assertEquals(10, g.getCost().getMilliseconds());
        // A bad argument changes none of the values.
        assertThrows(IllegalArgumentException.class, () -> g.setIfFeasible(ms(70), ms(-5), null));
        assertEquals(100, g.getPeriod().getMilliseconds());

        // A cost of 5 is accepted; since no deadline is given, the deadline follows the new period
        // of 50.
        assertTrue(g.setIfFeasible(ms(50), ms(5), null));
        assertEquals(50, g.getDeadline().getMilliseconds());
        assertSame(g, made.get(1).getProcessingGroupParameters());
        g.setStart(ms(7));
        // setStart applies directly, and the start reads back in milliseconds.
        assertEquals(7, g.getStartMillis());
    }

    @Test
    void clonesHaveTheirOwnTimesAndNoBoundThreads() {
        PeriodicParameters p = periodic(30, 100);
        PriorityParameters prio = new PriorityParameters(20);
        ProcessingGroupParameters g =
            new ProcessingGroupParameters(null, ms(100), ms(10), null, null, null);
        SporadicParameters s = new SporadicParameters(ms(100));
        thread(p);
        made.add(new RealtimeThread(prio, null, null, null, g, null));

        // Each clone gets its own time objects that hold the same values.
        PeriodicParameters pc = (PeriodicParameters) p.clone();
        assertNotSame(p.getPeriod(), pc.getPeriod());
        assertNotSame(p.getStart(), pc.getStart());
        assertNotSame(p.getCost(), pc.getCost());
        assertNotSame(p.getDeadline(), pc.getDeadline());
        assertEquals(100, pc.getPeriod().getMilliseconds());
        // The original is bound to the one thread made from it; the clone is bound to none.
        assertEquals(1, p.schedSet.size());
        assertEquals(0, pc.schedSet.size());
        assertNotSame(s.getMinimumInterarrival(),
            ((SporadicParameters) s.clone()).getMinimumInterarrival());
        ProcessingGroupParameters gc = (ProcessingGroupParameters) g.clone();
        assertNotSame(g.getPeriod(), gc.getPeriod());
        // Processing group and priority parameters behave the same way: their clones start unbound
        // even though the originals are bound.
        assertTrue(g.isBinded());
        assertFalse(gc.isBinded());
        assertEquals(0, ((PriorityParameters) prio.clone()).boundThreadCount());
    }
}

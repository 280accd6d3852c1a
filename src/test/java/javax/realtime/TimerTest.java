/*
 * Tests one-shot and periodic timers. Each timer drives a Recorder handler that logs the real-time
 * clock, in milliseconds, at every run. The test thread polls those logs with awaitRuns, then
 * checks each logged time against a window with assertOnce or assertPeriodic. Expected times are
 * always read from the same clock before the timer is scheduled, so they are lower bounds on the
 * recorded times. Every test destroys its timers at the end.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class TimerTest {

    /** Records the real-time clock, in milliseconds, at each run. */
    static class Recorder extends AsyncEventHandler {
        /**
         * The handler adds to this list from the timer's dispatching thread while the test thread
         * polls its size, so the list must be safe for concurrent use.
         */
        final List<Long> times = new CopyOnWriteArrayList<Long>();

        public void handleAsyncEvent() {
            times.add(nowMs());
        }
    }

    static long nowMs() {
        // This is the clock that inMs reads, so expected times and recorded times compare
        // directly.
        return Clock.getRealtimeClock().getTime(new AbsoluteTime()).getMilliseconds();
    }

    static AbsoluteTime inMs(long ms) {
        // Returns the time ms from now; a negative ms gives a time already past, as inMs(-1000)
        // does.
        return Clock.getRealtimeClock().getTime(new AbsoluteTime()).add(ms, 0, null);
    }

    static void awaitRuns(Recorder r, int n, long ms) throws InterruptedException {
        // Polls every 5 ms until n runs are logged or ms of wall time have passed, then fails with
        // the count it reached.
        long end = System.currentTimeMillis() + ms;
        while (r.times.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(r.times.size() >= n, "runs: " + r.times.size());
    }

    /** Checks that a timer started at start ran once, not before at, and soon after. */
    static void assertOnce(Recorder r, long at) throws InterruptedException {
        // A run must land in [at, at + 1500); the 200 ms sleep afterwards catches any second run,
        // which a one-shot timer must not make.
        awaitRuns(r, 1, 5000);
        long t = r.times.get(0);
        assertTrue(t >= at, "ran " + (at - t) + " ms early");
        assertTrue(t < at + 1500, "ran " + (t - at) + " ms late");
        Thread.sleep(200);
        assertEquals(1, r.times.size());
    }

    @Test
    void oneShotFiresOnceAtItsTime() throws Exception {
        Recorder rel = new Recorder();
        Recorder abs = new Recorder();
        Recorder past = new Recorder();
        // start is read before any timer is made, so every expected time computed from it is never
        // later than the real one.
        long start = nowMs();
        // Not kept: a started timer runs although nothing refers to it.
        new OneShotTimer(new RelativeTime(200, 0), rel).start();
        OneShotTimer a = new OneShotTimer(inMs(200), abs);
        a.start();
        OneShotTimer p = new OneShotTimer(inMs(-1000), past);
        p.start();
        // Asks for a collection so that the unreferenced relative timer is tested while
        // unreachable.
        System.gc();
        assertOnce(past, start);
        // A timer whose absolute time is already past fires at once, here within 500 ms of start.
        assertTrue(past.times.get(0) < start + 500);
        assertOnce(rel, start + 200);
        assertOnce(abs, start + 200);
        // A one-shot timer that has fired no longer counts as running.
        assertFalse(a.isRunning());
        a.destroy();
        p.destroy();
    }

    @Test
    void stopRescheduleDisableEnable() throws Exception {
        Recorder r = new Recorder();
        OneShotTimer t = new OneShotTimer(new RelativeTime(300, 0), r);
        // stop returns true only when it halts a running timer, so it returns false before start
        // and false on the second call.
        assertFalse(t.stop());
        t.start();
        assertTrue(t.isRunning());
        assertTrue(t.stop());
        assertFalse(t.stop());
        Thread.sleep(500);
        assertEquals(0, r.times.size());

        // Rescheduling before start only sets the time; the reschedule at 89 then replaces the
        // 5000 ms time of the running timer, so only the 150 ms time fires.
        t.reschedule(new RelativeTime(5000, 0));
        t.start();
        // at is read before inMs(150), so the timer's real time is at least at.
        long at = nowMs() + 150;
        t.reschedule(inMs(150));
        assertOnce(r, at);

        Recorder d = new Recorder();
        OneShotTimer u = new OneShotTimer(new RelativeTime(150, 0), d);
        u.start();
        // A disabled timer does not count as running, and its 150 ms expiry passes without a run.
        u.disable();
        assertFalse(u.isRunning());
        Thread.sleep(400);
        assertEquals(0, d.times.size());
        at = nowMs() + 300;
        u.reschedule(new RelativeTime(300, 0));
        u.start();
        u.disable();
        // Disable then enable before the expiry leaves the timer running and firing once at its
        // time.
        u.enable();
        assertTrue(u.isRunning());
        assertOnce(d, at);
        t.destroy();
        u.destroy();
    }

    @Test
    void timerStateErrors() throws Exception {
        OneShotTimer t = new OneShotTimer(inMs(5000), new Recorder());
        assertNull(t.getLastReleaseTime());
        // getFireTime throws on a timer that has not been started.
        assertThrows(IllegalStateException.class, () -> t.getFireTime());
        AbsoluteTime fire = inMs(3000);
        t.reschedule(fire);
        t.start();
        assertEquals(fire, t.getFireTime());
        IllegalStateException twice = assertThrows(IllegalStateException.class, () -> t.start());
        assertEquals("Timer already started", twice.getMessage());
        assertThrows(UnsupportedOperationException.class, () -> t.fire());
        assertThrows(UnsupportedOperationException.class, () -> t.bindTo("12"));
        // The dispatcher thread's name is built from the timer's toString, which is what lets
        // alive find that thread.
        String name = "EventDispatcher-" + t;
        assertTrue(alive(name));
        t.destroy();
        assertFalse(alive(name), "destroy left the dispatcher running");
        // After destroy, every one of these calls throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> t.start());
        assertThrows(IllegalStateException.class, () -> t.stop());
        assertThrows(IllegalStateException.class, () -> t.reschedule(inMs(10)));
        assertThrows(IllegalStateException.class, () -> t.getFireTime());
        assertThrows(IllegalStateException.class, () -> t.isRunning());
        assertThrows(IllegalArgumentException.class,
            () -> new OneShotTimer(new RelativeTime(-1, 0), null));
    }

    @Test
    void timerMadeOutsideTheHeapRunsItsHeapHandler() throws Exception {
        Recorder r = new Recorder();
        OneShotTimer[] made = new OneShotTimer[1];
        long start = nowMs();
        // The fourth argument makes immortal memory the thread's initial area, so the timer is
        // made there while its handler r was made on the heap; made hands the timer back so that
        // the test can destroy it.
        RealtimeThread t = new RealtimeThread(null, null, null, ImmortalMemory.instance(), null,
            () -> {
                made[0] = new OneShotTimer(new RelativeTime(100, 0), r);
                made[0].start();
            });
        t.start();
        t.join(10000);
        assertOnce(r, start + 100);
        made[0].destroy();
    }

    static boolean alive(String name) {
        // Finds the thread by name among all live threads.
        for (Thread th : Thread.getAllStackTraces().keySet()) {
            if (th.getName().equals(name) && th.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Checks that the runs came once every interval from first, and stopped. */
    static void assertPeriodic(Recorder r, long first, long interval, int n) {
        // n or n+1 runs are accepted, because one more run may come between awaitRuns and stop.
        assertTrue(r.times.size() >= n && r.times.size() <= n + 1, "runs: " + r.times);
        for (int k = 0; k < n; k++) {
            long t = r.times.get(k);
            long due = first + k * interval;
            // Run k is due at first + k·interval and must fall in [due, due + interval). For
            // example, with interval 200, run 2 must fall in [first+400, first+600).
            assertTrue(t >= due && t < due + interval, "run " + k + " at " + (t - first));
        }
    }

    @Test
    void periodicFiresEveryIntervalUntilStopped() throws Exception {
        Recorder r = new Recorder();
        long first = nowMs() + 100;
        PeriodicTimer t = new PeriodicTimer(inMs(100), new RelativeTime(200, 0), r);
        t.start();
        awaitRuns(r, 4, 5000);
        t.stop();
        int n = r.times.size();
        Thread.sleep(500);
        // Once stop has returned, no run may come in the following 500 ms.
        assertEquals(n, r.times.size(), "ran after stop");
        assertPeriodic(r, first, 200, 4);

        // Both the time and the interval are taken by reschedule.
        Recorder q = new Recorder();
        // A null interval and a 10000 ms first time mean u would not run during the test without
        // the reschedule.
        PeriodicTimer u = new PeriodicTimer(new RelativeTime(10000, 0), null, q);
        u.start();
        long at = nowMs() + 100;
        u.reschedule(new RelativeTime(100, 0), new RelativeTime(150, 0));
        awaitRuns(q, 3, 5000);
        u.stop();
        assertPeriodic(q, at, 150, 3);
        t.destroy();
        u.destroy();
    }

    @Test
    void lateStartIsPhasedWithoutLateStartCheck() throws Exception {
        // Started 1050 ms after its start time, with a 300 ms interval: the firing due at 900 ms
        // was missed, the next is due 150 ms from now.
        long first = nowMs() - 1050;
        Recorder back = new Recorder();
        PeriodicTimer b = new PeriodicTimer(inMs(-1050), new RelativeTime(300, 0), back);
        b.startNoCheck(false, PhasingPolicy.STRICT_PHASING);
        Recorder fwd = new Recorder();
        PeriodicTimer f = new PeriodicTimer(inMs(-1050), new RelativeTime(300, 0), fwd);
        f.startNoCheck(false, PhasingPolicy.ADJUST_FORWARD_PHASING);
        awaitRuns(back, 3, 5000);
        awaitRuns(fwd, 2, 5000);
        b.destroy();
        f.destroy();
        // Firings are due at 0, 300, 600, 900, 1200 and 1500 ms after first, and the timer starts
        // at 1050. Under strict phasing the missed 900 firing comes at once, before 1200, and
        // later runs hold the phase of first, so run 1 falls in [1200, 1300).
        assertTrue(back.times.get(0) < first + 1050 + 150, "missed firing not at once");
        assertTrue(back.times.get(1) >= first + 1200 && back.times.get(2) >= first + 1500);
        assertTrue(back.times.get(1) < first + 1300, "off the phase of the start time");
        // Under forward phasing nothing fires until the next phase, at 1200, and the next run
        // follows at 1500.
        assertTrue(fwd.times.get(0) >= first + 1200, "fired before the next phase");
        assertTrue(fwd.times.get(1) >= first + 1500);
    }
}

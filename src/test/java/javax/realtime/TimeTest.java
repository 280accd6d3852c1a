/*
 * Checks times held as milliseconds plus nanoseconds: how constructors and set normalise the pair,
 * arithmetic with its overflow checks, comparison and equality across RelativeTime and
 * AbsoluteTime, conversion against the realtime clock, HighResolutionTime.waitForObject, and the
 * counting semaphore SemHolder. assertTime compares both parts of a time and names the time in the
 * failure message.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import com.timesys.SemHolder;
import org.junit.jupiter.api.Test;

class TimeTest {

    static void assertTime(long ms, int ns, HighResolutionTime t) {
        assertEquals(ms, t.getMilliseconds(), "ms of " + t);
        assertEquals(ns, t.getNanoseconds(), "ns of " + t);
    }

    @Test
    void normalisation() {
        // Nanoseconds are brought into -999999..999999 with the same sign as the milliseconds: (1,
        // -1) becomes (0, 999999), (-1, 1) becomes (0, -999999), and 2500000 ns carries 2 ms,
        // leaving 500000.
        assertTime(0, 999999, new RelativeTime(1, -1));
        assertTime(0, -999999, new AbsoluteTime(-1, 1));
        assertTime(2, 500000, new RelativeTime(0, 2500000));
        RelativeTime r = new RelativeTime();
        // set normalises too: 3 ms minus 2000001 ns is 0.999999 ms.
        r.set(3, -2000001);
        assertTime(0, 999999, r);
        // A million nanoseconds would carry one more millisecond past Long.MAX_VALUE, which the
        // constructor refuses; 999999 needs no carry.
        assertThrows(IllegalArgumentException.class,
                     () -> new AbsoluteTime(Long.MAX_VALUE, 1000000));
        assertTime(Long.MAX_VALUE, 999999, new AbsoluteTime(Long.MAX_VALUE, 999999));
    }

    @Test
    void addSubtractCompare() {
        AbsoluteTime a = new AbsoluteTime(10, 999999);
        // 10 ms 999999 ns plus 2 ns carries into 11 ms 1 ns; a null destination gives a new time.
        assertTime(11, 1, a.add(new RelativeTime(0, 2), null));
        // The destination may be the time itself.
        assertSame(a, a.add(-11, 0, a));
        assertTime(0, -1, a);
        RelativeTime d = new RelativeTime();
        // 5 ms minus 6.5 ms is -1.5 ms, written into d.
        assertSame(d, new AbsoluteTime(5, 0).subtract(new AbsoluteTime(6, 500000), d));
        assertTime(-1, -500000, d);
        assertTime(1, 500000, new AbsoluteTime(6, 500000).subtract(new AbsoluteTime(5, 0), null));
        // Millisecond overflow, a nanosecond carry into it, and underflow below Long.MIN_VALUE
        // each throw ArithmeticException instead of wrapping.
        assertThrows(ArithmeticException.class,
                     () -> new AbsoluteTime(Long.MAX_VALUE, 0).add(1, 0, null));
        assertThrows(ArithmeticException.class,
                     () -> new AbsoluteTime(Long.MAX_VALUE, 999999).add(0, 1, null));
        assertThrows(ArithmeticException.class,
                     () -> new AbsoluteTime(Long.MIN_VALUE, 0).subtract(new AbsoluteTime(1, 0), null));

        // Two pairs equal after normalisation agree in compareTo, equals and hashCode.
        assertEquals(0, new RelativeTime(1, -1).compareTo(new RelativeTime(0, 999999)));
        assertEquals(new RelativeTime(1, -1), new RelativeTime(0, 999999));
        assertEquals(new RelativeTime(1, -1).hashCode(), new RelativeTime(0, 999999).hashCode());
        assertTrue(new AbsoluteTime(1, 0).compareTo(new AbsoluteTime(0, 999999)) > 0);
        // An absolute and a relative time with the same value are not equal, and comparing or
        // setting across the two classes throws ClassCastException.
        assertNotEquals(new AbsoluteTime(1, 0), new RelativeTime(1, 0));
        assertThrows(ClassCastException.class,
                     () -> new AbsoluteTime(1, 0).compareTo(new RelativeTime(1, 0)));
        assertThrows(ClassCastException.class, () -> new AbsoluteTime().set(new RelativeTime()));

        assertTrue(RelativeTime.isNegative(new RelativeTime(0, -1)));
        assertTrue(RelativeTime.isPositive(new RelativeTime(0, 1)));
        assertTrue(RelativeTime.isZero(new RelativeTime(0, 0)));
        assertFalse(RelativeTime.isPositive(new RelativeTime(-1, 0)));
        // 25 / 10 truncates to 2.
        assertEquals(2, new RelativeTime(25, 0).divideBy(10, 0));
        // Both lengths hold far more nanoseconds than a long can, yet the quotient is exact:
        // 4611686018427387903 ms is 3 × 1537228672809129301 ms.
        assertEquals(3, new RelativeTime(Long.MAX_VALUE / 2, 0).divideBy(Long.MAX_VALUE / 6, 0));
        // -2 ms and -500 ns make -2000000 - 500 = -2000500 ns.
        assertEquals(-2000500, new RelativeTime(-2, -500).getTotalNanoseconds());

        RelativeTime original = new RelativeTime(7, 7);
        // The later set on the clone leaves the original at 7 ms 7 ns.
        RelativeTime copy = (RelativeTime) original.clone();
        copy.set(8, 8);
        assertTime(7, 7, original);
    }

    @Test
    void conversionsOnTheRealtimeClock() {
        Clock clock = Clock.getRealtimeClock();
        AbsoluteTime now = clock.getTime(null);
        assertSame(clock, now.getClock());
        // Realtime clock readings are on the epoch scale, within a second of currentTimeMillis,
        // and they carry the clock they came from.
        assertTrue(Math.abs(now.getMilliseconds() - System.currentTimeMillis()) < 1000,
                   "not epoch time: " + now);
        AbsoluteTime later = clock.getTime(new AbsoluteTime());
        assertTrue(later.compareTo(now) >= 0);

        AbsoluteTime before = clock.getTime(null);
        // absolute() adds 200 ms to a clock reading taken between before and after, which bounds
        // due on both sides.
        AbsoluteTime due = new RelativeTime(200, 0).absolute(clock, null);
        AbsoluteTime after = clock.getTime(null);
        assertTrue(due.compareTo(before.add(200, 0, null)) >= 0);
        assertTrue(due.compareTo(after.add(200, 0, null)) <= 0);

        // With a null clock, what is left until due is positive and at most 200 ms, because a
        // little time has already passed.
        RelativeTime left = due.relative(null, new RelativeTime());
        assertTrue(left.compareTo(new RelativeTime(200, 0)) <= 0 && RelativeTime.isPositive(left),
                   "left " + left);
        // A time that has already passed gives a negative remainder.
        assertTrue(RelativeTime.isNegative(before.relative(clock, null)));
    }

    @Test
    void waitForObject() throws Exception {
        Object monitor = new Object();
        // The monitor is held around the waits, as Object.wait requires.
        synchronized (monitor) {
            long start = System.nanoTime();
            // A zero absolute time, long past, and a zero relative time both return at once, well
            // under 50 ms together.
            HighResolutionTime.waitForObject(monitor, new AbsoluteTime(0, 0));
            HighResolutionTime.waitForObject(monitor, new RelativeTime(0, 0));
            assertTrue(System.nanoTime() - start < 50000000L);
            start = System.nanoTime();
            // A deadline 100 ms ahead must wait at least 95 ms, which leaves 5 ms of slack, and
            // less than two seconds.
            HighResolutionTime.waitForObject(monitor, new RelativeTime(100, 0).absolute(null, null));
            long took = System.nanoTime() - start;
            assertTrue(took >= 95000000L && took < 2000000000L, "waited " + took);
        }
    }

    @Test
    void semaphoreBlocksUntilUp() throws Exception {
        SemHolder sem = new SemHolder(1);
        // Starting at one, the first tryDown takes the count to zero and the second fails without
        // blocking.
        assertTrue(sem.tryDown());
        assertFalse(sem.tryDown());
        assertEquals(0, sem.getCount());
        long[] downAt = new long[1];
        Thread waiter = new Thread(() -> {
            sem.down();
            downAt[0] = System.nanoTime();
        });
        waiter.start();
        Thread.sleep(100);
        // After 100 ms with the count at zero, the waiter must still be blocked in down.
        assertTrue(waiter.isAlive(), "down did not block");
        long upAt = System.nanoTime();
        sem.up();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // The waiter got past down only after up was called, and in doing so it took the count
        // back to zero.
        assertTrue(downAt[0] >= upAt);
        assertEquals(0, sem.getCount());
        // up with no waiter raises the count, here from 0 to 2.
        sem.up();
        sem.up();
        assertEquals(2, sem.getCount());
    }
}

package javax.realtime;

import java.time.Instant;

/**
 * The real-time clock: milliseconds and nanoseconds since the Unix epoch, read as the epoch time
 * taken once, when the clock is made, plus the progress of System.nanoTime() since then. The clock
 * is monotonic: it never steps back when the system time is set.
 */
final class RealtimeClock extends Clock {

    private final long baseTicks;
    private final long baseMillis;
    private final int baseNanos;

    RealtimeClock() {
        Instant now = Instant.now();
        baseTicks = System.nanoTime();
        // Example: epoch second 10 and nano 123456789 give baseMillis 10123 and baseNanos 456789.
        baseMillis = now.getEpochSecond() * 1000 + now.getNano() / 1000000;
        baseNanos = now.getNano() % 1000000;
    }

    public AbsoluteTime getTime(AbsoluteTime dest) {
        // A difference of two nanoTime readings stays right even if the counter wraps.
        long elapsed = System.nanoTime() - baseTicks;
        if (dest == null) {
            dest = new AbsoluteTime();
        }
        // The nanos passed here can reach 1999999, since baseNanos and the elapsed remainder each
        // go up to 999999.
        dest.set(baseMillis + elapsed / 1000000, (int) (baseNanos + elapsed % 1000000), this);
        return dest;
    }
}

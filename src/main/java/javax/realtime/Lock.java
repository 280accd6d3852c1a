package javax.realtime;

/**
 * The monitor object on which a real-time thread waits for the arrival of its releases.
 */
final class Lock {
}

package javax.realtime;

/**
 * One arrival in a DeadlineQueue: the absolute deadline of a release, linked to the next arrival.
 */
final class ArrivalElement {
    /**
     * Final, so each element keeps its AbsoluteTime, which is set in place.
     */
    final AbsoluteTime time = new AbsoluteTime();
    ArrivalElement next;
}

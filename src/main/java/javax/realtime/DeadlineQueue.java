package javax.realtime;

/**
 * The absolute deadlines of a thread's arrivals, in arrival order. The element of the release now
 * running is workingDeadline; the arrivals not yet taken follow it, linked through next, so the
 * deadline timer can walk from one to the next. Elements of finished releases are kept and
 * handed out again by newElement. The releasing thread and the released one both use the queue,
 * so its methods hold its lock.
 */
final class DeadlineQueue {

    // the release now running; null before the first
    ArrivalElement workingDeadline;

    // the pending arrivals, head to tail; tail is the working element when none is pending
    private ArrivalElement head;
    private ArrivalElement tail;
    private int size = 0;

    // elements of finished releases, for reuse
    private ArrivalElement free;

    synchronized ArrivalElement newElement() {
        ArrivalElement e = free;
        if (e == null)
            return new ArrivalElement();
        // Pops an element from the free list and clears its link, so a reused element carries no
        // stale next.
        free = e.next;
        e.next = null;
        return e;
    }

    /**
     * Appends a pending arrival.
     */
    synchronized void insert(ArrivalElement e) {
        // A reused or finished element must not bring its old links into the queue.
        e.next = null;
        if (tail != null)
            tail.next = e;
        tail = e;
        if (head == null)
            head = e;
        size++;
    }

    /**
     * The newest arrival: the last pending one, or the running release when none is pending.
     */
    synchronized ArrivalElement getTail() {
        return tail;
    }

    /**
     * The number of pending arrivals.
     */
    synchronized int size() {
        return size;
    }

    /**
     * The oldest pending arrival becomes the running release; the element of the release before
     * it is kept for reuse. With no arrival pending, there is no working element.
     */
    synchronized void moveHeadToWorking() {
        ArrivalElement done = workingDeadline;
        workingDeadline = head;
        if (head != null) {
            head = head.next;
            size--;
        }
        // With nothing pending, tail points at the working element, or is null, so the next insert
        // links after it and the deadline timer can walk on.
        if (head == null)
            tail = workingDeadline;
        if (done != null) {
            // The finished element leaves the queue for the free list; its next now links free
            // elements only.
            done.next = free;
            free = done;
        }
    }
}

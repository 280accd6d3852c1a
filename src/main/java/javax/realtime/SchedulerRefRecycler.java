package javax.realtime;

/**
 * The set of threads bound to a parameter object, in binding order. Holders of removed threads
 * are kept past the end of the array and used again, so binding and unbinding in a steady state
 * allocate nothing.
 */
final class SchedulerRefRecycler {

    private SchedRefHolder[] holders = new SchedRefHolder[4];
    // holders[0..count) are in use; the non-null ones after them are free
    private int count = 0;

    /**
     * Adds a holder for the thread, filled from its current state, and returns it.
     */
    synchronized SchedRefHolder add(RealtimeThread so) {
        if (count == holders.length) {
            // The array starts at 4, so doubling never begins from zero: 4, 8, 16 and so on.
            SchedRefHolder[] bigger = new SchedRefHolder[count * 2];
            System.arraycopy(holders, 0, bigger, 0, count);
            holders = bigger;
        }
        // A slot past count may hold a freed holder; it is used again before a new one is made.
        SchedRefHolder h = holders[count];
        if (h == null) {
            h = new SchedRefHolder();
            holders[count] = h;
        }
        count++;
        h.so = so;
        h.sched = so.getScheduler();
        h.hash = System.identityHashCode(so);
        h.execEnv = so.getExecEnv();
        h.threadId = so.getThreadId();
        return h;
    }

    synchronized SchedRefHolder find(RealtimeThread so) {
        for (int i = 0; i < count; i++) {
            if (holders[i].so == so)
                return holders[i];
        }
        return null;
    }

    /**
     * Removes the thread's holder, keeping the order of the others. Removing a thread that is
     * not in the set does nothing.
     */
    synchronized void remove(RealtimeThread so) {
        for (int i = 0; i < count; i++) {
            SchedRefHolder h = holders[i];
            if (h.so == so) {
                // Shifts the later holders down one. Example: with count 3, removing index 0 moves
                // two holders.
                System.arraycopy(holders, i + 1, holders, i, count - i - 1);
                count--;
                // The freed holder lets go of the thread and waits for reuse.
                h.so = null;
                h.sched = null;
                // This overwrites the stale copy of the last holder that the shift left behind, so
                // no holder is in the array twice.
                holders[count] = h;
                return;
            }
        }
    }

    synchronized SchedRefHolder elementAt(int index) {
        // Checked against count, not the array length, so free holders are never handed out.
        if (index < 0 || index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        return holders[index];
    }

    synchronized int size() {
        return count;
    }
}

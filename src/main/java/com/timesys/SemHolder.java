package com.timesys;

/**
 * A counting semaphore. down() waits for a count and is not ended by an interrupt: the interrupt
 * status is kept and set again when it returns.
 */
public class SemHolder {

    private int count;

    public SemHolder(int count) {
        this.count = count;
    }

    public synchronized void down() {
        boolean interrupted = false;
        // The count is checked again after each wake-up, because another thread may have taken the
        // count first.
        while (count == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        count--;
        if (interrupted) {
            // The interrupt status is set again only after the count is taken, so callers still
            // see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Takes a count if there is one, without waiting; returns whether it did. */
    public synchronized boolean tryDown() {
        if (count == 0) {
            return false;
        }
        count--;
        return true;
    }

    public synchronized void up() {
        count++;
        // One count was added, so waking one waiter is enough. That waiter checks the count again.
        notify();
    }

    public synchronized int getCount() {
        return count;
    }
}

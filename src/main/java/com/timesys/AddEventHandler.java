package com.timesys;

import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;

/**
 * The handler of a queue's data-added event: each firing wakes the threads that wait on that
 * event. A queue makes it with MemoryArea.newInstance, hence the public no-argument constructor.
 */
public class AddEventHandler extends AsyncEventHandler {

    private AsyncEvent event;

    public AddEventHandler() {
        super();
    }

    /**
     * Sets the event this handler serves.
     */
    public void setEvent(AsyncEvent event) {
        this.event = event;
    }

    public void handleAsyncEvent() {
        // Read once, so that a setEvent between the null check and the lock cannot change which
        // event is notified.
        AsyncEvent e = event;
        if (e != null) {
            // notifyAll needs the event's monitor, and waiters must wait on that same event
            // object.
            synchronized (e) {
                e.notifyAll();
            }
        }
    }
}

package javax.realtime;

/**
 * A real-time thread that does not use the heap. Events made where the heap is not the current
 * memory area deliver through one of these, in immortal memory.
 */
public class NoHeapRealtimeThread extends RealtimeThread {

    /**
     * Package-private, so only this package makes these threads. Every argument goes to
     * RealtimeThread unchanged.
     */
    NoHeapRealtimeThread(SchedulingParameters scheduling, ReleaseParameters release,
                         MemoryParameters memory, MemoryArea area,
                         ProcessingGroupParameters group, Runnable logic,
                         boolean isScopeDaemon, AEHImpl assocAeh) {
        super(scheduling, release, memory, area, group, logic, isScopeDaemon, assocAeh);
    }
}

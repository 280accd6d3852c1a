package javax.realtime;

/**
 * Memory limits of a schedulable: the most it may allocate in its initial memory area and in
 * immortal memory. NO_MAX means no limit.
 */
public class MemoryParameters {

    public static final long NO_MAX = -1;

    private long maxMemoryArea;

    // the set of bound schedulables
    private SchedulerRefRecycler schedSet = new SchedulerRefRecycler();

    public MemoryParameters(long maxMemoryArea, long maxImmortal) {
        // NO_MAX (-1) is the only negative value accepted, and zero is a valid limit. The same
        // rule applies to maxImmortal.
        if (maxMemoryArea < 0 && maxMemoryArea != NO_MAX)
            throw new IllegalArgumentException("Invalid maximum memory area size");
        if (maxImmortal < 0 && maxImmortal != NO_MAX)
            throw new IllegalArgumentException("Invalid maximum immortal size");
        this.maxMemoryArea = maxMemoryArea;
    }

    public long getMaxMemoryArea() {
        return maxMemoryArea;
    }

    // A thread is bound once; binding it again when it starts keeps one entry.
    synchronized void bind(RealtimeThread so) {
        if (schedSet.find(so) == null)
            schedSet.add(so);
    }

    synchronized void unbind(RealtimeThread so) {
        schedSet.remove(so);
    }
}

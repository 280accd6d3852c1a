package javax.realtime;

/**
 * The monitor control policy of priority inheritance: a thread holding the monitor runs at the
 * highest priority of the threads waiting for it.
 */
public class PriorityInheritance extends MonitorControl {

    private static final PriorityInheritance instance = new PriorityInheritance();

    /**
     * Private, so instance() returns the only object of this class.
     */
    private PriorityInheritance() {
    }

    public static PriorityInheritance instance() {
        return instance;
    }
}

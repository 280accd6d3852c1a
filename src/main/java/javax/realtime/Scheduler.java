package javax.realtime;

import java.util.ArrayList;

/**
 * A scheduler runs schedulable objects and keeps a feasibility set: the schedulables admitted to
 * its feasibility analysis, each with the load its release parameters add (cost over period, or
 * over the minimum interarrival time for sporadic ones). Every change of a feasibility set is
 * made under one lock, the Scheduler class object, which the parameter objects also take.
 */
public abstract class Scheduler {

    /**
     * An admitted schedulable, the key its bound parameter objects know it by, and its load.
     */
    private static final class Admitted {
        final Schedulable so;
        final long hash;
        double load;

        Admitted(Schedulable so, double load) {
            this.so = so;
            this.hash = System.identityHashCode(so);
            this.load = load;
        }
    }

    private final ArrayList<Admitted> feasibilitySet = new ArrayList<Admitted>();

    protected Scheduler() {
    }

    public static Scheduler getDefaultScheduler() {
        return PriorityScheduler.instance();
    }

    protected abstract boolean addToFeasibility(Schedulable schedulable);

    protected abstract boolean removeFromFeasibility(Schedulable schedulable);

    public abstract boolean isFeasible();

    public abstract boolean setIfFeasible(Schedulable schedulable,
                                          ReleaseParameters release,
                                          MemoryParameters memory);

    public abstract boolean setIfFeasible(Schedulable schedulable,
                                          ReleaseParameters release,
                                          MemoryParameters memory,
                                          ProcessingGroupParameters group);

    public abstract boolean setIfFeasible(Schedulable schedulable,
                                          SchedulingParameters scheduling,
                                          ReleaseParameters release,
                                          MemoryParameters memory,
                                          ProcessingGroupParameters group);

    public abstract void fireSchedulable(Schedulable schedulable);

    public abstract String getPolicyName();

    // whether this scheduler accepts the values; must not throw
    abstract boolean validParameters(SchedulingParameters scheduling);

    abstract boolean validParameters(ReleaseParameters release);

    abstract boolean validParameters(ReleaseParameters release,
                                     ProcessingGroupParameters group);

    /**
     * The load that release parameters add: cost over period for periodic ones, cost over the
     * minimum interarrival time for sporadic ones, none for other aperiodic ones.
     */
    static double loadOf(ReleaseParameters rp) {
        double interval;
        if (rp instanceof PeriodicParameters) {
            PeriodicParameters pp = (PeriodicParameters) rp;
            interval = pp.getPeriodMillis() * 1e6 + pp.getPeriodNanos();
        } else if (rp instanceof SporadicParameters) {
            SporadicParameters sp = (SporadicParameters) rp;
            interval = sp.getMitMillis() * 1e6 + sp.getMitNanos();
        } else {
            return 0;
        }
        return (rp.getCostMillis() * 1e6 + rp.getCostNanos()) / interval;
    }

    /**
     * The sum of the loads of the admitted schedulables.
     */
    double getLoad() {
        synchronized (Scheduler.class) {
            double load = 0;
            for (int i = 0; i < feasibilitySet.size(); i++)
                load += feasibilitySet.get(i).load;
            return load;
        }
    }

    private Admitted find(long hash) {
        for (int i = 0; i < feasibilitySet.size(); i++) {
            if (feasibilitySet.get(i).hash == hash)
                return feasibilitySet.get(i);
        }
        return null;
    }

    private int indexOf(Schedulable so) {
        for (int i = 0; i < feasibilitySet.size(); i++) {
            if (feasibilitySet.get(i).so == so)
                return i;
        }
        return -1;
    }

    /**
     * Admits the schedulable with its current release parameters; admitting it again changes
     * nothing.
     *
     * @return whether the feasibility set is feasible with it.
     */
    final boolean internalAddToFeasibility(Schedulable so) {
        synchronized (Scheduler.class) {
            if (indexOf(so) < 0)
                feasibilitySet.add(new Admitted(so, loadOf(so.getReleaseParameters())));
            return isFeasible();
        }
    }

    /**
     * @return false if the schedulable was not admitted.
     */
    final boolean internalRemoveFromFeasibility(Schedulable so) {
        synchronized (Scheduler.class) {
            int i = indexOf(so);
            if (i < 0)
                return false;
            feasibilitySet.remove(i);
            return true;
        }
    }

    final boolean internalSetIfFeasible(Schedulable so, ReleaseParameters release,
                                        MemoryParameters memory) {
        return internalSetIfFeasible(so, so.getSchedulingParameters(), release, memory,
                                     so.getProcessingGroupParameters());
    }

    final boolean internalSetIfFeasible(Schedulable so, ReleaseParameters release,
                                        MemoryParameters memory,
                                        ProcessingGroupParameters group) {
        return internalSetIfFeasible(so, so.getSchedulingParameters(), release, memory, group);
    }

    /**
     * Values this scheduler does not accept, or a load that leaves the set infeasible, change
     * nothing and give false. Otherwise the schedulable takes the parameters that differ from its
     * own; null ones stand for the defaults, as in its setters.
     */
    final boolean internalSetIfFeasible(Schedulable so, SchedulingParameters scheduling,
                                        ReleaseParameters release, MemoryParameters memory,
                                        ProcessingGroupParameters group) {
        synchronized (Scheduler.class) {
            if ((scheduling != null && !validParameters(scheduling))
                || !validParameters(release, group))
                return false;
            Admitted a = find(System.identityHashCode(so));
            double oldLoad = 0;
            if (a != null) {
                oldLoad = a.load;
                a.load = loadOf(release);
            }
            if (!isFeasible()) {
                if (a != null)
                    a.load = oldLoad;
                return false;
            }
            // A parameter object already in place is not set again, which would unbind and bind
            // the schedulable while a caller may be walking that object's bound set.
            if (scheduling != so.getSchedulingParameters())
                so.setSchedulingParameters(scheduling);
            if (release != so.getReleaseParameters())
                so.setReleaseParameters(release);
            if (memory != so.getMemoryParameters())
                so.setMemoryParameters(memory);
            if (group != so.getProcessingGroupParameters())
                so.setProcessingGroupParameters(group);
            return true;
        }
    }

    /**
     * Asked by release parameters whose values were just changed, for the schedulable this
     * scheduler knows by hash. A refusal leaves its load as it was.
     */
    boolean setReleaseParametersIfFeasible(ReleaseParameters release, long hash) {
        synchronized (Scheduler.class) {
            if (!validParameters(release))
                return false;
            Admitted a = find(hash);
            // A schedulable outside the feasibility set adds no load.
            if (a == null)
                return true;
            double oldLoad = a.load;
            a.load = loadOf(release);
            if (isFeasible())
                return true;
            a.load = oldLoad;
            return false;
        }
    }

    /**
     * The schedulable known by hash has these release parameters now, changed without a
     * feasibility check: its load follows them.
     */
    void releaseParametersChanged(ReleaseParameters release, long hash) {
        synchronized (Scheduler.class) {
            Admitted a = find(hash);
            if (a != null)
                a.load = loadOf(release);
        }
    }
}

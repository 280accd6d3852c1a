package javax.realtime;

import java.math.BigInteger;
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
        BigInteger[] load;

        Admitted(Schedulable so, BigInteger[] load) {
            this.so = so;
            // Taken once at admission; an object's identity hash code never changes during its
            // life.
            this.hash = System.identityHashCode(so);
            this.load = load;
        }
    }

    /**
     * Raw list of Admitted, read and changed only under the Scheduler.class lock.
     */
    private final ArrayList feasibilitySet = new ArrayList();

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
     * The load that release parameters add, as the fraction {cost, interval} in nanoseconds: cost
     * over period for periodic ones, cost over the minimum interarrival time for sporadic ones,
     * none for other aperiodic ones.
     */
    static BigInteger[] loadOf(ReleaseParameters rp) {
        BigInteger interval;
        if (rp instanceof PeriodicParameters) {
            PeriodicParameters pp = (PeriodicParameters) rp;
            interval = RelativeTime.totalNanos(pp.getPeriodMillis(), pp.getPeriodNanos());
        } else if (rp instanceof SporadicParameters) {
            SporadicParameters sp = (SporadicParameters) rp;
            interval = RelativeTime.totalNanos(sp.getMitMillis(), sp.getMitNanos());
        } else {
            // Zero over one adds nothing to the sum and leaves its denominator as it was.
            return new BigInteger[] {BigInteger.ZERO, BigInteger.ONE};
        }
        return new BigInteger[] {RelativeTime.totalNanos(rp.getCostMillis(), rp.getCostNanos()),
                                 interval};
    }

    /**
     * The sum of the loads of the admitted schedulables. The fractions are summed exactly, so
     * loads that add up to one give exactly 1.0, and a sum above one gives more than 1.0.
     */
    double getLoad() {
        synchronized (Scheduler.class) {
            BigInteger num = BigInteger.ZERO;
            BigInteger den = BigInteger.ONE;
            for (int i = 0; i < feasibilitySet.size(); i++) {
                BigInteger[] load = ((Admitted) feasibilitySet.get(i)).load;
                // Running sum a/b + c/d = (a*d + c*b)/(b*d), reduced by the gcd each step so the
                // numbers stay small. Example: 1/4 then 1/3 gives 7/12.
                num = num.multiply(load[1]).add(load[0].multiply(den));
                den = den.multiply(load[1]);
                BigInteger gcd = num.gcd(den);
                num = num.divide(gcd);
                den = den.divide(gcd);
            }
            double load = num.doubleValue() / den.doubleValue();
            // doubleValue can round a sum just above one down to 1.0. Forcing the next double up
            // keeps any excess visible as a value above 1.0.
            return num.compareTo(den) > 0 ? Math.max(load, Math.nextUp(1.0)) : load;
        }
    }

    /**
     * The first admitted schedulable with this hash is returned.
     */
    private Admitted find(long hash) {
        for (int i = 0; i < feasibilitySet.size(); i++) {
            if (((Admitted) feasibilitySet.get(i)).hash == hash)
                return (Admitted) feasibilitySet.get(i);
        }
        return null;
    }

    private int indexOf(Schedulable so) {
        for (int i = 0; i < feasibilitySet.size(); i++) {
            if (((Admitted) feasibilitySet.get(i)).so == so)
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
            // The load is taken from the release parameters at admission; null release parameters
            // add no load.
            if (indexOf(so) < 0)
                feasibilitySet.add(new Admitted(so, loadOf(so.getReleaseParameters())));
            // The schedulable stays admitted even when the set is then infeasible.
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
            // A null scheduling is not checked; release and group go to validParameters as given,
            // null included.
            if ((scheduling != null && !validParameters(scheduling))
                || !validParameters(release, group))
                return false;
            // Found by hash, where indexOf compares identity.
            Admitted a = find(System.identityHashCode(so));
            BigInteger[] oldLoad = null;
            if (a != null) {
                oldLoad = a.load;
                // The new load is tried in place; a schedulable not admitted is checked against
                // the set as it is.
                a.load = loadOf(release);
            }
            if (!isFeasible()) {
                // The old load is put back before refusing, so a refusal leaves the set unchanged.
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
            BigInteger[] oldLoad = a.load;
            a.load = loadOf(release);
            if (isFeasible())
                return true;
            // Restored before refusing, as in internalSetIfFeasible.
            a.load = oldLoad;
            return false;
        }
    }

    /**
     * The schedulable known by hash has these release parameters now, changed without a
     * feasibility check: its load follows them.
     */
    void releaseParametersChanged(ReleaseParameters release, long hash) {
        // No validity or feasibility check here; an unadmitted schedulable is ignored.
        synchronized (Scheduler.class) {
            Admitted a = find(hash);
            if (a != null)
                a.load = loadOf(release);
        }
    }
}

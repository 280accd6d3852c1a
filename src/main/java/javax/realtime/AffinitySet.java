package javax.realtime;

import java.util.BitSet;

/**
 * A set of processors, as a bit set indexed by processor number. A real-time thread runs on its
 * effective set: its own, or, in a processing group, the intersection with the group's. The VM
 * applies the effective set to the thread's native thread.
 */
public final class AffinitySet {

    final BitSet affinityBitSet;

    /**
     * Read from the VM once, when the class is initialised.
     */
    private static final int maxProcessorNumber = getMaximumProcessorNumber0();

    // The processors that this process may run on, read once from the VM.
    private static final AffinitySet allProcessors =
        new AffinitySet(BitSet.valueOf(getAvailableProcessors0()));

    private AffinitySet(BitSet set) {
        affinityBitSet = set;
    }

    /**
     * Returns a set of the processors in bitSet. The bit set is copied.
     */
    public static AffinitySet generate(BitSet bitSet) {
        if (bitSet == null)
            throw new NullPointerException("Null bit set");
        // Cloned, so that later changes to the caller's bit set do not change this set.
        return new AffinitySet((BitSet) bitSet.clone());
    }

    static int bitSetCardinality(BitSet set) {
        return set.cardinality();
    }

    static int getMaximumProcessorNumber() {
        return maxProcessorNumber;
    }

    static AffinitySet getAllProcessors() {
        return allProcessors;
    }

    // Heap and no-heap threads, and processing groups, may run on every processor by default.
    static AffinitySet getHeapSoDefaultAffinity() {
        // All three defaults return one shared object, so changing its bit set would change every
        // default.
        return allProcessors;
    }

    static AffinitySet getNoHeapSoDefaultAffinity() {
        return allProcessors;
    }

    static AffinitySet getPGroupDefaultAffinity() {
        return allProcessors;
    }

    /**
     * Applies set to a real-time thread. A thread that has not started yet keeps the set in its
     * own fields and gets it when it starts; one that has ended is left alone.
     */
    static void setAffinity(RealtimeThread thread, AffinitySet set) {
        // A thread that is not alive has either not started or has ended. In both cases nothing is
        // applied to a native thread here.
        if (thread.isAlive())
            setAffinity0(thread, set.affinityBitSet.toLongArray());
    }

    /**
     * Applies set to a thread that is not a real-time thread.
     */
    static void setAffinity(Thread thread, AffinitySet set) throws ProcessorAffinityException {
        // A false result from the VM becomes the checked exception.
        if (!setAffinity0(thread, set.affinityBitSet.toLongArray()))
            throw new ProcessorAffinityException("Cannot set the affinity of " + thread);
    }

    private static native int getMaximumProcessorNumber0();

    private static native long[] getAvailableProcessors0();

    private static native boolean setAffinity0(Thread thread, long[] processors);
}

package com.timesys;

import javax.realtime.PriorityScheduler;

/**
 * The priority scheduler of the threads that serve the system, such as the no-heap event
 * dispatchers, kept apart from the default scheduler. It also gives the top priority of the
 * fixed-priority range.
 */
public class HighPriorityScheduler extends PriorityScheduler {

    // A constant, so that PriorityScheduler's static initialiser can read it while this class,
    // its subclass, is not yet initialised, whichever of the two is loaded first.
    private static final int MAX_RT_PRIORITY = 98;

    private static HighPriorityScheduler instance;

    protected HighPriorityScheduler() {
        super();
    }

    /**
     * Made on first use, not in the static initialiser, which may run while PriorityScheduler's
     * own is still under way.
     */
    public static synchronized HighPriorityScheduler instance() {
        // The method is synchronized, so concurrent first calls still make only one instance.
        if (instance == null)
            instance = new HighPriorityScheduler();
        return instance;
    }

    public static int getMaxRtPriority() {
        // Reads the constant, so this works before instance() has ever been called.
        return MAX_RT_PRIORITY;
    }
}

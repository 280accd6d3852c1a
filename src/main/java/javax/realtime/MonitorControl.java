package javax.realtime;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A policy that controls how threads contend for a monitor. The policy set for a monitor is
 * recorded with it, for the VM to apply when threads block on that monitor.
 */
public abstract class MonitorControl {

    /**
     * Weak keys, so recording a policy does not keep its monitor alive.
     */
    private static final Map policies = new WeakHashMap();

    MonitorControl() {
    }

    /** Sets the policy of the given monitor. */
    public static void setMonitorControl(Object monitor, MonitorControl policy) {
        if (monitor == null || policy == null) {
            throw new IllegalArgumentException("Null monitor or policy");
        }
        // WeakHashMap is not synchronized, so every access holds its lock. A second set replaces
        // the earlier policy.
        synchronized (policies) {
            policies.put(monitor, policy);
        }
    }
}

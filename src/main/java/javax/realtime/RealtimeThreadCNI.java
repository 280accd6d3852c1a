package javax.realtime;

/**
 * Calls into the VM about the calling real-time thread's stack of memory areas.
 */
final class RealtimeThreadCNI {

    /**
     * Only static natives; no instance is ever made.
     */
    private RealtimeThreadCNI() {
    }

    /**
     * Pops the top of the calling thread's stack of memory areas, whatever its type, without
     * touching a scope's reference counts.
     */
    static native void popAnyMemoryArea();
}

package javax.realtime;

/**
 * The memory area of the Java heap, where the garbage collector reclaims objects. There is one
 * instance.
 */
public final class HeapMemory extends MemoryArea {

    /**
     * Built during class initialization; the private constructor keeps it the only instance.
     */
    private static final HeapMemory theInstance = new HeapMemory();

    private HeapMemory() {
        super(null);
        // Registered in the constructor, so the VM knows the area before instance() can return it.
        registerArea0();
    }

    /**
     * Returns the heap memory area.
     */
    public static HeapMemory instance() {
        return theInstance;
    }

    /**
     * A no-heap real-time thread may not use the heap.
     */
    boolean reachableMemory() {
        return !(Thread.currentThread() instanceof NoHeapRealtimeThread);
    }

    public String toString() {
        return "HeapMemory";
    }

    /**
     * Tells the VM that this object is the heap area; the object itself lives in immortal memory.
     */
    private native void registerArea0();
}

package javax.realtime;

/**
 * The memory area whose objects live until the program ends; class initialization allocates in
 * it. There is one instance.
 */
public final class ImmortalMemory extends MemoryArea {

    /**
     * Built during class initialization; the private constructor keeps it the only instance.
     */
    private static final ImmortalMemory theInstance = new ImmortalMemory();

    private ImmortalMemory() {
        super(null);
        // Registered in the constructor, so the VM knows the area before instance() returns it.
        registerArea0();
    }

    /**
     * Returns the immortal memory area.
     */
    public static ImmortalMemory instance() {
        return theInstance;
    }

    public String toString() {
        return "ImmortalMemory";
    }

    /**
     * Tells the VM that this object is the immortal area; the object itself lives in it.
     */
    private native void registerArea0();
}

package javax.realtime;

/**
 * Unchecked exception for a memory range that another memory area or mapping already uses.
 */
public class MemoryInUseException extends RuntimeException {
    /**
     * Same as the constructor with a message, but with no detail message.
     */
    public MemoryInUseException() {
        super();
    }

    public MemoryInUseException(String s) {
        super(s);
    }

    /**
     * Fixed so that serialized forms stay compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
}

package javax.realtime;

/**
 * Unchecked exception for a memory type that conflicts with the memory at the requested range.
 */
public class MemoryTypeConflictException extends RuntimeException {
    public MemoryTypeConflictException() {
        super();
    }

    public MemoryTypeConflictException(String s) {
        super(s);
    }

    /**
     * Fixed so that serialized forms stay compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
}

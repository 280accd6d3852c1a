package javax.realtime;

/**
 * Checked exception for a store that the memory scope rules forbid.
 */
public class MemoryScopeException extends Exception {
    public MemoryScopeException() {
        super();
    }

    public MemoryScopeException(String s) {
        super(s);
    }

    /**
     * Fixed so that serialized forms stay compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
}

package javax.realtime;

/**
 * Checked exception for a processor affinity that cannot be set.
 */
public class ProcessorAffinityException extends Exception {
    public ProcessorAffinityException() {
        super();
    }

    public ProcessorAffinityException(String s) {
        super(s);
    }

    /**
     * Fixed so that serialized forms stay compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
}

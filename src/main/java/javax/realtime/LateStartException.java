package javax.realtime;

/**
 * Checked exception for a start time that has already passed under strict phasing.
 */
public class LateStartException extends Exception {
    public LateStartException() {
        super();
    }

    public LateStartException(String s) {
        super(s);
    }

    /**
     * A fixed serial version keeps serialized instances readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
}

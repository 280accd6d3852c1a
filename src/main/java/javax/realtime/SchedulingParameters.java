package javax.realtime;

/**
 * Base of the parameters that tell a scheduler how to order schedulable objects.
 */
public abstract class SchedulingParameters implements Cloneable {

    public SchedulingParameters() {
    }

    /**
     * A shallow copy; subclasses detach what must not be shared. The class is Cloneable, so the
     * checked exception of Object.clone cannot happen.
     */
    public Object clone() {
        try {
            // Fields are copied as they are; referenced objects are shared with the copy.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }
}

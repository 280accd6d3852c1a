package javax.realtime;

/**
 * A RawFloatAccessFactory object enables float-only access to a memory name. Factory objects of
 * this type are added to the access table under their name.
 */
public interface RawFloatAccessFactory {

  /**
   * Returns the name that correlates the access type with this factory. Each name must be
   * unique, and the name object needs to be in immortal memory.
   * @return the type of access supported by this factory.
   */
  public RawMemoryName getName();
}

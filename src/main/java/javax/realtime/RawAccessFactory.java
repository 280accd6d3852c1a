package javax.realtime;

/**
 * A RawAccessFactory object creates float and scalar access objects for one memory name.
 * Factory objects of this type are added to the access table by
 * RawMemoryFloatAccess.registerFPAccessFactory, and used by createFpAccessInstance.
 */
public interface RawAccessFactory {

  /**
   * Returns the name that correlates the access type with this factory. Each name must be
   * unique, and the name object needs to be in immortal memory.
   * @return the type of access supported by this factory.
   */
  public RawMemoryName getName();

  /**
   * Returns a new access object for the memory named by this factory, starting at base with the
   * given size.
   *
   * @param base the offset into the type
   * @param size the amount of memory requested
   * @return a new RawAccess
   */
  public RawAccess newRawAccess(long base, long size);
}

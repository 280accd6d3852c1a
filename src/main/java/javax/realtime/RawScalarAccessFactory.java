package javax.realtime;

/**
 * A RawScalarAccessFactory object enables access to a specific physical memory type.
 * Used in combination with RawMemoryAccess create method.
 * Factory objects of this type are added to the access table via
 * the static  RawMemoryAccess.registerAccessFactory method.
 */
public interface RawScalarAccessFactory {

  /**
   * Returns a new RawScalarAccess object for the memory modeled by this factory's name, starting at base with the given size.
   *
   * @param base the offset into the type
   * @param size the amount of memory requested
   * @return a new RawScalarAccess
   */
  public RawScalarAccess newRawScalarAccess(long base, long size);

  /**
   * Returns a name reference to correlate the access type with the factory. Each Name must be unique.
   * The name object needs to be in immortal memory.
   * @return the type of access supported by this factory.
   */
  public RawMemoryName getName();
}

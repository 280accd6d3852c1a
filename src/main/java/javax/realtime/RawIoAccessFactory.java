package javax.realtime;

/**
 * The access factory of the I/O space, registered by RawMemoryAccess under IO_ACCESS. Its access
 * objects are RawMemoryAccess objects mapped over I/O addresses. RawMemoryAccess's static
 * initializer makes the factory and its name, so both are in immortal memory.
 */
final class RawIoAccessFactory implements RawScalarAccessFactory {

  private final PhysicalMemoryName name = new PhysicalMemoryName() {
    public String toString() {
      return "IO_ACCESS";
    }
  };

  /**
   * A base of 0 lets the memory manager choose one.
   */
  public RawScalarAccess newRawScalarAccess(long base, long size) {
    return new RawMemoryAccess(name, base, size);
  }

  public RawMemoryName getName() {
    return name;
  }
}

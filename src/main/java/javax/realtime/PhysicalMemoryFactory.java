package javax.realtime;

/**
 * The access factory of the physical memory, registered by RawMemoryAccess under MEM_ACCESS. Its
 * access objects are RawMemoryAccess objects mapped over physical memory. RawMemoryAccess's static
 * initializer makes the factory and its name, so both are in immortal memory.
 */
final class PhysicalMemoryFactory implements RawScalarAccessFactory {

  private final PhysicalMemoryName name = new PhysicalMemoryName() {
    public String toString() {
      return "MEM_ACCESS";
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

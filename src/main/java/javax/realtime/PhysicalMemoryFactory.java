package javax.realtime;

/**
 * The access factory of the physical memory, registered by RawMemoryAccess under MEM_ACCESS. Its
 * access objects are RawMemoryAccess objects mapped over physical memory. RawMemoryAccess's static
 * initializer makes the factory and its name, so both are in immortal memory.
 */
class PhysicalMemoryFactory implements RawScalarAccessFactory {

  private final PhysicalMemoryName name;

  PhysicalMemoryFactory() {
    // The default factory's name prints as MEM_ACCESS.
    this("MEM_ACCESS");
  }

  /**
   * A factory with a name of its own, which prints as label.
   */
  PhysicalMemoryFactory(String label) {
    // A new anonymous object per factory, so two factories never share a name object, even with
    // the same label.
    name = new PhysicalMemoryName() {
      public String toString() {
        return label;
      }
    };
  }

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

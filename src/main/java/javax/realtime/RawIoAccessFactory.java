package javax.realtime;

/**
 * The access factory of the I/O space, registered by RawMemoryAccess under IO_ACCESS. Its access
 * objects are RawMemoryAccess objects mapped over I/O addresses. RawMemoryAccess's static
 * initializer makes the factory and its name, so both are in immortal memory.
 */
final class RawIoAccessFactory extends PhysicalMemoryFactory {

  RawIoAccessFactory() {
    // The label only sets how the name prints. The name object is distinct from the physical
    // memory factory's.
    super("IO_ACCESS");
  }
}

package javax.realtime;

/**
 * PhysicalMemoryName names a type of physical memory: a RawMemoryName that the physical memory
 * manager can map. RawMemoryAccess.MEM_ACCESS names the physical memory and
 * RawMemoryAccess.IO_ACCESS the I/O space.
 */
public interface PhysicalMemoryName extends RawMemoryName {

}

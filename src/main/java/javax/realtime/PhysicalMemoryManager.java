package javax.realtime;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * PhysicalMemoryManager maps ranges of physical memory for raw memory access objects and physical
 * memory areas, and checks each request against the memory at its range. It knows two types of
 * memory: RawMemoryAccess.MEM_ACCESS, the physical memory, and RawMemoryAccess.IO_ACCESS, the I/O
 * space. The VM supplies the two regions and the mappings; the manager keeps the mapped ranges.
 * A range given to a physical memory area is in use while the area lives, since the area's
 * objects are there: no other mapping may overlap it. Raw access objects may share a range, and
 * then see each other's writes.
 */
final class PhysicalMemoryManager {

  /**
   * Bases that the manager chooses are multiples of this, the width of the widest scalar.
   */
  private static final long ALIGNMENT = 8;

  /**
   * A mapped range. area is true when it belongs to a physical memory area.
   */
  private static final class Mapping {
    /**
     * A physical range of size bytes from base, mapped at virtAddress.
     */
    final long base;
    final long size;
    final long virtAddress;
    final boolean area;

    Mapping(long base, long size, long virtAddress, boolean area) {
      this.base = base;
      this.size = size;
      this.virtAddress = virtAddress;
      this.area = area;
    }
  }

  /**
   * Guarded by the class lock: every method that touches it is static synchronized or runs inside
   * one.
   */
  private static final ArrayList mappings = new ArrayList();

  /**
   * Tells which class asked for a mapping: physical memory areas create and free their ranges
   * through the same methods as raw access objects.
   */
  private static final StackWalker walker =
    StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

  private PhysicalMemoryManager() {
  }

  /**
   * Maps size bytes of the given type at a base that the manager chooses.
   * @return the virtual address of the mapping
   */
  static long create(Object type, long size) {
    // The area flag is false here without a caller check, so a range mapped through this overload
    // never counts as an area's.
    return internalCreate(type, 0, size, false);
  }

  /**
   * Maps size bytes of the given type at base, or at a base that the manager chooses when base
   * is 0.
   * @return the virtual address of the mapping
   */
  static long create(Object type, long base, long size) {
    // Physical memory areas create their ranges here.
    return internalCreate(type, base, size, walker.getCallerClass() == VTPhysicalMemory.class);
  }

  /**
   * Gives back the mapping at virtAddress.
   */
  static void free(long virtAddress, long size) {
    // An area and a raw access object may have the same address; each frees its own mapping.
    internalFree(virtAddress, size, walker.getCallerClass() == VTPhysicalMemory.class);
  }

  /**
   * Returns the physical address mapped at virtAddress.
   */
  static long getPhysical(long virtAddress) {
    // -1 when nothing is mapped at virtAddress.
    return getPhysical0(virtAddress);
  }

  /**
   * Maps size bytes at physical base again, at virtual address address if the VM can.
   * @return the virtual address of the mapping
   */
  static synchronized long remap(long base, long address, long size) {
    // The type is that of the memory at base.
    boolean io = base >= regionBase0(true) && base - regionBase0(true) < regionSize0(true);
    checkRange(io, base, size);
    // No entry is added: the entry that temporaryUnmap kept still holds the range.
    return map0(base, address, size);
  }

  /**
   * Takes away the mapping of physical base until remap, keeping its range.
   */
  static synchronized void temporaryUnmap(long base) {
    // Only a raw access mapping is taken, the first one at base. Its entry stays in the list, so
    // chooseBase still avoids the range.
    for (int i = 0; i < mappings.size(); i++) {
      Mapping m = (Mapping) mappings.get(i);
      if (m.base == base && !m.area) {
        unmap0(m.virtAddress, m.size);
        return;
      }
    }
  }

/***************************************************************************
 *  Support routines
 ***************************************************************************/

  static synchronized long internalCreate(Object type, long base, long size, boolean area) {
    boolean io;
    // Compared by identity, so any other name object, even one with the same label, is
    // unsupported.
    if (type == RawMemoryAccess.MEM_ACCESS) {
      io = false;
    } else if (type == RawMemoryAccess.IO_ACCESS) {
      io = true;
    } else {
      throw new UnsupportedPhysicalMemoryException("Unsupported memory type: " + type);
    }
    // 0 means the manager chooses, so physical address 0 can never be asked for directly.
    if (base == 0) {
      base = chooseBase(regionBase0(io), regionSize0(io), size);
    } else {
      checkRange(io, base, size);
      for (int i = 0; i < mappings.size(); i++) {
        Mapping m = (Mapping) mappings.get(i);
        // Half-open overlap test, with only area ranges conflicting. Example: an area at base 4096
        // of size 4096 blocks a request at 8000 of size 512, but not one at 8192.
        if (m.area && base < m.base + m.size && m.base < base + size)
          throw new MemoryInUseException("Physical memory in use by a memory area");
      }
    }
    // Mapped before it is recorded, so a failing map0 leaves no entry behind.
    long virtAddress = map0(base, 0, size);
    mappings.add(new Mapping(base, size, virtAddress, area));
    return virtAddress;
  }

  static synchronized void internalFree(long virtAddress, long size, boolean area) {
    for (Iterator i = mappings.iterator(); i.hasNext(); ) {
      Mapping m = (Mapping) i.next();
      // Matched on address and area flag, not on size. An address with no entry is ignored.
      if (m.virtAddress == virtAddress && m.area == area) {
        i.remove();
        unmap0(virtAddress, size);
        return;
      }
    }
  }

  /**
   * The lowest aligned base of the region at which size bytes overlap no mapped range.
   */
  private static long chooseBase(long regionBase, long regionSize, long size) {
    // Size 0 and negative sizes are refused here as well as sizes larger than the region.
    if (size <= 0 || size > regionSize)
      throw new SizeOutOfBoundsException("Size outside physical memory");
    long end = regionBase + regionSize;
    long base = regionBase;
    // Repeats until a full pass moves nothing, since moving past one mapping can land on one
    // earlier in the list. The base only grows, so the loop ends.
    for (boolean moved = true; moved; ) {
      if (size > end - base)
        throw new SizeOutOfBoundsException("No free physical memory of that size");
      moved = false;
      for (int i = 0; i < mappings.size(); i++) {
        Mapping m = (Mapping) mappings.get(i);
        if (base < m.base + m.size && m.base < base + size) {
          // Rounds the end of the mapping up to a multiple of 8, e.g. 1003 becomes 1008.
          base = (m.base + m.size + ALIGNMENT - 1) & -ALIGNMENT;
          moved = true;
        }
      }
    }
    return base;
  }

  /**
   * Checks that base and size lie in the physical address space, which holds the physical
   * memory and the I/O space, and that the whole range is memory of the type.
   */
  private static void checkRange(boolean io, long base, long size) {
    // The address space spans both regions, including any gap between them.
    long first = Math.min(regionBase0(false), regionBase0(true));
    long end = Math.max(regionBase0(false) + regionSize0(false), regionBase0(true) + regionSize0(true));
    if (base < first || base >= end)
      throw new OffsetOutOfBoundsException("Base outside physical memory");
    // Compared as size > end - base rather than base + size > end, so a huge size cannot overflow.
    if (size <= 0 || size > end - base)
      throw new SizeOutOfBoundsException("Range past the end of physical memory");
    long start = regionBase0(io);
    // Written in the same overflow-free form as the check above.
    if (base < start || size > start + regionSize0(io) - base)
      throw new MemoryTypeConflictException(io ? "Range is not I/O space" : "Range is not physical memory");
  }

  /**
   * The first physical address of the physical memory, or of the I/O space when io is true.
   */
  private static native long regionBase0(boolean io);

  /**
   * The size in bytes of the physical memory, or of the I/O space when io is true.
   */
  private static native long regionSize0(boolean io);

  /**
   * Maps size bytes at physical address base, at virtual address address if it is not 0 and the
   * VM can, and returns the virtual address.
   */
  private static native long map0(long base, long address, long size);

  private static native void unmap0(long virtAddress, long size);

  /**
   * The physical address mapped at virtAddress, or -1 if none is.
   */
  private static native long getPhysical0(long virtAddress);
}

package javax.realtime;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * RawMemoryAccess is used to copy data between Java "scalar types" and physical memory.
 * The physical memory may be memory-mapped I/O.<br>
 * <p>
 * When the class is instantiated it maps in a region of memory and provides methods
 * for copying between that memory and Java scalar variables.
 * Access factories can be registered per memory name; createRmaInstance returns
 * an access object from the factory registered for the requested name.
 */
public class RawMemoryAccess implements RawScalarAccess
{
/***************************************************************************
 *  Types Constants etc                                                    *
 ***************************************************************************/   

/***************************************************************************
 *  Class and Instance Variables                                           *
 ***************************************************************************/   
  
  long virtAddress = -1;
  /**
   * Physical base of the mapping. When a constructor is given 0, this is replaced by the base the
   * memory manager reports for the new mapping.
   */
  private long base;
  private long size;
  /**
   * Every scalar and array accessor depends on this flag through standardChecks, and
   * getMappedAddress does too. It is false only after unmap(), or while map() is between
   * temporaryUnmap and remap.
   */
  private boolean mapped;

  /**
   * The default access type for physical memory.
   */
  public static final RawMemoryName MEM_ACCESS;
  
  /**
   * The default access type for I/O.
   */
  public static final RawMemoryName IO_ACCESS;

  /**
   * Head of the registry list. It is empty until the first factory is registered.
   */
  static private AtomicReference head = new AtomicReference(null);

  // initialize built ins
  static {
    // IO_ACCESS and MEM_ACCESS are static finals, so each must be assigned exactly once in this
    // block.
    RawScalarAccessFactory factory;
    factory = new RawIoAccessFactory();
    // The name is read before registering, so IO_ACCESS is set even if registration throws
    // SecurityException.
    IO_ACCESS = factory.getName();
    try {
      registerAccessFactory(factory);
    } catch (SecurityException e) {
      // Ignore: this add is OK since this is a system class.
    }
    // The same variable is reused for the physical memory factory, which is registered second.
    factory = new PhysicalMemoryFactory();
    // Assigned outside the try for the same reason as IO_ACCESS: the final field is set whatever
    // the registration does.
    MEM_ACCESS = factory.getName();
    try {
      registerAccessFactory(factory);
    } catch (SecurityException e) {
      // OK since system class.
    }
  }

  /**
   * Maps the specified memory type and offset into memory.
   * If base is 0 the physical base is queried from the memory manager.
   * @param type  the type of memory that this object represents
   * @param base offset into physical memory
   * @param size size of the memory area
   */
  public RawMemoryAccess(PhysicalMemoryName type, long base, long size)
  throws SecurityException, OffsetOutOfBoundsException,
         SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
         MemoryTypeConflictException {
    // The caller's base is stored first, so it stays in place when it is not 0.
    this.base = base;
    this.size = size;
    // If create throws, mapped stays false and the object is never returned.
    virtAddress = PhysicalMemoryManager.create(type, base, size);
    // mapped is set only after create has returned an address, so virtAddress is never -1 while
    // mapped is true.
    mapped = true;
    // A base of 0 means the memory manager chooses one. The physical base is then read back from
    // the new virtual address.
    if (base == 0) {
      this.base = PhysicalMemoryManager.getPhysical(virtAddress);
    }
  }

  /**
   * Uses the base found by querying the memory manager.
   * @param type  the type of memory that this object represents
   * @param size of the memory area
   */
  public RawMemoryAccess(PhysicalMemoryName type, long size)
  throws SecurityException, OffsetOutOfBoundsException,
         SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
         MemoryTypeConflictException {
    // Placeholder only. The real base is read back once the mapping exists.
    this.base = 0;
    this.size = size;
    virtAddress = PhysicalMemoryManager.create(type, size);
    mapped = true;
    // This always queries the base, because this constructor has no caller-supplied base.
    this.base = PhysicalMemoryManager.getPhysical(virtAddress);
  }

  /**
   * Maps the specified memory type and offset into memory.
   * If base is 0 the physical base is queried from the memory manager.
   * @param type  the type of memory that this object represents
   * @param base offset into physical memory
   * @param size size of the memory area
   */
  public RawMemoryAccess(Object type, long base, long size)
  throws SecurityException, OffsetOutOfBoundsException,
         SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
         MemoryTypeConflictException {
    // Same sequence as the PhysicalMemoryName constructor, but the type is passed to the manager
    // as a plain Object.
    this.base = base;
    this.size = size;
    virtAddress = PhysicalMemoryManager.create(type, base, size);
    mapped = true;
    if (base == 0) {
      this.base = PhysicalMemoryManager.getPhysical(virtAddress);
    }
  }

  /**
   * Uses the base found by querying the memory manager.
   * @param type  the type of memory that this object represents
   * @param size of the memory area
   */
  public RawMemoryAccess(Object type, long size)
  throws SecurityException, OffsetOutOfBoundsException,
         SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
         MemoryTypeConflictException {
    // Placeholder only. The base is replaced after create returns.
    this.base = 0;
    this.size = size;
    virtAddress = PhysicalMemoryManager.create(type, size);
    mapped = true;
    this.base = PhysicalMemoryManager.getPhysical(virtAddress);
  }

  /**
   * Returns an access object created by the factory registered for the given type.
   * If no factory is registered for the type, the MEM_ACCESS factory is used.
   * @param type  the type of memory that this object represents
   * @param base offset into memory
   * @param size  the amount of memory requested
   */
  public static RawScalarAccess createRmaInstance(RawMemoryName type, long base, long size) throws InstantiationException, IllegalAccessException, InvocationTargetException {

    // Look for an access class for this type.
    IndexEntry e = findAccessClass(type, RawScalarAccess.class);
    // With no registered factory, the lookup falls back to the MEM_ACCESS name, and with none for
    // that name either, to physical memory mapped here.
    if ((e == null) || (e == MEM_ACCESS))
      return (type == MEM_ACCESS) ? new RawMemoryAccess(MEM_ACCESS, base, size) : createRmaInstance(MEM_ACCESS, base, size);
    
    // Found access class, use it.  But it leads to heap access.
    // See if we need to protect ourselves against NoHeapRealtimeThreads
    if (Thread.currentThread() instanceof NoHeapRealtimeThread) {
      // Need to protect against NoHeapRealtimeThreads
      synchronized (nhLock) {
        // A NoHeapRealtimeThread serializes on nhLock, apart from heap-using threads. This way it
        // never waits on a lock held by code that touches the heap.
        return e.factory.newRawScalarAccess(base, size);
      }
    } else {
      // OK, pretty normal, can use same lock as other heap accesses.
      synchronized (hLock) {
        // Every other thread shares hLock with the other heap accesses.
        return e.factory.newRawScalarAccess(base, size);
      }
    }
  }

  //------------------------------------------------------------------------------------------

  /**
   * registerAccessFactory registers with RawMemoryAccess an access factory for the name the factory returns.
   * A second factory for the same name is rejected.
   *
   * @param factory  the RawScalarAccess factory.
   *
   * @throws IllegalArgumentException if the factory or its name is null, not in immortal memory,
   *   or a factory is already registered for the name.
   * @throws SecurityException if the caller does not have permission to set a factory.
   */
  public static void registerAccessFactory(RawScalarAccessFactory factory) {

    // Do some argument checks.
    if (factory == null)
      throw new IllegalArgumentException("Null factory");
    // The name is read once, so the object that is checked is the same object that gets
    // registered.
    RawMemoryName name = factory.getName();
    if (name == null)
      throw new IllegalArgumentException("Null type");
    // The immortal memory rule for the name is waived when isSoftSubsetLExcludeNhOn0 returns true.
    if (!(MemoryArea.getMemoryArea(name) instanceof javax.realtime.ImmortalMemory) &&
    		 !MemoryArea.isSoftSubsetLExcludeNhOn0())
      throw new IllegalArgumentException("Type must be in immortal memory");
    // The factory itself must also be in immortal memory, under the same waiver.
    if (!(MemoryArea.getMemoryArea(factory) instanceof javax.realtime.ImmortalMemory) &&
    		 !MemoryArea.isSoftSubsetLExcludeNhOn0())
      throw new IllegalArgumentException("factory must be in immortal memory");
    
    // Do some security checks.
    RealtimeSystem.getSecurityManager().checkSetFactory();

    // Entries registered here are found only by lookups that pass the RawScalarAccess class.
    internalAddAccessFactory(name, factory, RawScalarAccess.class);
  }

  //------------------------------------------------------------------------------------------

  /**
   * registerFloatOnlyAccessFactory registers with RawMemoryAccess a float access factory for the name the factory returns.
   * A second factory for the same name is rejected.
   *
   * @param factory  the RawFloatAccess factory.
   *
   * @throws IllegalArgumentException if the factory or its name is null, not in immortal memory,
   *   or a factory is already registered for the name.
   * @throws SecurityException if the caller does not have permission to set a factory.
   */
  static void registerFloatOnlyAccessFactory(RawFloatAccessFactory factory) {

    // Do some argument checks.
    if (factory == null)
      throw new IllegalArgumentException("Null factory");
    // Same argument checks as registerAccessFactory. The entry is keyed by the RawFloatAccess
    // class instead.
    RawMemoryName name = factory.getName();
    if (name == null)
      throw new IllegalArgumentException("Null type");
    // The immortal memory rule for the name is waived when isSoftSubsetLExcludeNhOn0 returns true.
    if (!(MemoryArea.getMemoryArea(name) instanceof javax.realtime.ImmortalMemory) &&
   		 !MemoryArea.isSoftSubsetLExcludeNhOn0())
      throw new IllegalArgumentException("Type must be in immortal memory");
    // The same rule and waiver apply to the factory object.
    if (!(MemoryArea.getMemoryArea(factory) instanceof javax.realtime.ImmortalMemory) &&
   		 !MemoryArea.isSoftSubsetLExcludeNhOn0())
      throw new IllegalArgumentException("factory must be in immortal memory");
    
    // Do some security checks.
    RealtimeSystem.getSecurityManager().checkSetFactory();

    // Float-only factories go into the same list, with a different resultType. A name may
    // therefore have both a scalar and a float entry.
    internalAddAccessFactory(name, factory, rawFloatAccessClass != null ? rawFloatAccessClass : (rawFloatAccessClass = classForName("javax.realtime.RawFloatAccess")));
  }

  //------------------------------------------------------------------------------------------

  static void internalAddAccessFactory(RawMemoryName type, Object factory, Class accessClass){
	
    // The entry is built at most once, so a failed compare-and-set does not allocate again in
    // immortal memory.
    IndexEntry newe = null;
    // Lock-free insert at the head of the list. The loop retries until no other registration has
    // changed head between the read and the swap.
    for (;;) {
      // Snapshot of the current head. The new entry is linked to it, and the swap succeeds only if
      // head still equals it.
      Object old = head.get();

      // Refuse a second access class for the same type
      if (findAccessClass(type, accessClass) != null)
        throw new IllegalArgumentException("Duplicate access class for type");
        
      // Build the new entry once; retry the head swap until it succeeds.
      if (newe == null) {
      	// Under this mode the entry is allocated with plain new, and the immortal memory rule is
      	// waived.
      	if (MemoryArea.isSoftSubsetLExcludeNhOn0()) {
      		newe = new IndexEntry();
      	}else {
      		try {
      			// Otherwise the entry is created in immortal memory, so the list can hold it for
      			// the life of the system.
      			newe = (IndexEntry) ImmortalMemory.instance().newInstance(IndexEntry.class);
      		} 
      		catch (IllegalAccessException e) {
      			// Should never happen
      			throw new RuntimeException("Logic error 1");
      		} 
      		catch (InstantiationException e) {
      			// Should never happen
      			throw new RuntimeException("Logic error 2: " + e);
      		}
      	}
      	newe.type = type;
      	// Tested in this order. A factory that implements more than one interface is stored only
      	// in the first matching slot. RawAccessFactory wins, then RawScalarAccessFactory.
      	if (factory instanceof RawAccessFactory) {
      		newe.memFactory = (RawAccessFactory)factory;
      	}
      	else if (factory instanceof RawScalarAccessFactory) {
      		newe.factory = (RawScalarAccessFactory)factory;
      	}
      	else if (factory instanceof RawFloatAccessFactory){
      		newe.fpFactory = (RawFloatAccessFactory)factory;
      	}
      	newe.resultType = accessClass;
      }

      newe.next = (IndexEntry) old;
      // Publishes the entry only if head is unchanged. On success the entry, fully built, becomes
      // visible to findAccessClass.
      if (head.compareAndSet(old, newe))
        break;
    }
  }

  //------------------------------------------------------------------------------------------

  /**
   * returns the IndexEntry registered for the given type and result class, if found else null.
   *
   * @param type the memory name to look up
   * @param accessClass the access interface the entry was registered for
   */
  static IndexEntry findAccessClass(RawMemoryName type, Class accessClass){
    // Look for this type
    IndexEntry e = (IndexEntry) head.get();
    // Linear walk from the newest entry. Names and classes are compared by identity, so a type
    // must be the same object that was registered.
    while (e != null) {
      if ((e.type == type) && (e.resultType == accessClass))
        return (e);
      e = e.next;
    }
    // Returns null both for an empty list and for a name registered only under another access
    // class.
    return (null);
  }

  //------------------------------------------------------------------------------------------

  /**
   * returns the byte at the given offset.
   *
   * @param offset the offset into the underlying memory
   */
  public byte getByte(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // Bounds and mapping are checked before the native read, which takes a raw address and does no
    // checks of its own.
    standardChecks(offset, SIZEOF_BYTE);
    // The native call receives the absolute address: the mapping start plus the offset.
    return getByte0(virtAddress + offset);
  }

  //------------------------------------------------------------------------------------------

  /**
   * Copies underlying memory to the Java byte array, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param number the number of elements to copy
   */
  public void getBytes(long offset, byte[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{

    // array.length is read here, so a null array fails before any check or copy.
    arrayChecks(offset, SIZEOF_BYTE, array.length, index, number);
    // Reached only after arrayChecks has confirmed both the array range and the memory range.
    getBytes0(virtAddress + offset, array, index, number);
  }

  //------------------------------------------------------------------------------------------

  /**
   * returns the int at the given offset.
   *
   * @param offset the offset in bytes to begin reading the raw bytes
   */
  public int getInt(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // An int needs offset + 4 <= size.
    standardChecks(offset, SIZEOF_INT);
    return getInt0(virtAddress + offset);
  }

  //------------------------------------------------------------------------------------------

  /**
   * Copies underlying memory to the Java int array, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param number the number of elements to copy
   */
  public void getInts(long offset, int[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{

    // The memory range checked is number * 4 bytes from offset.
    arrayChecks(offset, SIZEOF_INT, array.length, index, number);
    getInts0(virtAddress + offset, array, index, number);
  }

  //------------------------------------------------------------------------------------------

  /**
   * returns the long at the given offset.
   *
   * @param offset the offset into the underlying memory
   */
  public long getLong(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{

    // A long needs offset + 8 <= size. For example, with size 16 the largest valid offset is 8.
    standardChecks(offset, SIZEOF_LONG);
    return getLong0(virtAddress + offset);
  }

  //------------------------------------------------------------------------------------------

  /**
   * Copies underlying memory to the Java long array, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param number the number of elements to copy
   */
  public void getLongs(long offset, long[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{

    // The memory range checked is number * 8 bytes from offset.
    arrayChecks(offset, SIZEOF_LONG, array.length, index, number);
    getLongs0(virtAddress + offset, array, index, number);
  }

  //------------------------------------------------------------------------------------------

  /**
   * returns the short at the given offset.
   *
   * @param offset the offset into the underlying memory
   */
  public short getShort(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{

    // A short needs offset + 2 <= size.
    standardChecks(offset, SIZEOF_SHORT);
    return getShort0(virtAddress + offset);
  }

  //------------------------------------------------------------------------------------------

  /**
   * Copies underlying memory to the Java short array, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param number the number of elements to copy
   */
  public void getShorts(long offset, short[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{

    // The memory range checked is number * 2 bytes from offset.
    arrayChecks(offset, SIZEOF_SHORT, array.length, index, number);
    getShorts0(virtAddress + offset, array, index, number);
  }

  //------------------------------------------------------------------------------------------

  /**
   * sets the byte at the given offset.
   *
   * @param offset the offset into the underlying memory
   * @param value the value to write
   */
  public void setByte(long offset, byte value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // A byte needs only 0 <= offset < size.
    standardChecks(offset, SIZEOF_BYTE);
    setByte0(virtAddress + offset, value);
  }

  //------------------------------------------------------------------------------------------

  /**
   * copies a byte array to the underlying memory, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin writing
   * @param array the array to copy from
   * @param index the starting index in the array to copy from
   * @param number the number of elements to copy
   */
  public void setBytes(long offset, byte[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // The check runs before the write, so a rejected call leaves memory untouched.
    arrayChecks(offset, SIZEOF_BYTE, array.length, index, number);
    setBytes0(virtAddress + offset, array, index, number);
  }

  //------------------------------------------------------------------------------------------

  /**
   * sets the int at the given offset.
   *
   * @param offset the offset into the underlying memory
   * @param value the value to write
   */
  public void setInt(long offset, int value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // The range is checked before the native write.
    standardChecks(offset, SIZEOF_INT);
    setInt0(virtAddress + offset, value);
  }

  //------------------------------------------------------------------------------------------

  /**
   * copies a int array to the underlying memory, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin writing
   * @param array the array to copy from
   * @param index the starting index in the array to copy from
   * @param number the number of elements to copy
   */
  public void setInts(long offset, int[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // Both array and memory ranges are checked before any element is written.
    arrayChecks(offset, SIZEOF_INT, array.length, index, number);
    setInts0(virtAddress + offset, array, index, number);
  }

  //------------------------------------------------------------------------------------------

  /**
   * sets the long at the given offset.
   *
   * @param offset the offset into the underlying memory
   * @param value the value to write
   */
  public void setLong(long offset, long value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // The range is checked before the native write.
    standardChecks(offset, SIZEOF_LONG);
    setLong0(virtAddress + offset, value);
  }

  //------------------------------------------------------------------------------------------

  /**
   * copies a long array to the underlying memory, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin writing
   * @param array the array to copy from
   * @param index the starting index in the array to copy from
   * @param number the number of elements to copy
   */
  public void setLongs(long offset, long[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // Both ranges are checked before any element is written.
    arrayChecks(offset, SIZEOF_LONG, array.length, index, number);
    setLongs0(virtAddress + offset, array, index, number);
  }

  //------------------------------------------------------------------------------------------

  /**
   * sets the short at the given offset.
   *
   * @param offset the offset into the underlying memory
   * @param value the value to write
   */
  public void setShort(long offset, short value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // The range is checked before the native write.
    standardChecks(offset, SIZEOF_SHORT);
    setShort0(virtAddress + offset, value);
  }

  //------------------------------------------------------------------------------------------

  public void setShorts(long offset, short[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
    // Both ranges are checked before any element is written.
    arrayChecks(offset, SIZEOF_SHORT, array.length, index, number);
    setShorts0(virtAddress + offset, array, index, number);
  }

  //------------------------------------------------------------------------------------------

  /**
   * Returns the current mapped address.
   * 
   * @return the current mapped address.
   * @throws IllegalStateException if the memory area is in an unmapped state.
   */
  public long getMappedAddress() {
	// While unmapped, the stale virtAddress is never handed out.
	if (mapped) {
	  return virtAddress;
	}else {
	  throw new IllegalStateException("The memory area is unmapped.");
	}
  }
	  
  //------------------------------------------------------------------------------------------

  /**
   * Maps this, if not already mapped, using the stored base and size.
   * 
   * @return the virtual address from the mapping.
   */
  public long map() {
	// Already mapped: the current address is returned without remapping.
	if (mapped) {
	  return virtAddress;
	}else {
	  // Remaps at the stored base, with the stored size.
	  return map(base, size);
	}
  }

  //------------------------------------------------------------------------------------------
  
  /**
   * Maps this to the given address with the current size.
   * 
   * @return the virtual address from the mapping.
   */
  public long map(long address) {
	// Keeps the current size and changes only the address.
	return map(address, size);
  }

  //------------------------------------------------------------------------------------------
  
  /**
   * Maps this to the given address and size.
   * 
   * @param address the address to map to
   * @param newSize the size of the mapping
   * @return the virtual address from the mapping, or -1 if remapping failed.
   * @throws IllegalArgumentException negative address or size <= 0.
   */
  public long map(long address, long newSize) {
	// Both arguments are validated before any change to the mapping state.
	if (address < 0) {
	  throw new IllegalArgumentException("negative base address");
	}
	if (newSize <= 0) {
	  throw new IllegalArgumentException("size <= 0");
	}
	try {
	  // When unmapped, the region is remapped directly, with no unmap step.
	  if (!mapped) {
		virtAddress = PhysicalMemoryManager.remap(base, address, newSize);
		size = newSize;
	  }else if (address != virtAddress || newSize != size) {
		// Moving to a new address or size unmaps first. mapped is cleared so accessors stay refused
		// until the remap succeeds.
		PhysicalMemoryManager.temporaryUnmap(base);
		mapped = false;
		virtAddress = PhysicalMemoryManager.remap(base, address, newSize);
		size = newSize;
	  }
	  // Reached only when no exception was thrown, including the case where the address and size
	  // are unchanged and no remap happened.
	  mapped = true;
	  return virtAddress;
	} catch (OffsetOutOfBoundsException e) {
	  e.printStackTrace();
	} catch (SizeOutOfBoundsException e) {
	  e.printStackTrace();
	} catch (UnsupportedPhysicalMemoryException e) {
	  e.printStackTrace();
	}
    // -1 signals a failed remap. In the move case, mapped stays false after the failure.
    return -1;
  }

  //------------------------------------------------------------------------------------------
  
  /**
   * Unmaps this.
   */
  public void unmap() {
	// Unmapping twice is a no-op.
	if (mapped) {
	  PhysicalMemoryManager.temporaryUnmap(base);
	  mapped = false;
	}
  }

  //------------------------------------------------------------------------------------------
  
  protected void finalize() {
	// The mapping is freed with the last virtual address and the stored size.
	PhysicalMemoryManager.free(virtAddress, size);
	try {
		super.finalize();
	}
	catch (Throwable e) {}
  }
/***************************************************************************
 *  Support routines
 ***************************************************************************/   
 
	  //------------------------------------------------------------------------------------------
	  
	  void standardChecks(long offset, int sizeof) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
		// Accesses are refused while unmapped, or while virtAddress still holds the -1 initial
		// value.
		if ((!mapped)|| (virtAddress == -1))
		  throw new SizeOutOfBoundsException("Memory not mapped");
	    // Rejects offsets outside 0..size-1.
	    if ((offset >= size) || (offset < 0) ){
	      throw new OffsetOutOfBoundsException("Offset passed is greater than memory size or less than 0");
	    } 
	    // The access must also end inside the region. For example, with size 16 an int at offset
	    // 12 passes (12+4=16), and at offset 13 it fails.
	    if ((offset + sizeof) > size){
	      throw new SizeOutOfBoundsException();
	    }
	  }

	  //------------------------------------------------------------------------------------------

	  /**
	   * checks the array bounds and the memory range for an array copy.
	   *
	   * @param offset the offset into the underlying memory
	   * @param sizeOf the size in bytes of one element
	   * @param arraySize the length of the array
	   * @param aOffset the starting index in the array
	   * @param number the number of elements to copy
	   */
	  void arrayChecks(long offset, int sizeOf, int arraySize, int aOffset, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
	    // The array range is checked before the starting index. For example, length 10, index 8
	    // and number 3 fail because 11 > 10.
	    if ((number + aOffset) > arraySize){
	      throw new ArrayIndexOutOfBoundsException("Array passed is not big enough");
	    }
	    if (aOffset < 0){
	      throw new ArrayIndexOutOfBoundsException("Negative starting index");
	    }
	    // Negative offset and count are rejected before any memory range is computed.
	    if (offset < 0){
	      throw new OffsetOutOfBoundsException("offset is negative");
	    }
	    if (number < 0){
	      throw new OffsetOutOfBoundsException("'number' is negative");
	    }
	    // The element count is turned into bytes. For example, 3 longs give 24 bytes, so offset +
	    // 24 must not exceed size.
	    standardChecks(offset, sizeOf * number);
	  }

	  //------------------------------------------------------------------------------------------
	  
	  private native byte getByte0(long offset);
	  private native void setByte0(long offset, byte value);  
	  private native int getInt0(long offset);
	  private native void setInt0(long offset, int value);  
	  private native long getLong0(long offset);
	  private native void setLong0(long offset, long value);  
	  private native short getShort0(long offset);
	  private native void setShort0(long offset, short value);
	  private native void getBytes0(long offset, byte[] values, int aOffset, int number);
	  private native void setBytes0(long offset, byte[] values, int aOffset, int number);
	  private native void getInts0(long offset, int[] values, int aOffset, int number);
	  private native void setInts0(long offset, int[] values, int aOffset, int number);
	  private native void getLongs0(long offset, long[] values, int aOffset, int number);
	  private native void setLongs0(long offset, long[] values, int aOffset, int number);
	  private native void getShorts0(long offset, short[] values, int aOffset, int number);
	  private native void setShorts0(long offset, short[] values, int aOffset, int number);
  
  /**
   * Byte widths of the Java primitive types. These are used in range checks and byte-count math.
   */
  private static final int SIZEOF_BYTE = 1;
  private static final int SIZEOF_SHORT = 2;
  private static final int SIZEOF_INT = 4;
  private static final int SIZEOF_LONG = 8;

  static final int INITIAL_INDEX_SIZE = 10;
  /**
   * Separate locks for ordinary threads and for NoHeapRealtimeThreads in createRmaInstance.
   */
  static final Object hLock = new Object();
  static final Object nhLock = new Object();

  // Registry entry linking a memory name and result type to its factory
  static class IndexEntry{
    RawMemoryName type;
    Class resultType;
    RawScalarAccessFactory factory;
    RawAccessFactory memFactory;
    RawFloatAccessFactory fpFactory;
    IndexEntry next;
  }

  // Cached class object for the float-only registry lookups.
  static Class rawFloatAccessClass;

  /**
   * A missing class becomes a NoClassDefFoundError, so callers need not declare
   * ClassNotFoundException.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

package javax.realtime;

import java.lang.reflect.InvocationTargetException;

/**
 * RawMemoryFloatAccess is used to copy data between Java "scalar types" and physical memory.
 * The physical memory may be memory-mapped I/O.<br>
 * <p>
 * The subclass adds methods for getting and setting double and float types.
 */
public class RawMemoryFloatAccess extends javax.realtime.RawMemoryAccess implements RawAccess {

/***************************************************************************
 *  Types Constants etc                                                    *
 ***************************************************************************/   

/***************************************************************************
 *  Class and Instance Variables                                           *
 ***************************************************************************/   

  private final int SIZEOF_FLOAT = 4;
  /**
   * Byte widths used by the float and double range checks.
   */
  private final int SIZEOF_DOUBLE = 8;

/***************************************************************************
 *  Methods                                                                *
 ***************************************************************************/      

    /**
	 * Returns an access object created by the factory registered for the given type.
	 * If no factory is registered for the type, a new RawMemoryFloatAccess is constructed.
	 *
	 * @param type  the type of memory that this object represents
	 * @param base  the offset into the type
	 * @param size  the amount of memory requested
     */
	public static RawMemoryFloatAccess createFpAccessInstance(RawMemoryName type, long base, long size) throws InstantiationException, IllegalAccessException, InvocationTargetException {
		
		// Look for an access class for this type.
		IndexEntry e = findAccessClass(type, RawAccess.class);
		// With no entry for this name under RawAccess, a new object is mapped directly from the
		// name.
		if (e == null)
			return(new RawMemoryFloatAccess(type, base, size));
	
		// Found access class, create and return an instance.
		return((RawMemoryFloatAccess) e.memFactory.newRawAccess(base, size));
	}

  //------------------------------------------------------------------------------------------

  /**
   * registerFPAccessFactory registers a RawAccess factory for the name the factory returns.
   * A second factory for the same name is rejected.
   *
   * @param factory  the RawAccess factory.
   *
   * @throws IllegalArgumentException if the factory or its name is null, not in immortal memory,
   *   or a factory is already registered for the name.
   * @throws SecurityException if the caller does not have permission to set a factory.
   */
  public static void registerFPAccessFactory(RawAccessFactory factory) {

    // Do some argument checks.
    if (factory == null)
      throw new IllegalArgumentException("Null factory");
    // The name is read once, so the checked object is the registered one.
    RawMemoryName name = factory.getName();
    if (name == null)
      throw new IllegalArgumentException("Null type");
    // The immortal memory rule is waived when isSoftSubsetLExcludeNhOn0 returns true. The same
    // applies to the factory below.
    if (!(MemoryArea.getMemoryArea(name) instanceof javax.realtime.ImmortalMemory) &&
    		 !MemoryArea.isSoftSubsetLExcludeNhOn0())
      throw new IllegalArgumentException("Type must be in immortal memory");
    // The factory object must also be in immortal memory, under the same waiver.
    if (!(MemoryArea.getMemoryArea(factory) instanceof javax.realtime.ImmortalMemory) &&
    		 !MemoryArea.isSoftSubsetLExcludeNhOn0())
      throw new IllegalArgumentException("factory must be in immortal memory");

    // Do some security checks.
    RealtimeSystem.getSecurityManager().checkSetFactory();

    // Entries are stored under the RawAccess class. internalAddAccessFactory places this factory
    // in memFactory, which createFpAccessInstance reads.
    internalAddAccessFactory(name, factory, RawAccess.class);
  }
  
  //------------------------------------------------------------------------------------------
  /**
   * Constructs a new RawMemoryFloatAccess for given type with the given size.
   *
   * @param type  the type of memory that this object represents
   * @param size  the amount of memory requested
   */
  public RawMemoryFloatAccess(PhysicalMemoryName type, long size)
	throws SecurityException, OffsetOutOfBoundsException,
		   SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
		   MemoryTypeConflictException{
	// Base 0 path: the superclass queries the physical base after mapping.
	super(type, size);
  }

	//---------------------------------------------------------------------------------------

	/**
	 * Constructs a new RawMemoryFloatAccess for given type, base and size.
	 *
	 * @param type  the type of memory that this object represents
	 * @param base offset into type
	 * @param size  the amount of memory requested
	 */
	public RawMemoryFloatAccess(PhysicalMemoryName type, long base, long size)
  throws SecurityException, OffsetOutOfBoundsException,
		 SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
		 MemoryTypeConflictException{
	// The superclass replaces the base only when 0 is passed.
	super(type, base, size);
  }

  //---------------------------------------------------------------------------------------

  /**
	* Constructs a new RawMemoryFloatAccess for given type with the given size.
	*
	* @param type  the type of memory that this object represents
	* @param size  the amount of memory requested
	*/
  public RawMemoryFloatAccess(Object type, long size)
	throws SecurityException, OffsetOutOfBoundsException,
		   SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
		   MemoryTypeConflictException{
	// The superclass queries the physical base from the new mapping.
	super(type, size);	
  }

    //---------------------------------------------------------------------------------------

    /**
	 * Constructs a new RawMemoryFloatAccess for given type, base and size.
	 *
	 * @param type  the type of memory that this object represents
	 * @param base offset into physical memory
	 * @param size  the amount of memory requested
	 */
  public RawMemoryFloatAccess(Object type, long base, long size)
	throws SecurityException, OffsetOutOfBoundsException,
		   SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
		   MemoryTypeConflictException{
	// The superclass keeps the given base unless it is 0.
	super(type, base, size);
  }

  //---------------------------------------------------------------------------------------

    /**
	* returns the double at the given offset.
	*
	* @param offset the offset into the underlying memory
	*
	* @exception OffsetOutOfBoundsException if the offset is out of range of the memory mapped
	* @exception SizeOutOfBoundsException if getting the value would go over the memory mapped
	*/
	public double getDouble(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
	  // A double needs offset + 8 <= size, checked before the native read.
	  standardChecks(offset, SIZEOF_DOUBLE);
	  // The native call gets the absolute address: the mapping start plus the offset.
	  return getDouble0(virtAddress + offset);
	}

    //------------------------------------------------------------------------------------------

  /**
	* Copies underlying memory to Java's double array, starting at the given offset.
	*
	* @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
	* @param array the array to copy the underlying memory to
	* @param index the starting index in the array to copy to
	* @param number the number of elements to copy
	*
	* @throws OffsetOutOfBoundsException if the offset is negative
	* @throws OffsetOutOfBoundsException if "number" is negative
	* @throws SizeOutOfBoundsException if copying would go over the underlying memory
	*/
	public void getDoubles(long offset, double[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
	  // The memory range checked is number * 8 bytes. A null array fails when its length is read.
	  arrayChecks(offset, SIZEOF_DOUBLE, array.length, index, number);
	  getDoubles0(virtAddress + offset, array, index, number);
	}

    //------------------------------------------------------------------------------------------

  /**
	* Returns the float at the given offset.
	*
	* @param offset the offset into the underlying memory
	*
	* @throws OffsetOutOfBoundsException if the offset is out of range of the memory mapped
	* @throws SizeOutOfBoundsException if getting the value would go over the memory mapped
	*/
  public float getFloat(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
	// A float needs offset + 4 <= size.
	standardChecks(offset, SIZEOF_FLOAT);
	return getFloat0(virtAddress + offset);
  }

    //------------------------------------------------------------------------------------------

  /**
   * Copies underlying memory to Java's float array, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param number the number of elements to copy
   *
   * @throws OffsetOutOfBoundsException if the offset is negative
   * @throws OffsetOutOfBoundsException if "number" is negative
   * @throws SizeOutOfBoundsException if copying would go over the underlying memory
   */
  public void getFloats(long offset, float[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
	// The memory range checked is number * 4 bytes from offset.
	arrayChecks(offset, SIZEOF_FLOAT, array.length, index, number);
	getFloats0(virtAddress + offset, array, index, number);
  }

    //------------------------------------------------------------------------------------------

  /**
   * sets the float at the given offset.
   *
   * @param offset the offset into the underlying memory
   * @param value the value to write
   *
   * @throws OffsetOutOfBoundsException if the offset is out of range of the memory mapped
   * @throws SizeOutOfBoundsException if setting the value would go over the memory mapped
   */
  public void setFloat(long offset, float value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
	// Checked before the native write, so a rejected call writes nothing.
	standardChecks(offset, SIZEOF_FLOAT);
	setFloat0(virtAddress + offset, value);
  }

    //------------------------------------------------------------------------------------------

  /**
	* Copies a Java float array to the underlying memory.
	*
	* @param offset the offset in bytes in the underlying memory to begin writing
	* @param array the array to copy from
	* @param index the starting index in the array to copy from
	* @param number the number of elements to copy
	* @throws OffsetOutOfBoundsException if the offset or "number" is negative
	* @throws SizeOutOfBoundsException if copying would go over the underlying memory
	*/
  public void setFloats(long offset, float[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
	// Both array and memory ranges are checked before any element is written.
	arrayChecks(offset, SIZEOF_FLOAT, array.length, index, number);
	setFloats0(virtAddress + offset, array, index, number);
  }

    //------------------------------------------------------------------------------------------

  /**
	* Sets the double at the given offset.
	*
	* @param offset the offset into the underlying memory
	* @param value the value to write
	*
	* @throws OffsetOutOfBoundsException if the offset is out of range of the memory mapped
	* @throws SizeOutOfBoundsException if setting the value would go over the memory mapped
	*/
  public void setDouble(long offset, double value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
	// Checked before the native write.
	standardChecks(offset, SIZEOF_DOUBLE);
	setDouble0(virtAddress + offset, value);
  }

    //------------------------------------------------------------------------------------------

  /**
	* Copies a Java double array to the underlying memory.
	*
	* @param offset the offset in bytes in the underlying memory to begin writing
	* @param array the array to copy from
	* @param index the starting index in the array to copy from
	* @param number the number of elements to copy
	* @throws OffsetOutOfBoundsException if the offset or "number" is negative
	* @throws SizeOutOfBoundsException if copying would go over the underlying memory
	*/
  public void setDoubles(long offset, double[] array, int index, int number) throws OffsetOutOfBoundsException, SizeOutOfBoundsException{
	// For example, 2 doubles at offset 8 need size of at least 24.
	arrayChecks(offset, SIZEOF_DOUBLE, array.length, index, number);
	setDoubles0(virtAddress + offset, array, index, number);
  }

/***************************************************************************
 *  Support methods                                                        *  
 ***************************************************************************/   

protected void finalize() {
	// The superclass frees the mapping.
	super.finalize();
}

/***************************************************************************
 *  JNI routines                                                           *  
 ***************************************************************************/   

  private native double getDouble0(long offset);

  private native void setDouble0(long offset, double value);
  
  private native float getFloat0(long offset);
  
  private native void setFloat0(long offset, float value);  

  private native void getDoubles0(long offset, double[] values, int aOffset, int number);

  private native void setDoubles0(long offset, double[] values, int aOffset, int number);
  
  private native void getFloats0(long offset, float[] values, int aOffset, int number);
  
  private native void setFloats0(long offset, float[] values, int aOffset, int number);

}

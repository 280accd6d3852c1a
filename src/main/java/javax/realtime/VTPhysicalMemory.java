package javax.realtime;

/**
 * Scoped memory area backed by a region from PhysicalMemoryManager. Every public constructor ends
 * in one that calls super, then allocate, then sets memoryInitialized, in that order.
 */
public class VTPhysicalMemory extends ScopedMemory {
	
	private Object type = null;
	private long base = 0;
	private long size = 0;
	private long virtualAddress = 0;	// Virtual address is private
	/**
	 * Becomes true only after allocate returns, so finalize frees nothing for an object whose
	 * constructor threw.
	 */
	private boolean memoryInitialized = false;

	/**
	 * Constructor based on size
	 */
	public VTPhysicalMemory(Object type, long size)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		// The cast is needed because a bare null would match both the Runnable and the
		// SizeEstimator three-argument constructors.
		this(type, size, (Runnable)null);
	}
	
	/**
	 * Constructor based on base and size
	 */
	public VTPhysicalMemory(Object type, long base, long size)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		this(type, base, size, null);
	}

	/**
	 * Constructor based on size estimator
	 */
	public VTPhysicalMemory(Object type, SizeEstimator estimator)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		this(type, estimator, null);
	}

	/**
	 * Constructor based on base and size estimator
	 */
	public VTPhysicalMemory(Object type, long base, SizeEstimator estimator)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		this(type, base, estimator, null);
	}
			
	
	/**
	 * Constructor based on size and logic
	 */
	public VTPhysicalMemory(Object type, long size, Runnable logic)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		super(size, logic);
		// A base of 0 is passed when the caller gives none.
		allocate(type, 0, size);
		memoryInitialized = true;
	}
	
	/**
	 * Constructor based on base, size and logic
	 */
	public VTPhysicalMemory(Object type, long base, long size, Runnable logic)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		super(size, logic);
		allocate(type, base, size);
		memoryInitialized = true;
	}
	
	/**
	 * Constructor based on size estimator and logic
	 */
	public VTPhysicalMemory(Object type, SizeEstimator estimator, Runnable logic)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		super(estimator, logic);
		// The region size is the estimator's estimate, while super receives the estimator itself.
		allocate(type, 0, estimator.getEstimate());
		memoryInitialized = true;
	}

	/**
	 * Constructor based on base, size estimator and logic
	 */
	public VTPhysicalMemory(Object type, long base, SizeEstimator estimator, Runnable logic)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		super(estimator, logic);
		allocate(type, base, estimator.getEstimate());
		memoryInitialized = true;
	}

	/**
	 * Constructor based on size
	 */
	public VTPhysicalMemory(PhysicalMemoryName name, long size)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		// The cast chooses the Runnable overload over the SizeEstimator one, as in the
		// Object-typed constructors.
		this(name, size, (Runnable)null);
	}
	
	/**
	 * Constructor based on base and size
	 */
	public VTPhysicalMemory(PhysicalMemoryName name, long base, long size)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		this(name, base, size, null);
	}

	/**
	 * Constructor based on size estimator
	 */
	public VTPhysicalMemory(PhysicalMemoryName name, SizeEstimator estimator)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		this(name, estimator, null);
	}

	/**
	 * Constructor based on base and size estimator
	 */
	public VTPhysicalMemory(PhysicalMemoryName name, long base, SizeEstimator estimator)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		this(name, base, estimator, null);
	}
			
	
	/**
	 * Constructor based on size and logic
	 */
	public VTPhysicalMemory(PhysicalMemoryName name, long size, Runnable logic)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		super(size, logic);
		allocate(name, 0, size);
		memoryInitialized = true;
	}
	
	/**
	 * Constructor based on base, size and logic
	 */
	public VTPhysicalMemory(PhysicalMemoryName name, long base, long size, Runnable logic)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		super(size, logic);
		allocate(name, base, size);
		memoryInitialized = true;
	}
	
	/**
	 * Constructor based on size estimator and logic
	 */
	public VTPhysicalMemory(PhysicalMemoryName name, SizeEstimator estimator, Runnable logic)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		super(estimator, logic);
		allocate(name, 0, estimator.getEstimate());
		memoryInitialized = true;
	}

	/**
	 * Constructor based on base, size estimator and logic
	 */
	public VTPhysicalMemory(PhysicalMemoryName name, long base, SizeEstimator estimator, Runnable logic)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		super(estimator, logic);
		allocate(name, base, estimator.getEstimate());
		memoryInitialized = true;
	}
	
	private void allocate(Object type, long base, long size)
	{
		// The region is created before any field is assigned, so if create throws, type, base and
		// size keep their earlier values and nothing is registered.
		virtualAddress = PhysicalMemoryManager.create(type, base, size);
		
		// Register virtual address
		this.size = size;
		this.base = base;
		this.type = type;
		// Registration uses the address just created and the size just stored.
		registerMemoryArea (virtualAddress, this.size);
	}
	
	/**
	 * Frees the old region using the caller's oldSize, then creates a new one with the same type
	 * and base. This method copies nothing from the old region into the new one. If the new
	 * region cannot be created, the area holds no region and finalize frees nothing.
	 */
	void internalResize(long oldSize, long size)
	{
		PhysicalMemoryManager.free(virtualAddress, oldSize);
		memoryInitialized = false;
		allocate(type, base, size);		
		memoryInitialized = true;
	}
	
	public String toString(){
		return "(VTPhysicalMemory) "+super.toString();
	}
	
	protected void finalize() throws Throwable
	{
		// Finalizers run before the region is freed. free is given the size last stored by
		// allocate, which after a resize is the new size.
		if (memoryInitialized) {
			runAllFinalizers();
			PhysicalMemoryManager.free(virtualAddress, size);
		}
	}
}

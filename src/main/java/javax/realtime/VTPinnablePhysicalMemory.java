/*
 * Adds pinning to VTPhysicalMemory. Its four constructors take an Object type with a size or a
 * SizeEstimator, optionally with a base, and forward these unchanged to the superclass, which
 * creates and registers the physical region. No PhysicalMemoryName or Runnable logic forms are
 * offered here. The pin, unpin, isPinned and join methods delegate to inherited implementations.
 */
package javax.realtime;

public class VTPinnablePhysicalMemory extends VTPhysicalMemory implements PinnableRegion {

	// Constructors 
	
	/**
	 * Constructor based on size
	 */
	public VTPinnablePhysicalMemory(Object type, long size)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		// Chains through the superclass to its logic-taking form with null logic, allocating at
		// base 0.
		super (type, size);
	}
	
	/**
	 * Constructor based on base and size
	 */
	public VTPinnablePhysicalMemory(Object type, long base, long size)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		super (type, base, size);
	}

	/**
	 * Constructor based on size estimator
	 */
	public VTPinnablePhysicalMemory(Object type, SizeEstimator estimator)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException
	{
		// The superclass sizes the region from estimator.getEstimate(), again at base 0.
		super (type, estimator);
	}

	/**
	 * Constructor based on base and size estimator
	 */
	public VTPinnablePhysicalMemory(Object type, long base, SizeEstimator estimator)
		throws
			SecurityException,
			SizeOutOfBoundsException,
			OffsetOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException,
			MemoryInUseException
	{
		super (type, base, estimator);
	}
	
	/**
	 * Pin memory in place
	 */	
	public void pin() {
		super.pin();
	}
	
	public void unpin() {
		super.unpin();
	}
	
	public boolean isPinned() {
		return super.isPinned();
	}
	
	/**
	 * Each join method forwards to an inherited overload, adding false as its first argument.
	 */
	public void joinPinned() throws InterruptedException {
		joinPinned (false);
	}
	
	public void joinPinned (HighResolutionTime time) throws InterruptedException, ScopedCycleException {
		joinPinned (false, time);
	}
	
	public void joinPinnedAndEnter (Runnable logic) throws InterruptedException, ScopedCycleException {
		joinPinnedAndEnter (false, logic);
	}
	
	public void joinPinnedAndEnter (Runnable logic, HighResolutionTime time) throws InterruptedException, ScopedCycleException {
		joinPinnedAndEnter (false, logic, time);
	}
}

package javax.realtime;

/**
 * 'VTPinnableMemory's are VTMemory that can be pinned.
 */
public class VTPinnableMemory extends VTMemory implements PinnableRegion {

	// Constructors 
	
	/**
	 * Constructs a pinnable memory with the maximum size = initial size.
	 */
	public VTPinnableMemory (long size) {
		// Passes size as both initial and maximum.
		this (size, size);
	}
	
	/**
	 * Constructs a variable-time memory with specified initial and maximum sizes.
	 */
	public VTPinnableMemory (long initial, long maximum) {
		super (initial, maximum);
	}
	
	/**
	 * Constructs a variable-time memory with maximum scope size (as reckoned by a size estimator) = initial.
	 */
	public VTPinnableMemory (SizeEstimator estimator) {
		this (estimator, estimator);
	}
	
	/**
	 * Constructs a variable-time memory with specified initial and maximum sizes.
	 */
	public VTPinnableMemory (SizeEstimator initial, SizeEstimator maximum) {
		super (initial, maximum);
	}
	
	/**
	 * Re-declared only to forward to the inherited implementation.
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
	 * The joinPinned and joinPinnedAndEnter overloads pass false as the leading flag of the
	 * inherited methods. That flag's meaning is defined there.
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

package javax.realtime;

/**
 * A scoped memory area with an initial and a maximum size; its backing
 * store is set up with the maximum size.
 */
public class VTMemory extends ScopedMemory 
{

    /**
     * The backing store is sized to maximumSize. initialSize is only recorded.
     */
    long initialSize;
    long maximumSize; 

    private boolean memoryInitialized = false ;

    /**
     * It constructs a scoped memory of size creationSizeInBytes, resizable to maxSizeInBytes.
     **/
    public VTMemory(long creationSizeInBytes, 
                    long maxSizeInBytes, 
                    Runnable logic) 
    {
        super(creationSizeInBytes, logic);
        init(creationSizeInBytes, maxSizeInBytes, logic);
        // Already set by init; repeated here.
        memoryInitialized = true ;
    }

    /**
     * It constructs a scoped memory of size creationSizeInBytes.
     **/
    public VTMemory (long creationSizeInBytes) {
        this(creationSizeInBytes, creationSizeInBytes);
    }

    /**
     * It constructs a scoped memory of size creationSizeInBytes with the given logic.
     **/
    public VTMemory (long creationSizeInBytes, Runnable logic) {
        this(creationSizeInBytes, creationSizeInBytes, logic);
    }

    /**
     * It constructs a scoped memory of size creationSizeInBytes, resizable to maxSizeInBytes.
     **/
    public VTMemory (long creationSizeInBytes, long maxSizeInBytes) {
        this(creationSizeInBytes, maxSizeInBytes, null);
    }

    /**
     * It constructs a scoped memory of backing store size given by the size
     * estimator and same maximum size.
     **/
    public VTMemory (SizeEstimator size) {
        this(size, size);
    }

	
    /**
     * It constructs a scoped memory of backing store size given by the size
     * estimator and same maximum size.
     *
     * @param logic the logic passed on to the scoped memory area.
     */
    public VTMemory (SizeEstimator size, Runnable logic) {
        this(size, size, logic);
    }

    public VTMemory (SizeEstimator creationSize, SizeEstimator maxSize) {
        this(creationSize, maxSize, null);
    }

    /**
     * The initial and maximum sizes are taken from the given size estimators.
     */
    public VTMemory (SizeEstimator creationSize, 
                     SizeEstimator maxSize, 
                     Runnable logic) 
    {
        // A null creationSize is passed to super before init dereferences it.
        super (creationSize, logic);
        if (maxSize == null) {
            throw new IllegalArgumentException ("Null maximum size");
        }
        init(creationSize.getEstimate(), maxSize.getEstimate(), logic);
    }

    private void init(long creationSizeInBytes, 
		      long maxSizeInBytes, 
		      Runnable logic) 
    {
        // Equal sizes are allowed; only an initial size above the maximum is rejected.
        if (creationSizeInBytes > maxSizeInBytes) {
            throw new IllegalArgumentException ("Initial memory size is greater than Maximum memory size");
        }
        this.initialSize = creationSizeInBytes;
        this.maximumSize = maxSizeInBytes;

        // The full maximum is reserved up front, so initScoped gets the larger value.
        this.memorySize = maxSizeInBytes;

        initScoped(memorySize);

        memoryInitialized = true;
    }
	
    /**
     *
     * Return the maximum size of the backing store of this scoped
     * memory area.
     * 
     * @return the maximum size of this scoped memory (in bytes).
     */
    public long getMaximumSize() {
        return maximumSize;
    }

    /**
     * Resizes this scoped memory area and records the new maximum size.
     *
     * @param backingStoreSize the new size of the backing store.
     *
     * @param memorySize the new maximum size.
     */
    void internalResize(long backingStoreSize, long memorySize) {
        // After a resize, maximumSize follows the new memory size.
        super.internalResize(backingStoreSize, memorySize);
        this.maximumSize = memorySize;
    }

    public String toString() {
        return "(VTMemory) " + super.toString();
    }

    /**
     * Skips the superclass finalize when init never finished, for example when the constructor
     * threw.
     */
    protected void finalize () throws Throwable {
        if (memoryInitialized) {
            super.finalize();
        } 
    }

}

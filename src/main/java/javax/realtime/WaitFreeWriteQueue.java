package javax.realtime;

import com.timesys.SemHolder;

/**
 * Queue with non-blocking write and blocking read. It has the same layout as WaitFreeReadQueue:
 * capacity+1 slots, with emptySem counting free slots and fullSem counting filled ones.
 */
public class WaitFreeWriteQueue {
	
	private Object[] theQueue;
	private int head = 0;
	private int tail = 0;
	private int queueSize = 0;
	private MemoryArea memArea;
	private SemHolder fullSem;
	private SemHolder emptySem;

	/**
	 * Creates a Wait-Free queue with the specified capacity in the effective
	 * immortal memory area
	 * @param capacity the maximum number of entries in the queue
	 */
	public WaitFreeWriteQueue(int capacity){
		this(capacity, MemoryArea.getEffImmortalMa());
	}

	/**
	 * Creates a Wait-Free queue with the specified capacity at the specified
	 * memory area
	 * @param capacity the maximum number of entries in the queue
	 *  @param area memory area to allocate the necessary elements.  Must not
	 *  be <code>null</code>.
	 */
	public WaitFreeWriteQueue(int capacity, MemoryArea area) {
		// This constructor rejects a null area; the four-argument constructor resolves null from
		// the reader and writer instead.
		if (area == null) {
			throw new IllegalArgumentException ("Null area");
		}
		init(null, null, capacity, area);
	}

	/**
	 * Creates a Wait-Free queue with the specified capacity at the specified
	 * memory area
	 * @param writer blocks the writer if the queue is full
	 * @param reader blocks the reader if the queue is empty
	 * @param capacity the maximum number of entries in the queue
	 * @param area memory area to allocate the necessary elements.  If
	 * <code>null</code>, it is allocated in the smallest common parent
	 * of the reader and writer.
	 */
	public WaitFreeWriteQueue(Runnable writer, Runnable reader, int capacity, MemoryArea area)
	throws IllegalArgumentException{
		init(writer, reader, capacity, area);
	}

	// Initialization
	private void init(Runnable writer, Runnable reader, int capacity, MemoryArea memArea)
	throws IllegalArgumentException {
		// Error checking
		if (capacity <= 0) 
			throw new IllegalArgumentException ("maximum cannot be less than or equal to 0");
		if (writer != null && (!(writer instanceof java.lang.Thread) && !(writer instanceof AsyncEventHandler)))
			throw new IllegalArgumentException ("writer is not a Thread or Schedulable Object");
		if (reader != null && (!(reader instanceof java.lang.Thread) && !(reader instanceof AsyncEventHandler)))
			throw new IllegalArgumentException ("reader is not a Thread or Schedulable Object");

		// Insert semaphore
		emptySem = new SemHolder (capacity);

		// Room semaphore
		fullSem = new SemHolder (0);

		// Get scope for queue storage
		if (memArea == null) {
			// If reader and writer specified, get region, else get immortal
			if (writer != null && reader != null) {
				Thread writerThread, readerThread;
				// For an AsyncEventHandler, the common area is computed from its handler thread.
				writerThread = (writer instanceof AsyncEventHandler) ? ((AsyncEventHandler)writer).aehImpl.handlerThread : (Thread)writer;
				readerThread = (reader instanceof AsyncEventHandler) ? ((AsyncEventHandler)reader).aehImpl.handlerThread : (Thread)reader;
				this.memArea = WaitFreeReadQueue.getCommonMemoryArea(writerThread, readerThread);
			}

			// Still no region, get immortal
			if (this.memArea == null) {
				this.memArea = MemoryArea.getEffImmortalMa();
			}
		} else {
			// Reachability is checked only for an area the caller supplies.
			if (!memArea.reachableMemory ()) {
				throw new InaccessibleAreaException (memArea.toString()+" is not available for the queue memory");
			}

			// Use supplied area
			this.memArea = memArea;
		}
		
		// Allocate queue
		theQueue = (Object[])this.memArea.newArray(Object.class, capacity+1);

		// Everything allocated so set max size of queue
		queueSize = capacity + 1;
	}

	/******************************
	 * Methods
	 ******************************/

	/**
	 * Reinitializes the queue.
	 */
	public void clear() {
		// Resets the indexes, then moves every filled-slot count back to emptySem.
		tail = 0; head = 0;

		// Empty semaphore to fully release sem
		while (fullSem.tryDown()){
			emptySem.up();
		}
	}

	/**
	 * Returns <code>true</code> if there are no elements in the queue
	 */
	public boolean isEmpty() {
		return fullSem.getCount() == 0;
	}
	
	/**
	 * Returns <code>true</code> if the queue is full
	 */
	public boolean isFull() {
		return emptySem.getCount() == 0;
	}

	/**
	 * Gets an Object entry from the queue.  Waits if there is no Object to read.
	 */
	public synchronized Object read()
	throws InterruptedException{
		Object o = null;
		// Readers are serialized by the monitor. A reader blocked on an empty queue holds the
		// monitor, so other readers wait behind it.
		fullSem.down ();
		
		o = theQueue[head];
		// For example, with queueSize 5, a head of 4 wraps to 0.
		head = (head + 1) % queueSize;
		// Release sem
		emptySem.up ();

		return o;
	}

	/**
	 * Returns the number of elements in queue
	 */
	public int size(){
		if (head == tail) {
			// Check if full or empty
			return isEmpty() ? 0 : queueSize;
		} else if (head > tail) {
			// For example, with queueSize 5, head 3 and tail 1, this gives 3 entries.
			return queueSize - (head - tail);
		} else {
			return tail - head;
		}
	}

	/**
	 * Inserts an object into the queue without blocking.  If the queue is full
	 * the most recently written entry is overwritten.
	 * @param value the Object to add to the queue
	 * @throws MemoryScopeException
	 * @throws IllegalArgumentException
	 * @return <code>true</code> if an entry was overwritten
	 */
	public boolean force(Object value) 
	throws MemoryScopeException, IllegalArgumentException
	{
		// If there is room, this is an ordinary write and reports no overwrite. Otherwise the slot
		// before tail, which holds the newest entry, is replaced without touching the indexes or
		// semaphores.
		if (write(value)) {
			// No value overwritten
			return false;
		}

		// Copy of tail
		int newest = tail;

		// Backup one index from tail
		if (newest == 0) {
			// The previous slot wraps: with queueSize 5 and tail 0, it is slot 4.
			newest = queueSize - 1;
		} else {
			--newest;
		}

		// Write value 
		theQueue[newest] = value;
		if (tail == head) {
			return false;
		}
		return true;
	}
	
	/**
	 * Inserts an Object without blocking.
	 * 
	 * @param value the Object to add to the queue
	 * @return <code>true</code> if the object is inserted
	 * @throws MemoryScopeException if the caller could not write into the 
	 * memory region containing the queue elements
	 * @throws IllegalArgumentException if passed object is <code>null</code>.
	 */
	public boolean write(Object value)
	throws MemoryScopeException, IllegalArgumentException
	{
		if (value == null) {
			throw new IllegalArgumentException ("null object passed");
		}
		
		// Try to acquire empty sem
		if (emptySem.tryDown()) {
			try {
				// tail advances only after the store succeeds. On failure, the reserved slot is
				// returned before MemoryScopeException is thrown.
				theQueue[tail] = value;
				tail = (tail + 1) % queueSize;
	
				// Release sem
				fullSem.up();
	
				return true;
			} catch (Throwable t) {
				// Release sem
				emptySem.up();

				// Set the exception
				throw new MemoryScopeException ("Caller cannot store into the memory area containing the queue");
			}
		}

		return false;
	}
}

package javax.realtime;

import com.timesys.AddEventHandler;
import com.timesys.SemHolder;

/**
 * Queue with non-blocking read and blocking write. It has capacity+1 array slots; emptySem counts
 * free slots and fullSem counts filled ones.
 */
public class WaitFreeReadQueue {

	private Object[] theQueue; 
	private int head = 0; 
	private int tail = 0;
	private int queueSize = 0;
	private MemoryArea memArea;
	/**
	 * Only when true may waitForData be called.
	 */
	private boolean notify;
	private AsyncEvent addedEvent = null;
	private SemHolder fullSem;
	private SemHolder emptySem;

	/**
	 * Creates a Wait-Free queue with the specified capacity in the effective
	 * immortal memory area
	 * @param capacity the maximum number of entries in the queue
	 */
	WaitFreeReadQueue(int capacity)
			throws IllegalArgumentException {
		this(capacity, MemoryArea.getEffImmortalMa());
	}
	/**
	 * Creates a Wait-Free queue with the specified capacity at the specified
	 * memory area
	 * @param capacity the maximum number of entries in the queue
	 *  @param area memory area to allocate the necessary elements.  If
	 *  <code>null</code>, the effective immortal memory area is used.
	 */
	WaitFreeReadQueue(int capacity, MemoryArea area)
			throws IllegalArgumentException {
		this(null, null, capacity, area);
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
	public WaitFreeReadQueue(Runnable writer, Runnable reader, int capacity, MemoryArea area)
	throws IllegalArgumentException{
		// Always passes notify as false.
		this(writer, reader, capacity, area, false);
	}

	/**
	 * Creates a Wait-Free queue with the specified capacity in the effective
	 * immortal memory area
	 * @param capacity the maximum number of entries in the queue
	 * @param notify specifies whether or not to allocate an AsyncEvent for
	 * notification of data.  true if it must allocate an AsyncEvent.
	 */
	public WaitFreeReadQueue(int capacity, boolean notify)
			throws IllegalArgumentException {
		this(capacity, MemoryArea.getEffImmortalMa(), notify);
	}

	/**
	 * Creates a Wait-Free queue with the specified capacity at the specified
	 * memory area
	 * @param capacity the maximum number of entries in the queue
	 * @param area the memory area to allocate the queue
	 * @param notify specifies whether or not to allocate an AsyncEvent for
	 * notification of data.  true if it must allocate an AsyncEvent.
	 */
	public WaitFreeReadQueue(int capacity, MemoryArea area, boolean notify)
			throws IllegalArgumentException {
		// This constructor rejects a null area instead of deriving one from a reader and writer.
		if (area == null) {
			throw new IllegalArgumentException("Null memory area");
		}
		init(null, null, capacity, area, notify);
	}

	/**
	 * Creates a Wait-Free queue with the specified capacity at the specified
	 * memory area
	 * @param writer blocks the writer if the queue is full
	 * @param reader blocks the reader if the queue is empty
	 * @param capacity the maximum number of entries in the queue
	 * @param area the memory area to allocate the queue
	 * @param notify specifies whether or not to allocate an AsyncEvent for
	 * notification of data.  true if it must allocate an AsyncEvent
	 */
	public WaitFreeReadQueue(Runnable writer, Runnable reader,
			int capacity, MemoryArea area, boolean notify)
			throws IllegalArgumentException
	{
		init(writer, reader, capacity, area, notify);
	}

	// Initializes constructors
	private void init(Runnable writer, Runnable reader,
			int capacity, MemoryArea memArea, boolean notify)
			throws IllegalArgumentException
	{
		// Error checking
		if (capacity <= 0) 
			throw new IllegalArgumentException ("maximum cannot be less than or equal to 0");
		// Only a Thread or an AsyncEventHandler is accepted, because a thread is extracted from
		// each of them below.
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
				// If this returns null, the check below falls back to effective immortal memory.
				this.memArea = getCommonMemoryArea(writerThread, readerThread);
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

		try {
			// Allocate queue
			theQueue = (Object[])this.memArea.newArray(Object.class, capacity+1);

			// Everything allocated so set max size of queue
			if (theQueue != null) {
				// One slot beyond capacity. For example, capacity 4 gives 5 slots, and indexes
				// wrap modulo 5. If newArray returned null, queueSize stays 0.
				queueSize = capacity + 1;
			}

			// Create a/sync event or leave null
			this.notify = notify;
			if (notify) {
				// A heap queue gets its event objects in immortal memory
				MemoryArea eventArea = this.memArea;
				if (eventArea instanceof HeapMemory) {
					eventArea = ImmortalMemory.instance();
				}

				// Failures to instantiate the event or handler surface as IllegalArgumentException
				// through the catch clauses below.
				addedEvent = (AsyncEvent)eventArea.newInstance(AsyncEvent.class);
				AddEventHandler aeh = (AddEventHandler)eventArea.newInstance(AddEventHandler.class);
				// The handler is bound to the event before being added to it.
				aeh.setEvent(addedEvent);
				addedEvent.addHandler(aeh);
			}
		} catch (InstantiationException e) {
			// Only the message is kept; the original exception is not attached as a cause.
			throw new IllegalArgumentException (e.getMessage());
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException (e.getMessage());
		}
	}

	/******************************
	 * Methods
	 ******************************/

	/**
	 * Reinitializes the queue.
	 */
	public void clear() {
		// Resets the indexes, then moves every filled-slot count back to emptySem, so emptySem
		// returns to capacity.
		tail = 0; head = 0;

		// Empty semaphore to fully release sem
		while (fullSem.tryDown()) {
			emptySem.up();
		}
	}

	/**
	 * Returns <code>true</code> if there are no elements in the queue
	 */
	public boolean isEmpty() {
		// Emptiness and fullness come from the semaphore counts, not from head and tail.
		return fullSem.getCount() == 0;
	}

	/**
	 * Returns <code>true</code> if the queue is full
	 */
	public boolean isFull() {
		return emptySem.getCount() == 0;
	}

	/**
	 * Gets an Object entry from the queue without waiting.  Returns
	 * <code>null</code> if there is no Object to read.
	 */
	public Object read() {
		Object o = null;
		// tryDown never blocks. Because write rejects null, a null result always means nothing was
		// read.
		if (fullSem.tryDown()){
			o = theQueue[head];
			// For example, with queueSize 5, a head of 4 wraps to 0.
			head = (head + 1) % queueSize;
			// Release sem
			emptySem.up();
		}

		return o;
	}

	/**
	 * Returns the number of elements in the queue
	 */
	public int size(){
		if (head == tail) {
			// Equal indexes are ambiguous, so the semaphore count decides between empty and full.
			return isEmpty() ? 0 : queueSize;
		} else if (head > tail) {
			// For example, with queueSize 5, head 3 and tail 1, this gives 5 - 2 = 3 entries, at
			// slots 3, 4 and 0.
			return queueSize - (head - tail);
		} else {
			return tail - head;
		}
	}

	/**
	 * Waits until the queue holds data.  Only allowed when notify was set
	 * when the class was instantiated.  Throws UnsupportedOperationException
	 * if notify was not set to true
	 * @throws InterruptedException
	 * @throws UnsupportedOperationException
	 */
	public void waitForData()
	throws InterruptedException
	{
		// Only allowed if this is an async queue
		if (!notify) {
			throw new UnsupportedOperationException ("notify was not set to true");
		}

		// Waits for at least one entry without consuming it. The count is restored so a following
		// read still finds the entry.
		fullSem.down();
		fullSem.up();
	}

	/**
	 * Inserts an object into the queue, blocks while queue is full.
	 * @param value the Object to add to the queue
	 * @throws InterruptedException
	 */
	public void write(Object value) 
	throws InterruptedException, MemoryScopeException
	{
		// Note: if more than one writer, they "have to cooperate" in case interrupted (condition for condition var)
		//       or else have to synch and the consequences are obvious

		if (value == null) {
			// Null is rejected because read uses null to mean the queue is empty.
			throw new IllegalArgumentException ("Null object");
		}
		
		// The lock serializes writers on tail. A writer blocked on a full queue holds the monitor,
		// so other writers wait behind it, while the unsynchronized read can still free a slot.
		// fullSem is raised only after tail has moved.
		synchronized (this) {
			emptySem.down();
			try {
				// tail advances only after the store succeeds. A failed store returns the reserved
				// slot before throwing.
				theQueue[tail] = value;
				tail = (tail + 1) % queueSize;
			} catch (Throwable t) {
				// Release sem
				emptySem.up();
				
				// Any Throwable from the store is reported as MemoryScopeException.
				throw new MemoryScopeException ("The caller may not store in the memory area containing the queue.");
			}
		}
		// Release sem
		fullSem.up();
	}

	// Gets a common scope between two threads
	native static MemoryArea getCommonMemoryArea (Thread writerThread, Thread readerThread);
}

/*
 * Pairs a WaitFreeWriteQueue and a WaitFreeReadQueue, both built from the same writer, reader,
 * size and area but holding separate buffers. nonBlockingRead and blockingWrite both use readQ,
 * while nonBlockingWrite, blockingRead and force use writeQ, so a value is read back only through
 * the method pair sharing its queue.
 */
package javax.realtime;

public class WaitFreeDequeue {

	WaitFreeWriteQueue writeQ;
	WaitFreeReadQueue readQ;

	WaitFreeDequeue (int size) 
	throws IllegalArgumentException {
		this (size, MemoryArea.getEffImmortalMa());
	}

	WaitFreeDequeue (int size, MemoryArea mem)
	throws IllegalArgumentException {
		this (null, null, size, mem);
	}

	public WaitFreeDequeue (Runnable writer, Runnable reader, int size, MemoryArea mem)
	throws IllegalArgumentException
	{
		writeQ = new WaitFreeWriteQueue (writer, reader, size, mem);
		readQ = new WaitFreeReadQueue (writer, reader, size, mem);
	}

	public Object nonBlockingRead () {
		return readQ.read();
	}

	public void blockingWrite (Object o) 
	throws InterruptedException, MemoryScopeException  {
		readQ.write(o);
	}

	public boolean nonBlockingWrite (Object o) 
	throws MemoryScopeException {
		return writeQ.write(o);
	}

	public Object blockingRead ()
	throws InterruptedException {
		return writeQ.read();
	}

	// Forces an overwrite of the last value
	public boolean force (Object o) {
		// Any exception from writeQ.force, such as a null value or MemoryScopeException, becomes
		// false.
		try {
			return writeQ.force(o);
		} catch (Exception e) {
			return false;
		}
	}
}

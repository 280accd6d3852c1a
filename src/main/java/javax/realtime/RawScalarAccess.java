package javax.realtime;

/**
 * RawScalarAccess is used to copy data between Java "scalar types" and physical memory.
 * The physical memory may be memory-mapped I/O.<br>
 *
 * Implementations are created through a RawScalarAccessFactory.
 */

public interface RawScalarAccess {
  /**
   * Returns the byte at the given offset.
   * @param offset the offset in bytes relative to the beginning of the memory
   * @return the byte read
   */
  public byte getByte(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;


  /**
   * Copies data from underlying raw memory to Java's byte array, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param count the number of items to copy
   */
  public void getBytes(long offset, byte[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Returns the int at the given offset.
   *
   * @param offset the offset in bytes in the underlying raw memory to begin reading the raw bytes
   * @return the int read
   */
  public int getInt(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Copies int data from the underlying raw memory to Java's int array, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param count the number of items to copy
   */
  public void getInts(long offset, int[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;


  /**
   * Returns the long at the given offset.
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @return the long read
   */
  public long getLong(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;


  /**
   * Copies long data from the underlying raw memory to Java's long array, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param count the number of items to copy
   */
  public void getLongs(long offset, long[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Returns the short at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @return the short read
   */
  public short getShort(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;


  /**
   * Copies short data from the underlying raw memory to Java's short array, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param count the number of items to copy
   */
  public void getShorts(long offset, short[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;


  /**
   * Sets the byte at the given offset.
   *
   * @param offset the offset into the underlying memory
   * @param value the value to write
   */
  public void setByte(long offset, byte value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;


  /**
   * Copies a Java byte array to the underlying raw memory, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin writing
   * @param array the array to copy from
   * @param index the starting index in the array to copy from
   * @param count the number of items to copy
   */
  public void setBytes(long offset, byte[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;


  /**
   * Sets the int at the given offset.
   *
   * @param offset the offset into the underlying memory
   * @param value the value to write
   */
  public void setInt(long offset, int value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Copies a Java int array to the underlying raw memory, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin writing
   * @param array the array to copy from
   * @param index the starting index in the array to copy from
   * @param count the number of items to write
   */
  public void setInts(long offset, int[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Sets the long at the given offset.
   *
   * @param offset the offset into the underlying memory
   * @param value the value to write
   */
  public void setLong(long offset, long value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Copies a Java long array to the underlying raw memory, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin writing
   * @param array the array to copy from
   * @param index the starting index in the array to copy from
   * @param count the number of elements to write
   */
  public void setLongs(long offset, long[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Sets the short at the given offset.
   *
   * @param offset the offset into the underlying memory
   * @param value the value to write
   */
  public void setShort(long offset, short value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Copies a Java short array to the underlying raw memory, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin writing
   * @param array the array to copy from
   * @param index the starting index in the array to copy from
   * @param count the number of items to write
   */
  public void setShorts(long offset, short[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

}

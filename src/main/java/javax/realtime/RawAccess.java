package javax.realtime;

/**
 * RawAccess is used to copy data between Java float and double values and physical memory,
 * beside the scalar types of RawScalarAccess.
 *
 * Implementations are created through a RawAccessFactory.
 */
public interface RawAccess extends RawScalarAccess {

  /**
   * Returns the double at the given offset.
   * @param offset the offset in bytes relative to the beginning of the memory
   * @return the double read
   */
  public double getDouble(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Copies data from the underlying raw memory to Java's double array, starting at the given
   * offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param count the number of items to copy
   */
  public void getDoubles(long offset, double[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Returns the float at the given offset.
   * @param offset the offset in bytes relative to the beginning of the memory
   * @return the float read
   */
  public float getFloat(long offset) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Copies data from the underlying raw memory to Java's float array, starting at the given
   * offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin reading the raw bytes
   * @param array the array to copy the underlying memory to
   * @param index the starting index in the array to copy to
   * @param count the number of items to copy
   */
  public void getFloats(long offset, float[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Sets the double at the given offset.
   * @param offset the offset in bytes relative to the beginning of the memory
   * @param value the value to write
   */
  public void setDouble(long offset, double value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Copies a Java double array to the underlying raw memory, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin writing
   * @param array the array to copy from
   * @param index the starting index in the array to copy from
   * @param count the number of items to copy
   */
  public void setDoubles(long offset, double[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Sets the float at the given offset.
   * @param offset the offset in bytes relative to the beginning of the memory
   * @param value the value to write
   */
  public void setFloat(long offset, float value) throws OffsetOutOfBoundsException, SizeOutOfBoundsException;

  /**
   * Copies a Java float array to the underlying raw memory, starting at the given offset.
   *
   * @param offset the offset in bytes in the underlying memory to begin writing
   * @param array the array to copy from
   * @param index the starting index in the array to copy from
   * @param count the number of items to copy
   */
  public void setFloats(long offset, float[] array, int index, int count)
  throws OffsetOutOfBoundsException, SizeOutOfBoundsException;
}

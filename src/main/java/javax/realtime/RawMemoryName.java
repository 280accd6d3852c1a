package javax.realtime;

/**
 * RawMemoryName is used to describe names according to the application.
 * Implemented by all classes that specify names for memory to pass into RawMemoryAccess objects specifying the name of the memory
 */

public interface RawMemoryName{

}

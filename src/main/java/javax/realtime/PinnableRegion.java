package javax.realtime;

/**
 * A scoped region that can be pinned: while pinned, it keeps its contents when the last thread
 * leaves it.
 */
public interface PinnableRegion {

    /** Keeps the region from being cleared until unpin. */
    void pin();

    /** Lets the region be cleared again; an empty region is cleared now. */
    void unpin();

    boolean isPinned();

    /** Waits until no thread is in the region. */
    void joinPinned() throws InterruptedException;

    /** Waits until no thread is in the region, or until the given time. */
    void joinPinned(HighResolutionTime time) throws InterruptedException;

    /** Waits until no thread is in the region, then enters it and runs logic. */
    void joinPinnedAndEnter(Runnable logic) throws InterruptedException;

    /** Waits until no thread is in the region or until the given time, then enters it. */
    void joinPinnedAndEnter(Runnable logic, HighResolutionTime time) throws InterruptedException;
}

package javax.realtime;

/**
 * A scoped region that can be pinned: while pinned, it keeps its contents when the last thread
 * leaves it.
 */
public interface PinnableRegion {
}

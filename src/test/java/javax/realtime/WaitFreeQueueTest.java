/*
 * Tests the wait-free queues. The write queue never blocks its writer and the read queue never
 * blocks its reader; the dequeue pairs one method from each side. The tests cover rejected
 * arguments and the memory area each queue is placed in. A call that should block is run on a
 * thread started by async. assertBlocked checks that the thread is still alive after 300 ms. Once
 * the other side acts, assertEnds checks that the thread finishes with no throwable recorded.
 * areaOf reads a queue's area through reflection.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class WaitFreeQueueTest {

    /**
     * Unlike Runnable, this lets test lambdas throw checked exceptions.
     */
    interface Body {
        void run() throws Exception;
    }

    /** Runs body on a new thread and returns it, started. */
    static Thread async(Body body, AtomicReference<Throwable> failure) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable e) {
                // Any throwable, assertion errors included, is kept here for assertEnds to report.
                failure.set(e);
            }
        });
        t.start();
        return t;
    }

    static void assertBlocked(Thread t) throws InterruptedException {
        t.join(300);
        assertTrue(t.isAlive(), "did not block");
    }

    static void assertEnds(Thread t, AtomicReference<Throwable> failure) throws InterruptedException {
        t.join(10000);
        assertFalse(t.isAlive(), "still blocked");
        assertNull(failure.get());
    }

    static MemoryArea areaOf(Object queue) throws Exception {
        // getDeclaredField looks only at the queue's own class, so memArea must be declared there.
        Field f = queue.getClass().getDeclaredField("memArea");
        f.setAccessible(true);
        return (MemoryArea) f.get(queue);
    }

    @Test
    void writeQueueNeverBlocksTheWriter() throws Exception {
        WaitFreeWriteQueue q = new WaitFreeWriteQueue(2);
        assertTrue(q.isEmpty());
        assertTrue(q.write("a"));
        assertTrue(q.write("b"));
        // Writing to a full write queue returns false instead of blocking the writer.
        assertFalse(q.write("c"));
        assertTrue(q.isFull());
        assertEquals(2, q.size());
        assertEquals("a", q.read());
        assertEquals("b", q.read());
        assertTrue(q.isEmpty());

        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicReference<Object> got = new AtomicReference<>();
        // Reading an empty write queue blocks the reader until the write of "d".
        Thread reader = async(() -> got.set(q.read()), failure);
        assertBlocked(reader);
        q.write("d");
        assertEnds(reader, failure);
        assertEquals("d", got.get());

        // force on a queue that is not full returns false and adds "e", giving size 1. After "f"
        // fills the queue, forcing "g" returns true and overwrites the last element: [e,f] becomes
        // [e,g].
        assertFalse(q.force("e"));
        assertEquals(1, q.size());
        q.write("f");
        assertTrue(q.force("g"));
        assertEquals(2, q.size());
        assertEquals("e", q.read());
        assertEquals("g", q.read());

        q.write("h");
        // After clear, the full capacity of two can be used again.
        q.clear();
        assertTrue(q.isEmpty());
        assertEquals(0, q.size());
        assertTrue(q.write("i"));
        assertTrue(q.write("j"));
        assertFalse(q.write("k"));
    }

    @Test
    void readQueueNeverBlocksTheReader() throws Exception {
        // true enables waitForData; the queue made with false throws on it, as checked at 329.
        WaitFreeReadQueue q = new WaitFreeReadQueue(2, true);
        // Reading an empty read queue returns null instead of blocking the reader.
        assertNull(q.read());
        q.write("a");
        q.write("b");
        assertTrue(q.isFull());

        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Writing to the full read queue blocks the writer until the read of "a" frees a slot.
        Thread writer = async(() -> q.write("c"), failure);
        assertBlocked(writer);
        assertEquals("a", q.read());
        assertEnds(writer, failure);
        assertEquals("b", q.read());
        assertEquals("c", q.read());
        assertNull(q.read());

        // waitForData returns once data arrives without taking it, so size is still 1 afterwards.
        Thread waiter = async(q::waitForData, failure);
        assertBlocked(waiter);
        q.write("d");
        assertEnds(waiter, failure);
        assertEquals(1, q.size());
        assertEquals("d", q.read());

        WaitFreeReadQueue quiet = new WaitFreeReadQueue(2, false);
        assertThrows(UnsupportedOperationException.class, quiet::waitForData);
    }

    @Test
    void dequeuePairsItsMethodsOnTwoQueues() throws Exception {
        WaitFreeDequeue d = new WaitFreeDequeue(null, null, 2, ImmortalMemory.instance());
        d.blockingWrite("a");
        assertTrue(d.nonBlockingWrite("b"));
        // "a" from blockingWrite is read by nonBlockingRead, and "b" from nonBlockingWrite is not,
        // so each pair of methods works on a queue of its own.
        assertEquals("a", d.nonBlockingRead());
        assertNull(d.nonBlockingRead());
        assertEquals("b", d.blockingRead());
        assertFalse(d.force(null));
        // force returns false here, and the forced "c" is then read by blockingRead.
        assertFalse(d.force("c"));
        assertEquals("c", d.blockingRead());
    }

    @Test
    void rejectedArguments() throws Exception {
        Runnable neither = () -> { };
        Thread thread = new Thread(neither);
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeWriteQueue(0));
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeReadQueue(-1, false));
        // A plain Runnable in the writer or reader place is rejected.
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeWriteQueue(neither, thread, 2, null));
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeReadQueue(thread, neither, 2, null));
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeWriteQueue(2).write(null));
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeReadQueue(2, false).write(null));
        // The test thread never enters this scope, so making a queue in it throws
        // InaccessibleAreaException.
        VTMemory scope = new VTMemory(16 * 1024);
        assertThrows(InaccessibleAreaException.class, () -> new WaitFreeWriteQueue(2, scope));
        assertThrows(InaccessibleAreaException.class, () -> new WaitFreeReadQueue(2, scope, false));
    }

    @Test
    void queueIsPlacedInTheCommonAreaOfWriterAndReader() throws Exception {
        // For two plain threads, the common area is immortal memory.
        assertSame(ImmortalMemory.instance(),
            areaOf(new WaitFreeWriteQueue(new Thread(), new Thread(), 2, null)));
        VTMemory scope = new VTMemory(16 * 1024);
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch leave = new CountDownLatch(1);
        // The reader enters the scope and stays in it until leave is counted down, so the scope is
        // on its stack while the writer makes the queue.
        RealtimeThread reader = new RealtimeThread() {
            public void run() {
                scope.enter(() -> {
                    inside.countDown();
                    try {
                        leave.await();
                    } catch (InterruptedException e) {
                    }
                });
            }
        };
        reader.start();
        assertTrue(inside.await(10, TimeUnit.SECONDS));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicReference<MemoryArea> placed = new AtomicReference<>();
        RealtimeThread writer = new RealtimeThread() {
            public void run() {
                scope.enter(() -> {
                    try {
                        // The writer, also inside the scope, makes a read queue between itself and
                        // the reader; the innermost area they share is the scope.
                        placed.set(areaOf(new WaitFreeReadQueue(this, reader, 2, null)));
                    } catch (Throwable e) {
                        failure.set(e);
                    }
                });
            }
        };
        writer.start();
        writer.join(10000);
        // leave is released only after the writer has finished, so the reader never leaves the
        // scope while the queue is being placed.
        leave.countDown();
        reader.join(10000);
        assertNull(failure.get());
        assertSame(scope, placed.get());
    }
}

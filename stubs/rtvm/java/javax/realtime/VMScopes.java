package javax.realtime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the real-time JVM: the stacks of memory areas of the threads, the records of the
 * scoped areas, and the areas of the objects made through MemoryArea.newInstance and newArray.
 * The natives of memory.c forward here. A real VM keeps these in its thread and heap structures
 * and allocates scoped objects in the scope's backing store; the stand-in leaves every object
 * on the JDK's heap, tags the recorded ones with their area (tag 1 is immortal memory, a larger
 * tag the handle of a scope's record), and clearing a scope runs the finalizers of its recorded
 * objects and forgets them.
 */
final class VMScopes {

    /** The tag of objects in immortal memory. */
    static final long IMMORTAL = 1;

    /** The parent of a scope that no thread holds: none yet. 0 is the primordial scope. */
    static final long NO_PARENT = -1;

    /** The VM's record of a scoped area. */
    static final class Scope {
        final long handle;
        final WeakReference<ScopedMemory> area;
        int refCount;
        int daemonRefCount;
        int parentLocks;
        boolean pinned;
        boolean finalizing;
        long parent = NO_PARENT;
        /** The lock that the threads waiting on the counts use. */
        final Object lock = new Object();
        /** Objects made in the scope whose finalizers have not run, and those whose have. */
        final List<Object> objects = new ArrayList<>();
        final List<Object> finalized = new ArrayList<>();
        final Set<AsyncEvent> shutDown = Collections.newSetFromMap(new IdentityHashMap<>());

        Scope(long handle, ScopedMemory area) {
            this.handle = handle;
            this.area = new WeakReference<>(area);
        }
    }

    /** A thread's stack of memory areas, with what its begin wrappers set aside. */
    static final class Stack {
        MemoryArea[] areas = new MemoryArea[8];
        int depth;
        final ArrayList<MemoryArea[]> saved = new ArrayList<>();

        synchronized void push(MemoryArea area) {
            if (depth == areas.length) {
                areas = Arrays.copyOf(areas, depth * 2);
            }
            areas[depth++] = area;
        }

        synchronized MemoryArea pop() {
            MemoryArea top = areas[--depth];
            areas[depth] = null;
            return top;
        }

        synchronized MemoryArea top() {
            return depth == 0 ? null : areas[depth - 1];
        }

        synchronized MemoryArea at(int i) {
            return i < 0 || i >= depth ? null : areas[i];
        }

        /** The innermost place of area, -1 when it is not on the stack. */
        synchronized int location(MemoryArea area) {
            for (int i = depth - 1; i >= 0; i--) {
                if (areas[i] == area) {
                    return i;
                }
            }
            return -1;
        }

        /** The handle of the innermost scope, 0 (the primordial scope) when there is none. */
        synchronized long topScope() {
            for (int i = depth - 1; i >= 0; i--) {
                if (areas[i] instanceof ScopedMemory) {
                    return areas[i].getNativeInfoRef();
                }
            }
            return 0;
        }

        synchronized MemoryArea[] copy() {
            return Arrays.copyOf(areas, depth);
        }
    }

    private static final Map<Long, Scope> scopes = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(IMMORTAL + 1);

    /** The stacks of the running real-time threads. */
    private static final Map<Thread, Stack> stacks = new ConcurrentHashMap<>();
    private static final ThreadLocal<Stack> current = new ThreadLocal<>();

    /** What a starting thread inherits from its creator, counted by incStackRefs0. */
    private static final Map<RealtimeThread, MemoryArea[]> inherited = new ConcurrentHashMap<>();

    /** Objects made in immortal memory: kept, as immortal memory is never reclaimed. */
    private static final List<Object> immortals = new ArrayList<>();

    /** Recorded objects whose finalizer has run: kept, so the JDK does not run it again. */
    private static final List<Object> finalizedForever = new ArrayList<>();

    private VMScopes() {
    }

    // ---- thread life cycle ----

    /**
     * Builds the stack of a real-time thread, on the thread, before run(): what it inherits from
     * its creator (up to the area holding the thread object, when that is scoped), else the area
     * holding the thread object, then its initial memory area, entered.
     */
    static void threadStart(RealtimeThread thread) {
        Stack s = new Stack();
        MemoryArea home = MemoryArea.getMemoryArea(thread);
        MemoryArea initial = thread.getMemoryArea();
        MemoryArea[] from = inherited.remove(thread);
        if (from != null) {
            for (MemoryArea a : from) {
                s.push(a);
            }
        } else if (!(initial instanceof ScopedMemory)) {
            s.push(initial);
        } else {
            s.push(home instanceof ScopedMemory ? HeapMemory.instance() : home);
        }
        stacks.put(thread, s);
        current.set(s);
        if (initial != s.top()) {
            enter(s, initial);
        }
    }

    /** Drops the stack of a real-time thread, on the thread, after its shutdown(). */
    static void threadEnd(RealtimeThread thread) {
        stacks.remove(thread);
        current.remove();
    }

    /** The calling thread's stack; a plain thread gets one with the heap, for the time it uses it. */
    private static Stack mine() {
        Stack s = cur();
        if (s == null) {
            s = new Stack();
            s.push(HeapMemory.instance());
            current.set(s);
        }
        return s;
    }

    /** A plain thread back at the heap with nothing set aside drops its stack again. */
    private static void settle(Stack s) {
        if (s.depth == 1 && s.saved.isEmpty() && !(Thread.currentThread() instanceof RealtimeThread)) {
            current.remove();
        }
    }

    /**
     * The calling thread's stack. The JDK drops a thread's thread-locals before its end, where
     * shutdown() still unwinds the stack, so a real-time thread's is also found by the thread.
     */
    private static Stack cur() {
        Stack s = current.get();
        return s != null ? s : stacks.get(Thread.currentThread());
    }

    /** The stack of thread; null stands for the calling thread. */
    private static Stack stackOf(Thread thread) {
        return thread == null || thread == Thread.currentThread() ? cur() : stacks.get(thread);
    }

    // ---- object areas ----

    static MemoryArea areaOf(long tag) {
        if (tag == IMMORTAL) {
            return ImmortalMemory.instance();
        }
        Scope rec = scopes.get(tag);
        return rec == null ? null : rec.area.get();
    }

    /** Records that obj was made in area. */
    static void record(MemoryArea area, Object obj) {
        if (area instanceof ImmortalMemory) {
            synchronized (immortals) {
                immortals.add(obj);
            }
            setTag0(obj, IMMORTAL);
        } else if (area instanceof ScopedMemory) {
            Scope rec = rec((ScopedMemory) area);
            synchronized (rec.objects) {
                rec.objects.add(obj);
            }
            setTag0(obj, rec.handle);
        }
    }

    /** Forgets obj, whose constructor failed. */
    static void unrecord(MemoryArea area, Object obj) {
        if (area instanceof ImmortalMemory) {
            removeSame(immortals, obj);
        } else if (area instanceof ScopedMemory) {
            Scope rec = rec((ScopedMemory) area);
            removeSame(rec.objects, obj);
        }
        setTag0(obj, 0);
    }

    private static void removeSame(List<Object> list, Object obj) {
        synchronized (list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) == obj) {
                    list.remove(i);
                    return;
                }
            }
        }
    }

    // ---- entering and executing in areas ----

    static void enter(MemoryArea area) {
        enter(mine(), area);
    }

    /** Pushes area; a scope gets the innermost scope of the stack as parent, and one more reference. */
    private static void enter(Stack s, MemoryArea area) {
        if (area instanceof ScopedMemory) {
            Scope rec = rec((ScopedMemory) area);
            long top = s.topScope();
            synchronized (rec.lock) {
                if (rec.parent == NO_PARENT) {
                    rec.parent = top;
                } else if (rec.parent != top) {
                    throw new ScopedCycleException("Single parent rule violation entering " + area);
                }
                rec.refCount++;
            }
        }
        s.push(area);
    }

    /** Pops the top area; a scope's reference is given up, which may clear it. */
    static void exit() {
        Stack s = cur();
        MemoryArea top = s.top();
        if (top instanceof ScopedMemory) {
            release(rec((ScopedMemory) top), 1);
        }
        s.pop();
        settle(s);
    }

    /** Sets aside the part of the caller's stack above area; heap and immortal stand alone. */
    static long beginExecuteInArea(MemoryArea area) {
        Stack s = mine();
        synchronized (s) {
            int depth = s.depth;
            MemoryArea[] before = s.copy();
            if (area instanceof ScopedMemory) {
                int at = s.location(area);
                if (at < 0) {
                    settle(s);
                    throw new InaccessibleAreaException(area + " is not on the current thread's scope stack");
                }
                while (s.depth > at + 1) {
                    s.pop();
                }
            } else {
                while (s.depth > 0) {
                    s.pop();
                }
                s.push(area);
            }
            s.saved.add(before);
            return depth;
        }
    }

    static long savedContext() {
        Stack s = cur();
        return s == null ? 0 : s.saved.size();
    }

    /** Puts back the stack that the begin wrapper of handle cp set aside, of depth cb. */
    static void endExecuteInArea(long cb, long cp) {
        Stack s = cur();
        if (s == null || cp <= 0 || cp > s.saved.size()) {
            return;
        }
        synchronized (s) {
            MemoryArea[] before = s.saved.get((int) cp - 1);
            while (s.saved.size() >= cp) {
                s.saved.remove(s.saved.size() - 1);
            }
            s.areas = Arrays.copyOf(before, Math.max(8, before.length * 2));
            s.depth = (int) Math.min(cb, before.length);
        }
        settle(s);
    }

    // ---- scope records ----

    private static Scope rec(ScopedMemory area) {
        Scope rec = scopes.get(area.getNativeInfoRef());
        if (rec == null) {
            throw new IllegalStateException("Scoped memory area not initialized");
        }
        return rec;
    }

    /** The handle of the record of area, made on the first call. */
    static long initScope(ScopedMemory area) {
        Scope rec = scopes.get(area.getNativeInfoRef());
        if (rec == null) {
            rec = new Scope(nextHandle.getAndIncrement(), area);
            scopes.put(rec.handle, rec);
        }
        return rec.handle;
    }

    static void freeScope(ScopedMemory area) {
        Scope rec = scopes.remove(area.getNativeInfoRef());
        if (rec != null) {
            forget(rec);
        }
    }

    static void runAllFinalizers(ScopedMemory area) {
        runFinalizers(rec(area));
    }

    static void setPinned(ScopedMemory area, boolean pinned) {
        Scope rec = rec(area);
        boolean clear;
        synchronized (rec.lock) {
            rec.pinned = pinned;
            clear = !pinned && rec.refCount == 0 && !rec.finalizing;
            rec.finalizing |= clear;
        }
        if (clear) {
            clearScope(rec);
            release(rec, 0);
        }
    }

    static boolean isPinned(ScopedMemory area) {
        return rec(area).pinned;
    }

    static Object refCountLock(ScopedMemory area) {
        return rec(area).lock;
    }

    static int referenceCount(ScopedMemory area) {
        return rec(area).refCount;
    }

    static int daemonRefCount(ScopedMemory area) {
        return rec(area).daemonRefCount;
    }

    static void changeDaemonRefCount(ScopedMemory area, int delta) {
        changeDaemonRefCount(rec(area), delta);
    }

    private static void changeDaemonRefCount(Scope rec, int delta) {
        synchronized (rec.lock) {
            rec.daemonRefCount += delta;
            rec.lock.notifyAll();
        }
    }

    static void changeParentLock(ScopedMemory area, int delta) {
        changeParentLock(rec(area), delta);
    }

    static void changeParentLock(long handle, int delta) {
        Scope rec = scopes.get(handle);
        if (rec != null) {
            changeParentLock(rec, delta);
        }
    }

    private static void changeParentLock(Scope rec, int delta) {
        synchronized (rec.lock) {
            rec.parentLocks += delta;
            resetParent(rec);
        }
    }

    static boolean setParent(ScopedMemory area, long parent) {
        Scope rec = rec(area);
        synchronized (rec.lock) {
            if (rec.parent == NO_PARENT) {
                rec.parent = parent;
            }
            return rec.parent == parent;
        }
    }

    static String status(ScopedMemory area) {
        Scope rec = rec(area);
        synchronized (rec.lock) {
            return "refCount=" + rec.refCount + " daemonRefCount=" + rec.daemonRefCount
                + " pinned=" + rec.pinned + " finalizing=" + rec.finalizing
                + " parent=" + rec.parent + " parentLocks=" + rec.parentLocks;
        }
    }

    /**
     * Gives up count references. The thread that leaves a scope that is not pinned to scope
     * daemons alone, while no other clears it, clears it, and again while it finds objects made
     * meanwhile and the scope still ready; then, when no thread holds it, it forgets what the
     * scope held. Deciding under the lock that the counts change under lets threads that leave
     * together agree on which of them clears.
     */
    private static void release(Scope rec, int count) {
        boolean clear;
        synchronized (rec.lock) {
            rec.refCount -= count;
            clear = ScopedMemory.readyToClear(rec.refCount, rec.daemonRefCount, rec.pinned)
                && !rec.finalizing;
            rec.finalizing |= clear;
            resetParent(rec);
            rec.lock.notifyAll();
        }
        while (clear) {
            clearScope(rec);
            synchronized (rec.lock) {
                synchronized (rec.objects) {
                    clear = ScopedMemory.readyToClear(rec.refCount, rec.daemonRefCount, rec.pinned)
                        && !rec.finalizing && !rec.objects.isEmpty();
                }
                rec.finalizing |= clear;
                if (!clear && rec.refCount <= 0 && !rec.pinned && !rec.finalizing) {
                    forget(rec);
                }
            }
        }
    }

    /** A scope that no thread holds, that is not pinned and not locked loses its parent. */
    private static void resetParent(Scope rec) {
        if (rec.refCount <= 0 && rec.parentLocks <= 0 && !rec.pinned) {
            rec.parent = NO_PARENT;
        }
    }

    /** Clears a scope whose finalizing flag the caller set: its finalizers, its events, then the flag. */
    private static void clearScope(Scope rec) {
        try {
            runFinalizers(rec);
            shutDownEvents(rec);
        } finally {
            synchronized (rec.lock) {
                rec.finalizing = false;
            }
        }
    }

    /**
     * Runs the finalizers of the objects made in the scope so far whose finalizers have not run.
     * Objects made while they run, by them or by a thread that entered meanwhile, are left to
     * the next clearing.
     */
    private static void runFinalizers(Scope rec) {
        Object[] batch;
        synchronized (rec.objects) {
            batch = rec.objects.toArray();
            rec.objects.clear();
            rec.finalized.addAll(Arrays.asList(batch));
        }
        for (Object o : batch) {
            if (finalize0(o)) {
                synchronized (finalizedForever) {
                    finalizedForever.add(o);
                }
            }
        }
    }

    /** Shuts down the AsyncEvents of the scope whose finalizers have run. */
    private static void shutDownEvents(Scope rec) {
        List<AsyncEvent> events = new ArrayList<>();
        synchronized (rec.objects) {
            for (Object o : rec.finalized) {
                if (o instanceof AsyncEvent && rec.shutDown.add((AsyncEvent) o)) {
                    events.add((AsyncEvent) o);
                }
            }
        }
        for (AsyncEvent e : events) {
            try {
                e.shutdown();
            } catch (Throwable t) {
                System.err.println("Real-time VM: exception shutting down " + e + " of a scope");
                t.printStackTrace();
            }
        }
    }

    /** Forgets what the scope held: its objects are no longer recorded as in it. */
    private static void forget(Scope rec) {
        List<Object> all;
        synchronized (rec.objects) {
            all = new ArrayList<>(rec.objects);
            all.addAll(rec.finalized);
            rec.objects.clear();
            rec.finalized.clear();
            rec.shutDown.clear();
        }
        for (Object o : all) {
            setTag0(o, 0);
        }
    }

    // ---- the real-time thread's top of stack ----

    private static MemoryArea tos(RealtimeThread t) {
        Stack s = stackOf(t);
        return s == null ? null : s.top();
    }

    private static Scope tosRec(RealtimeThread t) {
        MemoryArea top = tos(t);
        if (!(top instanceof ScopedMemory)) {
            throw new IllegalStateException("Top of the scope stack is not scoped");
        }
        return rec((ScopedMemory) top);
    }

    static boolean isHomeScopeAtTos(RealtimeThread t, MemoryArea home) {
        return home != null && tos(t) == home;
    }

    static int toSsRefCount(RealtimeThread t) {
        return tosRec(t).refCount;
    }

    static int toSsDaemonRefCount(RealtimeThread t) {
        return tosRec(t).daemonRefCount;
    }

    static void decToSsRefCount(RealtimeThread t) {
        release(tosRec(t), 1);
    }

    static void decToSsDaemonRefCount(RealtimeThread t) {
        changeDaemonRefCount(tosRec(t), -1);
    }

    static boolean toSsIsPinned(RealtimeThread t) {
        return tosRec(t).pinned;
    }

    static Object toSsRefCountLock(RealtimeThread t) {
        return tosRec(t).lock;
    }

    static boolean isToSsScoped(RealtimeThread t) {
        return tos(t) instanceof ScopedMemory;
    }

    static boolean testAndSetToSsFinalizingFlag(RealtimeThread t, boolean val) {
        Scope rec = tosRec(t);
        synchronized (rec.lock) {
            boolean was = rec.finalizing;
            rec.finalizing = val;
            return was;
        }
    }

    static boolean toSsRunAllFinalizers(RealtimeThread t) {
        runFinalizers(tosRec(t));
        return true;
    }

    /**
     * Shuts down the events of the top scope, then waits a little for the scope daemons other
     * than the caller to leave.
     * @return true when none is left
     */
    static boolean toSsRunAEShutdowns(RealtimeThread t) throws InterruptedException {
        Scope rec = tosRec(t);
        shutDownEvents(rec);
        int self = t.isScopeDaemon() && MemoryArea.getMemoryArea(t) == tos(t) ? 1 : 0;
        long end = System.nanoTime() + 100000000L;
        synchronized (rec.lock) {
            while (rec.daemonRefCount - self > 0 && end - System.nanoTime() > 0) {
                rec.lock.wait(10);
            }
            return rec.daemonRefCount - self <= 0;
        }
    }

    // ---- stacks ----

    static MemoryArea currentArea() {
        return tos(null);
    }

    /**
     * Takes the caller's stack up to area as what thread inherits, with one more reference on
     * each scope in it, and one more daemon reference on area when daemon.
     */
    static void incStackRefs(RealtimeThread thread, MemoryArea area, boolean daemon) {
        Stack s = mine();
        int at = s.location(area);
        if (at < 0) {
            settle(s);
            throw new InaccessibleAreaException(area + " is not on the scope stack of the starting thread");
        }
        MemoryArea[] from = Arrays.copyOf(s.copy(), at + 1);
        for (MemoryArea a : from) {
            if (a instanceof ScopedMemory) {
                Scope rec = rec((ScopedMemory) a);
                synchronized (rec.lock) {
                    rec.refCount++;
                    if (daemon && a == area) {
                        rec.daemonRefCount++;
                    }
                }
            }
        }
        inherited.put(thread, from);
    }

    /** Undoes incStackRefs for a thread that did not start. */
    static void decStackRefs(RealtimeThread thread, MemoryArea area, boolean daemon) {
        MemoryArea[] from = inherited.remove(thread);
        if (from == null) {
            return;
        }
        for (MemoryArea a : from) {
            if (a instanceof ScopedMemory) {
                Scope rec = rec((ScopedMemory) a);
                if (daemon && a == area) {
                    synchronized (rec.lock) {
                        rec.daemonRefCount--;
                    }
                }
                release(rec, 1);
            }
        }
    }

    static MemoryArea outerArea(Thread t, int i) {
        Stack s = stackOf(t);
        return s == null ? null : s.at(i);
    }

    static int depth(Thread t) {
        Stack s = stackOf(t);
        return s == null ? 0 : s.depth;
    }

    static void fillStack(MemoryArea[] dest) {
        Stack s = cur();
        if (s != null) {
            MemoryArea[] all = s.copy();
            System.arraycopy(all, 0, dest, 0, Math.min(all.length, dest.length));
        }
    }

    static int location(MemoryArea area) {
        Stack s = cur();
        return s == null ? -1 : s.location(area);
    }

    static boolean onStack(Thread t, MemoryArea area) {
        Stack s = stackOf(t);
        return s != null && s.location(area) >= 0;
    }

    /** Pops the caller's top area without touching any count. */
    static void popAny() {
        Stack s = cur();
        if (s != null && s.depth > 0) {
            s.pop();
        }
    }

    /** The innermost area of the writer's stack that is on the reader's stack too. */
    static MemoryArea commonArea(Thread writer, Thread reader) {
        Stack w = writer == null ? null : stackOf(writer);
        Stack r = reader == null ? null : stackOf(reader);
        if (w == null || r == null) {
            return null;
        }
        MemoryArea[] ws = w.copy();
        for (int i = ws.length - 1; i >= 0; i--) {
            if (r.location(ws[i]) >= 0) {
                return ws[i];
            }
        }
        return null;
    }

    private static native void setTag0(Object obj, long tag);

    /** Runs obj's finalize(); true when its class overrides the one of Object. */
    private static native boolean finalize0(Object obj);
}

package javax.realtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the real-time JVM: the life-cycle calls that the VM makes on a real-time thread
 * around its run(), and the records of the threads' execution environments. The agent calls
 * threadStart and threadEnd from its JVMTI ThreadStart and ThreadEnd events. A real VM keeps
 * these records in its own thread structures and schedules with SCHED_FIFO; the stand-in only
 * records the priorities.
 */
final class VMThreads {

    private static final AtomicInteger nextExecEnv = new AtomicInteger(1);

    /** Real-time priority of each execution environment, as set through the VM. */
    private static final Map<Integer, Integer> priorities = new ConcurrentHashMap<>();

    /** The pthread handle of each started thread. */
    private static final Map<Thread, Long> pthreads =
        Collections.synchronizedMap(new WeakHashMap<Thread, Long>());

    private VMThreads() {
    }

    /** Runs on the new thread before its run(). */
    static void threadStart(RealtimeThread thread, long pthread, int tid) {
        pthreads.put(thread, pthread);
        try {
            VMScopes.threadStart(thread);
        } catch (Throwable t) {
            report(t);
        }
        int execEnv = nextExecEnv.getAndIncrement();
        priorities.put(execEnv, thread.getRTPriority());
        call(thread, "setExecEnv", new Class<?>[] {int.class, long.class, int.class},
             execEnv, pthread, tid);
        call(thread, "preStartupInitialization", new Class<?>[0]);
        call(thread, "preparePeriodic", new Class<?>[0]);
    }

    /** Runs on the thread after its run() has returned or thrown. */
    static void threadEnd(RealtimeThread thread) {
        call(thread, "shutdown", new Class<?>[0]);
        try {
            VMScopes.threadEnd(thread);
        } catch (Throwable t) {
            report(t);
        }
        priorities.remove((int) thread.getExecEnv());
        pthreads.remove(thread);
    }

    /** RealtimeThread.setNativeRealtimePriority: the priority is recorded, not applied. */
    static void setPriority(int execEnv, int priority, int javaPriority) {
        priorities.put(execEnv, priority);
    }

    static long pthreadOf(Thread thread) {
        Long p = pthreads.get(thread);
        return p == null ? 0 : p;
    }

    private static void call(RealtimeThread thread, String name, Class<?>[] types, Object... args) {
        try {
            Method m = RealtimeThread.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(thread, args);
        } catch (InvocationTargetException e) {
            report(e.getCause());
        } catch (ReflectiveOperationException e) {
            report(e);
        }
    }

    private static void report(Throwable t) {
        System.err.println("Real-time VM: exception in a life-cycle call of " + Thread.currentThread());
        t.printStackTrace();
    }
}

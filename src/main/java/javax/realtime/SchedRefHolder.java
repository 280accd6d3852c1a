package javax.realtime;

/**
 * What a parameter object keeps about one bound thread: the thread, its scheduler, its key in
 * that scheduler's feasibility set, and the thread's execution environment and native thread id
 * as they were when it bound.
 */
final class SchedRefHolder {
    RealtimeThread so;
    Scheduler sched;
    // identity hash code of the thread, as the scheduler keys its feasibility set
    long hash;
    /**
     * Not refreshed by a rebind; SchedulerRefRecycler.remove clears so and sched but leaves these
     * two.
     */
    long execEnv;
    long threadId;
}

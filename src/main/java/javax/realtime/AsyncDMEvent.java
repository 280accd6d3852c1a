package javax.realtime;

/**
 * The deadline-miss event of a real-time thread. Its deadline timer fires it at each missed
 * deadline, and it releases the thread's miss handler. It is tied to the execution environment
 * that the VM runs the thread on, which changes when the thread starts.
 */
class AsyncDMEvent extends AsyncEvent {

    private int execEnv;

    AsyncDMEvent(RealtimeThread thread) {
        // The execution environment is taken at construction and cast to int. setEE replaces it
        // once the thread starts.
        execEnv = (int) thread.getExecEnv();
    }

    void setEE(int execEnv) {
        this.execEnv = execEnv;
    }
}

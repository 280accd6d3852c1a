package javax.realtime;

/**
 * An object that a Scheduler runs and admits into its feasibility set: what the schedulers and the
 * parameter objects call on it.
 */
public interface Schedulable extends Runnable {

    public SchedulingParameters getSchedulingParameters();

    /**
     * Scheduler.loadOf gives a null result a load of zero.
     */
    public ReleaseParameters getReleaseParameters();

    public MemoryParameters getMemoryParameters();

    public ProcessingGroupParameters getProcessingGroupParameters();

    public void setSchedulingParameters(SchedulingParameters scheduling);

    public void setReleaseParameters(ReleaseParameters release);

    public void setMemoryParameters(MemoryParameters memory);

    public void setProcessingGroupParameters(ProcessingGroupParameters group);

    public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group);
}

package javax.realtime;

/**
 * The release parameters of threads that serve the system, such as event dispatchers: aperiodic,
 * with no deadline handling. A thread that holds them gets no deadline timer.
 */
final class NoDeadlineParams extends AperiodicParameters {

    /**
     * A single shared instance, since the parameters carry no state of their own.
     */
    private static final NoDeadlineParams instance = new NoDeadlineParams();

    private NoDeadlineParams() {
        super();
    }

    static NoDeadlineParams instance() {
        return instance;
    }
}

package javax.realtime;

/**
 * The VM's record of the event dispatchers bound to each happening. Happening N is POSIX signal N
 * sent to the process; when it occurs, the VM fires every dispatcher bound to N.
 */
final class EventDispatcherSet {

    /**
     * Not instantiable; holds only static calls into the VM.
     */
    private EventDispatcherSet() {}

    /**
     * Binds a dispatcher to a happening. The first dispatcher bound to a happening takes its
     * signal from the handler that had it.
     *
     * @param happening A number from 1 to AsyncEvent.NUM_HAPPENINGS - 1.
     * @param dispatcherId The ID of the dispatcher logic, as given by EventDispatcherLogic.getID.
     * @return The key that removeEventDispatcher takes, never 0.
     * @throws UnknownHappeningException if the VM cannot take that signal, or keeps it for itself.
     */
    static int addEventDispatcher(int happening, long dispatcherId) {
        // The returned key is needed later to undo exactly this binding.
        return addEventDispatcher0(happening, dispatcherId);
    }

    /**
     * Removes the binding that addEventDispatcher returned <code>key</code> for. When it was the
     * last one of the happening, the signal goes back to the handler it had before.
     */
    static void removeEventDispatcher(int happening, int key) {
        // The key must be the one addEventDispatcher returned for this same happening.
        removeEventDispatcher0(happening, key);
    }

    private static native int addEventDispatcher0(int happening, long dispatcherId);

    private static native void removeEventDispatcher0(int happening, int key);
}

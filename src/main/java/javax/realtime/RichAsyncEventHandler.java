package javax.realtime;

/**
 * A handler that is handed the data of the fire that released it. NO_DATA is the data of a fire
 * that carried none; INACCESSIBLE_DATA stands for data that a dispatcher living in heap memory
 * may not pass on.
 */
class RichAsyncEventHandler extends AsyncEventHandler {

    /**
     * Compared by identity. A private object cannot equal any data a fire passes.
     */
    static final Object NO_DATA = new Object();

    static final Object INACCESSIBLE_DATA = new Object();
}

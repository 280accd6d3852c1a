package javax.realtime;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * An area of memory that objects are allocated in. A thread runs logic in an area with enter or
 * executeInArea; the VM keeps each real-time thread's stack of areas and knows which area holds
 * an object made through newInstance or newArray.
 */
public abstract class MemoryArea {

    /**
     * The logic that enter() runs, given to the constructor.
     */
    final Runnable logic;

    /**
     * logic may be null here; enter() then throws IllegalArgumentException, not the constructor.
     */
    MemoryArea(Runnable logic) {
        this.logic = logic;
    }

    /**
     * Returns the memory area that holds the given object. An object that the VM did not record
     * is on the heap.
     */
    public static MemoryArea getMemoryArea(Object object) {
        // A null answer from the VM below means the heap, so a null object is refused before the
        // lookup.
        if (object == null) {
            throw new IllegalArgumentException("Null object");
        }
        MemoryArea area = getMemoryArea0(object);
        return area == null ? HeapMemory.instance() : area;
    }

    /**
     * Enters this area and runs the logic given to the constructor in it.
     */
    public void enter() {
        internalEnter(logic);
    }

    /**
     * Enters this area and runs logic in it.
     */
    public void enter(Runnable logic) {
        internalEnter(logic);
    }

    /**
     * Pushes this area on the caller's stack for the time logic runs.
     */
    void internalEnter(Runnable logic) {
        if (logic == null) {
            throw new IllegalArgumentException("Null logic");
        }
        // The push comes before the try, so a failed push is never followed by a pop. The pop in
        // finally keeps the stack balanced when logic throws.
        enterArea0();
        try {
            logic.run();
        } finally {
            exitArea0();
        }
    }

    /**
     * Runs logic with this area as the current allocation context. For a scoped area the context
     * moves back to the area's place on the caller's stack; heap and immortal memory run with the
     * scopes set aside.
     */
    public void executeInArea(Runnable logic) {
        if (logic == null) {
            throw new IllegalArgumentException("Null logic");
        }
        // The handle must be read right after the begin wrapper and before logic runs. Logic may
        // call executeInArea itself, which changes the thread's latest saved handle.
        long cb = executeInAreaBeginWrapper();
        long cp = getSavedParent();
        try {
            logic.run();
        } finally {
            // In finally, so the caller's stack is put back even when logic throws.
            executeInAreaEndWrapper(cb, cp);
        }
    }

    /**
     * Makes this area the calling thread's current allocation context, setting aside the part of
     * its stack that lies above the area (all of it for heap and immortal memory).
     * @return the depth of the caller's stack before the change
     * @throws InaccessibleAreaException if this is a scope that is not on the caller's stack
     */
    long executeInAreaBeginWrapper() {
        return beginExecuteInArea0();
    }

    /**
     * Returns the handle of what the calling thread's latest begin wrapper set aside; 0 when it
     * set nothing aside. Read right after the begin wrapper, it is the pair that the end wrapper
     * takes.
     */
    long getSavedParent() {
        return getSavedContext0();
    }

    /**
     * Puts back what a begin wrapper set aside.
     * @param cb the depth that the begin wrapper returned
     * @param cp the handle that getSavedParent returned after it
     */
    static void executeInAreaEndWrapper(long cb, long cp) {
        endExecuteInArea0(cb, cp);
    }

    /**
     * Makes an object of the given class, with its no-argument constructor, in this area. The
     * constructor runs with this area as the current allocation context.
     */
    public Object newInstance(Class type) throws IllegalAccessException, InstantiationException {
        if (type == null) {
            throw new IllegalArgumentException("Null class");
        }
        // These types have no constructor to call, so they fail as instantiation errors before any
        // reflection.
        if (type.isInterface() || type.isArray() || type.isPrimitive()
            || Modifier.isAbstract(type.getModifiers())) {
            throw new InstantiationException(type.getName());
        }
        Constructor ctor;
        try {
            ctor = type.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(type.getName());
        }
        // Access is judged from this class, as the caller of canAccess. null is the required
        // argument for a constructor.
        if (!ctor.canAccess(null)) {
            throw new IllegalAccessException("Constructor of " + type.getName() + " is not accessible");
        }
        // Checked before the begin wrapper, so an unreachable area fails without the context
        // changing and needs no end wrapper.
        checkReachable();
        long cb = executeInAreaBeginWrapper();
        long cp = getSavedParent();
        try {
            // The constructor runs inside the wrapper, so the objects it allocates go in this
            // area.
            return newInstance0(type, ctor);
        } finally {
            executeInAreaEndWrapper(cb, cp);
        }
    }

    /**
     * Makes an array of number elements of the given type in this area.
     */
    public Object newArray(Class type, int number) {
        if (type == null || type == Void.TYPE) {
            throw new IllegalArgumentException("Invalid array type");
        }
        if (number < 0) {
            // Arguments are checked before reachability, so a bad size fails the same way in every
            // area.
            throw new NegativeArraySizeException();
        }
        checkReachable();
        Object array = Array.newInstance(type, number);
        // Recorded so that getMemoryArea reports this area for the array instead of the heap.
        recordObject0(array);
        return array;
    }

    private void checkReachable() {
        if (!reachableMemory()) {
            throw new InaccessibleAreaException(this + " is not reachable from the current thread");
        }
    }

    /**
     * Returns true when the calling thread may allocate in this area.
     */
    boolean reachableMemory() {
        // Every area counts as reachable unless a subclass overrides this.
        return true;
    }

    /**
     * The area that stands for immortal memory in the current memory mode.
     */
    static MemoryArea getEffImmortalMa() {
        // In the soft subset the heap stands in for immortal memory.
        return isSoftSubsetLExcludeNhOn0() ? HeapMemory.instance() : ImmortalMemory.instance();
    }

    /**
     * The handle of the VM's record of this area; 0 for an area without one.
     */
    long getNativeInfoRef() {
        return 0;
    }

    /**
     * A short description of the area's state, for diagnostics.
     */
    String getStatus() {
        return "";
    }

    /**
     * True when the VM runs the soft memory subset, without scope stacks and with immortal memory
     * rules waived.
     */
    static native boolean isSoftSubsetLExcludeNhOn0();

    private static native MemoryArea getMemoryArea0(Object object);
    private native void enterArea0();
    private static native void exitArea0();
    private native long beginExecuteInArea0();
    private static native long getSavedContext0();
    private static native void endExecuteInArea0(long cb, long cp);
    private native Object newInstance0(Class type, Constructor ctor);
    private native void recordObject0(Object object);
}

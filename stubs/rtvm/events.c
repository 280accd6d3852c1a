/*
 * Stand-in for the real-time JVM: the handles of event dispatchers and the native timers of
 * Timer. Each native forwards to the Java helper VMEvents. A real VM wakes the dispatcher threads
 * from its own timer and signal handlers; the stand-in runs its timers on one Java thread.
 */
#include "rtvm.h"

/* A static method of VMEvents, or NULL with a pending exception. */
static jmethodID vmEvents(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = rtvm_class(env, "javax/realtime/VMEvents");
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* EventDispatcherLogic.newDispatcher0: the VM handle of a new dispatcher. The real VM keeps the
 * handle in the dispatcher thread's structure; the stand-in keeps a table. */
JNIEXPORT jlong JNICALL Java_javax_realtime_EventDispatcherLogic_newDispatcher0(
        JNIEnv *env, jclass unused, jobject logic) {
    jclass cls;
    jmethodID m = vmEvents(env, &cls, "newDispatcher", "(Ljavax/realtime/EventDispatcherLogic;)J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, cls, m, logic);
}

/* EventDispatcherLogic.freeDispatcher0: forgets the handle of a dispatcher that has ended. */
JNIEXPORT void JNICALL Java_javax_realtime_EventDispatcherLogic_freeDispatcher0(
        JNIEnv *env, jclass unused, jlong id) {
    jclass cls;
    jmethodID m = vmEvents(env, &cls, "freeDispatcher", "(J)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, id);
    }
}

/* Timer.newTimer0: a disarmed timer that ticks the given dispatcher. The real VM places the
 * timer's record in the timer's own memory area (inHeap); the stand-in ignores it. */
JNIEXPORT jint JNICALL Java_javax_realtime_Timer_newTimer0(
        JNIEnv *env, jobject self, jlong dispatcherId, jboolean inHeap) {
    jclass cls;
    jmethodID m = vmEvents(env, &cls, "newTimer", "(Ljavax/realtime/Timer;JZ)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m, self, dispatcherId, inHeap);
}

/* Timer.setTimer0: arms (or, with zero times, disarms) a timer on the real-time clock. The real
 * VM uses a kernel timer; the stand-in's timer thread wakes with the JDK's timed waits. */
JNIEXPORT jint JNICALL Java_javax_realtime_Timer_setTimer0(
        JNIEnv *env, jobject self, jint handle, jboolean absolute, jlong millis, jint nanos,
        jlong periodMillis, jint periodNanos) {
    jclass cls;
    jmethodID m = vmEvents(env, &cls, "setTimer", "(Ljavax/realtime/Timer;IZJIJI)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m, self, handle, absolute,
                                                        millis, nanos, periodMillis, periodNanos);
}

/* Timer.flushTimer: disarms a timer and drops the ticks it has not delivered yet. */
JNIEXPORT jint JNICALL Java_javax_realtime_Timer_flushTimer(
        JNIEnv *env, jobject self, jint handle) {
    jclass cls;
    jmethodID m = vmEvents(env, &cls, "flushTimer", "(I)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m, handle);
}

/* Timer.freeTimer: disarms and frees a timer. */
JNIEXPORT jint JNICALL Java_javax_realtime_Timer_freeTimer(
        JNIEnv *env, jobject self, jint handle) {
    jclass cls;
    jmethodID m = vmEvents(env, &cls, "freeTimer", "(I)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m, handle);
}

/* Timer.fireTimersDispatcher: ticks the timer of a dispatcher now, as an expiry does. */
JNIEXPORT void JNICALL Java_javax_realtime_Timer_fireTimersDispatcher(
        JNIEnv *env, jclass unused, jlong dispatcherId) {
    jclass cls;
    jmethodID m = vmEvents(env, &cls, "fireTimersDispatcher", "(J)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, dispatcherId);
    }
}

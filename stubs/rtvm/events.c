/*
 * Stand-in for the real-time JVM: the handles of event dispatchers and the native timers of
 * Timer. Each native forwards to the Java helper VMEvents. A real VM wakes the dispatcher threads
 * from its own timer and signal handlers; the stand-in runs its timers on one Java thread.
 */
#include "rtvm.h"

#define FWD(type, Kind, name, sig, ...) RTVM_FWD("javax/realtime/VMEvents", type, Kind, name, sig, __VA_ARGS__)
#define FWDV(name, sig, ...) RTVM_FWDV("javax/realtime/VMEvents", name, sig, __VA_ARGS__)

/* EventDispatcherLogic.newDispatcher0: the VM handle of a new dispatcher. The real VM keeps the
 * handle in the dispatcher thread's structure; the stand-in keeps a table. */
JNIEXPORT jlong JNICALL Java_javax_realtime_EventDispatcherLogic_newDispatcher0(
        JNIEnv *env, jclass unused, jobject logic)
    FWD(jlong, Long, "newDispatcher", "(Ljavax/realtime/EventDispatcherLogic;)J", logic)

/* EventDispatcherLogic.freeDispatcher0: forgets the handle of a dispatcher that has ended. */
JNIEXPORT void JNICALL Java_javax_realtime_EventDispatcherLogic_freeDispatcher0(
        JNIEnv *env, jclass unused, jlong id)
    FWDV("freeDispatcher", "(J)V", id)

/* Timer.newTimer0: a disarmed timer that ticks the given dispatcher. The real VM places the
 * timer's record in the timer's own memory area (inHeap); the stand-in ignores it. */
JNIEXPORT jint JNICALL Java_javax_realtime_Timer_newTimer0(
        JNIEnv *env, jobject self, jlong dispatcherId, jboolean inHeap)
    FWD(jint, Int, "newTimer", "(J)I", dispatcherId)

/* Timer.setTimer0: arms (or, with zero times, disarms) a timer on the real-time clock. The real
 * VM uses a kernel timer; the stand-in's timer thread wakes with the JDK's timed waits. */
JNIEXPORT jint JNICALL Java_javax_realtime_Timer_setTimer0(
        JNIEnv *env, jobject self, jint handle, jboolean absolute, jlong millis, jint nanos,
        jlong periodMillis, jint periodNanos)
    FWD(jint, Int, "setTimer", "(Ljavax/realtime/Timer;IZJIJI)I", self, handle, absolute, millis, nanos,
        periodMillis, periodNanos)

/* Timer.flushTimer: disarms a timer and drops the ticks it has not delivered yet. */
JNIEXPORT jint JNICALL Java_javax_realtime_Timer_flushTimer(
        JNIEnv *env, jobject self, jint handle)
    FWD(jint, Int, "flushTimer", "(I)I", handle)

/* Timer.freeTimer: disarms and frees a timer. */
JNIEXPORT jint JNICALL Java_javax_realtime_Timer_freeTimer(
        JNIEnv *env, jobject self, jint handle)
    FWD(jint, Int, "freeTimer", "(I)I", handle)

/* Timer.fireTimersDispatcher: ticks the timer of a dispatcher now, as an expiry does. */
JNIEXPORT void JNICALL Java_javax_realtime_Timer_fireTimersDispatcher(
        JNIEnv *env, jclass unused, jlong dispatcherId)
    FWDV("fireTimersDispatcher", "(J)V", dispatcherId)

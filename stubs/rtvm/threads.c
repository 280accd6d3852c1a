/*
 * Stand-in for the real-time JVM: the CPU-time clocks of real-time threads, their cost overrun
 * timers, and processor affinity. A real real-time VM keeps these in its own thread structures and
 * runs the overrun timer in its scheduler; this agent uses the host's per-thread CPU clocks, POSIX
 * timers on those clocks and sched_setaffinity.
 */
#define _GNU_SOURCE
#include "rtvm.h"
#include <pthread.h>
#include <sched.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

/* CpuTimeClock.clockId0: the CPU clock of the thread with the given pthread handle. */
JNIEXPORT jlong JNICALL Java_javax_realtime_CpuTimeClock_clockId0(
        JNIEnv *env, jclass cls, jlong pthreadHandle) {
    clockid_t id = CLOCK_THREAD_CPUTIME_ID;
    pthread_getcpuclockid((pthread_t) pthreadHandle, &id);
    return (jlong) id;
}

/* CpuTimeClock.cpuNanos0: the CPU time of a thread clock, in nanoseconds; 0 once the thread has ended. */
JNIEXPORT jlong JNICALL Java_javax_realtime_CpuTimeClock_cpuNanos0(
        JNIEnv *env, jclass cls, jlong clockId) {
    struct timespec ts;
    if (clock_gettime((clockid_t) clockId, &ts) != 0) {
        return 0;
    }
    return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* An armed overrun timer: the POSIX timer and the CpuTimeClock it reports to. */
struct overrunTimer {
    int key;
    timer_t timer;
    jobject clock;
    struct overrunTimer *next;
};

static struct overrunTimer *armedTimers;
static int nextTimerKey = 1;
static pthread_mutex_t armedLock = PTHREAD_MUTEX_INITIALIZER;

/* Runs on a thread that the C library starts at expiry: calls CpuTimeClock.overrun(key). An expiry
 * of a timer that was disarmed meanwhile finds no entry and does nothing. */
static void overrunExpired(union sigval value) {
    JNIEnv *env = rtvm_env();
    if (env == NULL) {
        return;
    }
    jobject clock = NULL;
    struct overrunTimer *t;
    pthread_mutex_lock(&armedLock);
    for (t = armedTimers; t != NULL; t = t->next) {
        if (t->key == value.sival_int) {
            clock = (*env)->NewLocalRef(env, t->clock);
            break;
        }
    }
    pthread_mutex_unlock(&armedLock);
    if (clock != NULL) {
        jclass cls = (*env)->GetObjectClass(env, clock);
        jmethodID m = (*env)->GetMethodID(env, cls, "overrun", "(I)V");
        if (m != NULL) {
            (*env)->CallVoidMethod(env, clock, m, (jint) value.sival_int);
        }
        rtvm_describe(env);
    }
    (*rtvm_jvm)->DetachCurrentThread(rtvm_jvm);
}

/* CpuTimeClock.arm0: a one-shot timer on the thread's CPU clock, nanos of CPU time from now.
 * Returns the timer's key, or 0 when the host refuses the timer. The real VM charges the cost
 * in its scheduler; the stand-in's timer reports on a thread of its own. */
JNIEXPORT jint JNICALL Java_javax_realtime_CpuTimeClock_arm0(
        JNIEnv *env, jobject self, jlong clockId, jlong nanos) {
    struct overrunTimer *t = calloc(1, sizeof(*t));
    if (t == NULL) {
        return 0;
    }
    pthread_mutex_lock(&armedLock);
    t->key = nextTimerKey++;
    if (nextTimerKey <= 0) {
        nextTimerKey = 1;
    }
    pthread_mutex_unlock(&armedLock);

    struct sigevent sev;
    memset(&sev, 0, sizeof(sev));
    sev.sigev_notify = SIGEV_THREAD;
    sev.sigev_notify_function = overrunExpired;
    sev.sigev_value.sival_int = t->key;
    if (timer_create((clockid_t) clockId, &sev, &t->timer) != 0) {
        free(t);
        return 0;
    }
    t->clock = (*env)->NewGlobalRef(env, self);
    pthread_mutex_lock(&armedLock);
    t->next = armedTimers;
    armedTimers = t;
    pthread_mutex_unlock(&armedLock);

    struct itimerspec spec;
    memset(&spec, 0, sizeof(spec));
    if (nanos <= 0) {
        nanos = 1;
    }
    spec.it_value.tv_sec = nanos / 1000000000LL;
    spec.it_value.tv_nsec = nanos % 1000000000LL;
    timer_settime(t->timer, 0, &spec, NULL);
    return t->key;
}

/* CpuTimeClock.disarm0: deletes the timer with the given key. */
JNIEXPORT void JNICALL Java_javax_realtime_CpuTimeClock_disarm0(JNIEnv *env, jclass cls, jint key) {
    struct overrunTimer **p, *t = NULL;
    pthread_mutex_lock(&armedLock);
    for (p = &armedTimers; *p != NULL; p = &(*p)->next) {
        if ((*p)->key == key) {
            t = *p;
            *p = t->next;
            break;
        }
    }
    pthread_mutex_unlock(&armedLock);
    if (t != NULL) {
        timer_delete(t->timer);
        (*env)->DeleteGlobalRef(env, t->clock);
        free(t);
    }
}

/* AffinitySet.getMaximumProcessorNumber0: the number of processors the host has. */
JNIEXPORT jint JNICALL Java_javax_realtime_AffinitySet_getMaximumProcessorNumber0(
        JNIEnv *env, jclass cls) {
    long n = sysconf(_SC_NPROCESSORS_CONF);
    return n > 0 ? (jint) n : 1;
}

/* AffinitySet.getAvailableProcessors0: the processors this process may run on, 64 to a long. */
JNIEXPORT jlongArray JNICALL Java_javax_realtime_AffinitySet_getAvailableProcessors0(
        JNIEnv *env, jclass cls) {
    cpu_set_t set;
    jlong words[CPU_SETSIZE / 64];
    int i;
    CPU_ZERO(&set);
    sched_getaffinity(getpid(), sizeof(set), &set);
    memset(words, 0, sizeof(words));
    for (i = 0; i < CPU_SETSIZE; i++) {
        if (CPU_ISSET(i, &set)) {
            words[i / 64] |= (jlong) 1 << (i % 64);
        }
    }
    jlongArray result = (*env)->NewLongArray(env, CPU_SETSIZE / 64);
    if (result != NULL) {
        (*env)->SetLongArrayRegion(env, result, 0, CPU_SETSIZE / 64, words);
    }
    return result;
}

/* AffinitySet.setAffinity0: sched_setaffinity of the thread's native thread. A real-time thread
 * is found by the thread id the VM gave it at start; one not started yet has none, and its set is
 * applied when it starts. Of the other threads the stand-in reaches only the calling one, where
 * the real VM reaches every thread. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_AffinitySet_setAffinity0(
        JNIEnv *env, jclass cls, jobject thread, jlongArray processors) {
    pid_t tid;
    jclass rtt = rtvm_class(env, "javax/realtime/RealtimeThread");
    if (rtt == NULL) {
        return JNI_FALSE;
    }
    if ((*env)->IsInstanceOf(env, thread, rtt)) {
        jfieldID f = (*env)->GetFieldID(env, rtt, "threadId", "I");
        if (f == NULL) {
            return JNI_FALSE;
        }
        tid = (pid_t) (*env)->GetIntField(env, thread, f);
        if (tid == 0) {
            return JNI_TRUE;
        }
    } else {
        jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
        jmethodID current = (*env)->GetStaticMethodID(env, threadClass, "currentThread",
                                                      "()Ljava/lang/Thread;");
        jobject self = (*env)->CallStaticObjectMethod(env, threadClass, current);
        if (!(*env)->IsSameObject(env, thread, self)) {
            return JNI_FALSE;
        }
        tid = (pid_t) syscall(SYS_gettid);
    }
    jsize n = (*env)->GetArrayLength(env, processors);
    jlong *words = (*env)->GetLongArrayElements(env, processors, NULL);
    cpu_set_t set;
    int i;
    CPU_ZERO(&set);
    for (i = 0; i < n * 64 && i < CPU_SETSIZE; i++) {
        if (words[i / 64] & ((jlong) 1 << (i % 64))) {
            CPU_SET(i, &set);
        }
    }
    (*env)->ReleaseLongArrayElements(env, processors, words, JNI_ABORT);
    return sched_setaffinity(tid, sizeof(set), &set) == 0 ? JNI_TRUE : JNI_FALSE;
}

/*
 * Stand-in for the real-time JVM: the JVMTI agent's core. It puts the Java helpers on the class
 * path, makes the VM's life-cycle calls around the run() of every RealtimeThread, and supplies the
 * natives of thread identity, priorities and object sizes. A real real-time VM does this inside
 * the VM, with real-time scheduling; this agent runs on a stock JDK.
 */
#define _GNU_SOURCE
#include "rtvm.h"
#include <dlfcn.h>
#include <libgen.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <unistd.h>

JavaVM *rtvm_jvm;
jvmtiEnv *rtvm_jvmti;
const char *rtvm_options = "";

JNIEnv *rtvm_env(void) {
    JNIEnv *env = NULL;
    if ((*rtvm_jvm)->GetEnv(rtvm_jvm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        (*rtvm_jvm)->AttachCurrentThreadAsDaemon(rtvm_jvm, (void **) &env, NULL);
    }
    return env;
}

int rtvm_describe(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static struct { const char *name; jclass cls; } classCache[64];
static pthread_mutex_t classCacheLock = PTHREAD_MUTEX_INITIALIZER;

jclass rtvm_class(JNIEnv *env, const char *name) {
    jclass found = NULL;
    int i;
    pthread_mutex_lock(&classCacheLock);
    for (i = 0; i < 64 && classCache[i].name != NULL; i++) {
        if (strcmp(classCache[i].name, name) == 0) {
            found = classCache[i].cls;
            break;
        }
    }
    pthread_mutex_unlock(&classCacheLock);
    if (found != NULL) {
        return found;
    }
    jclass local = (*env)->FindClass(env, name);
    if (local == NULL) {
        return NULL;
    }
    found = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    pthread_mutex_lock(&classCacheLock);
    for (i = 0; i < 64; i++) {
        if (classCache[i].name == NULL) {
            classCache[i].name = strdup(name);
            classCache[i].cls = found;
            break;
        }
        if (strcmp(classCache[i].name, name) == 0) {
            break;
        }
    }
    pthread_mutex_unlock(&classCacheLock);
    return found;
}

jmethodID rtvm_static(JNIEnv *env, const char *helper, jmethodID *cache, const char *name,
                      const char *sig, jclass *cls) {
    *cls = rtvm_class(env, helper);
    if (*cls == NULL) {
        return NULL;
    }
    if (*cache == NULL) {
        *cache = (*env)->GetStaticMethodID(env, *cls, name, sig);
    }
    return *cache;
}

#define VM_THREADS "javax/realtime/VMThreads"

static void callThreadHook(JNIEnv *env, jthread thread, const char *name, const char *sig, int start) {
    /* No RealtimeThread class means that the library is not on the class path. */
    jclass rtt = rtvm_class(env, "javax/realtime/RealtimeThread");
    if (rtt == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    if (!(*env)->IsInstanceOf(env, thread, rtt)) {
        return;
    }
    static jmethodID startHook, endHook;
    jclass vm;
    jmethodID m = rtvm_static(env, VM_THREADS, start ? &startHook : &endHook, name, sig, &vm);
    if (m != NULL) {
        if (start) {
            (*env)->CallStaticVoidMethod(env, vm, m, thread, (jlong) pthread_self(),
                                         (jint) syscall(SYS_gettid));
        } else {
            (*env)->CallStaticVoidMethod(env, vm, m, thread);
        }
    }
    rtvm_describe(env);
}

static void JNICALL onThreadStart(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    callThreadHook(env, thread, "threadStart", "(Ljavax/realtime/RealtimeThread;JI)V", 1);
}

static void JNICALL onThreadEnd(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    callThreadHook(env, thread, "threadEnd", "(Ljavax/realtime/RealtimeThread;)V", 0);
}

static void JNICALL onVMInit(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_START, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_END, NULL);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *jvm, char *options, void *reserved) {
    rtvm_jvm = jvm;
    if (options != NULL) {
        rtvm_options = strdup(options);
    }
    if ((*jvm)->GetEnv(jvm, (void **) &rtvm_jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
        fprintf(stderr, "rtvm: no JVMTI\n");
        return JNI_ERR;
    }
    jvmtiCapabilities caps;
    memset(&caps, 0, sizeof(caps));
    caps.can_tag_objects = 1;
    caps.can_signal_thread = 1;
    /* Asynchronous exceptions are thrown only where the thread's top frames allow it (aie.c). */
    caps.can_suspend = 1;
    caps.can_get_owned_monitor_stack_depth_info = 1;
    caps.can_generate_method_entry_events = 1;
    caps.can_generate_single_step_events = 1;
    caps.can_generate_frame_pop_events = 1;
    if ((*rtvm_jvmti)->AddCapabilities(rtvm_jvmti, &caps) != JVMTI_ERROR_NONE) {
        fprintf(stderr, "rtvm: capabilities refused\n");
        return JNI_ERR;
    }

    /* The Java helpers are compiled next to this library, in rtvm-classes. */
    Dl_info info;
    if (dladdr((void *) Agent_OnLoad, &info) && info.dli_fname != NULL) {
        char path[PATH_MAX];
        char *copy = strdup(info.dli_fname);
        snprintf(path, sizeof(path), "%s/rtvm-classes", dirname(copy));
        free(copy);
        (*rtvm_jvmti)->AddToSystemClassLoaderSearch(rtvm_jvmti, path);
    }

    jvmtiEventCallbacks callbacks;
    memset(&callbacks, 0, sizeof(callbacks));
    callbacks.VMInit = onVMInit;
    callbacks.ThreadStart = onThreadStart;
    callbacks.ThreadEnd = onThreadEnd;
    callbacks.MethodEntry = rtvm_aie_method_entry;
    callbacks.SingleStep = rtvm_aie_single_step;
    callbacks.FramePop = rtvm_aie_frame_pop;
    (*rtvm_jvmti)->SetEventCallbacks(rtvm_jvmti, &callbacks, sizeof(callbacks));
    (*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
    return JNI_OK;
}

/* SizeEstimator.sizeOf: the VM's size of an instance, measured on one made without a constructor. */
JNIEXPORT jint JNICALL Java_javax_realtime_SizeEstimator_sizeOf(JNIEnv *env, jobject self, jclass c) {
    jobject obj = (*env)->AllocObject(env, c);
    if (obj == NULL) {
        return 0;
    }
    jlong size = 0;
    (*rtvm_jvmti)->GetObjectSize(rtvm_jvmti, obj, &size);
    (*env)->DeleteLocalRef(env, obj);
    return (jint) size;
}

/* The real VM sets the SCHED_FIFO priority of the execution environment; the stand-in records it. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_setNativeRealtimePriority(
        JNIEnv *env, jclass cls, jint ee, jint priority, jint javaPriority)
    RTVM_FWDV(VM_THREADS, "setPriority", "(III)V", ee, priority, javaPriority)

/* The real VM asks its scheduler; the stand-in accepts any priority of the real-time range. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_canChangeScheduler0(
        JNIEnv *env, jobject self, jint newPriority) {
    return newPriority >= 1 && newPriority <= 99;
}

/* The pthread handle recorded when the thread started, or 0 for a thread that has not started. */
JNIEXPORT jlong JNICALL Java_javax_realtime_RealtimeThread_getPThreadIdOfThread0(
        JNIEnv *env, jclass cls, jthread thread)
    RTVM_FWD(VM_THREADS, jlong, Long, "pthreadOf", "(Ljava/lang/Thread;)J", thread)

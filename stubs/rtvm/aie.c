/*
 * Stand-in for the real-time JVM: asynchronous delivery of an AsynchronouslyInterruptedException.
 * As a real-time VM does, it throws the exception only where a transfer of control is allowed:
 * in a method that names AsynchronouslyInterruptedException in its throws clause and is not
 * synchronized, outside the synchronized statements of that method (a monitor given up by
 * Object.wait does not count), or in a native method, Thread.sleep, Thread.join or Object.wait
 * called from such a method. The library's own interruptible waits (public methods of its public
 * classes that declare InterruptedException, such as RealtimeThread.sleep and
 * HighResolutionTime.waitForObject) count as such calls while they block in Thread.sleep,
 * Thread.join or Object.wait. Elsewhere the throw is held back until the thread reaches such a
 * point: it enters such a method or call (JVMTI MethodEntry), a call returns into such a method
 * or control leaves a synchronized statement of one (JVMTI SingleStep while the thread is in such
 * a method, and FramePop of the method it has called), all enabled on that thread only. A VM
 * thread of the stand-in also looks once a millisecond at each thread with a throw held back
 * (SuspendThread, the top frames, StopThread, ResumeThread).
 */
#include "rtvm.h"
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

#define ACC_PUBLIC 0x0001
#define ACC_STATIC 0x0008
#define ACC_SYNCHRONIZED 0x0020
#define ACC_NATIVE 0x0100

/* What the stand-in knows of a method: KNOWN once looked at; AI_ENABLED when it declares the
 * exception and is not synchronized; THROUGH when the exception may come out of it into an
 * AI_ENABLED caller: a native method, which has no Java code to cut and throws when it returns,
 * and Thread.sleep, Thread.join and Object.wait, whose wait the throw ends; BLOCKS marks these
 * three. WAIT marks the library's interruptible waits, which end as they do. */
#define KNOWN 1
#define AI_ENABLED 2
#define THROUGH 4
#define BLOCKS 8
#define WAIT 16

/* What a look at a thread found. */
enum { DEFERRED, ALLOWED, UNKNOWN_METHOD, GONE };

#define FRAMES 12

/* A throw held back: the thread and the exception, global references. */
struct pending {
    jthread thread;
    jthrowable exception;
    struct pending *next;
};

/* A method and what the stand-in knows of it, in an open-addressed table kept at most half full. */
struct method {
    jmethodID method;
    int flags;
};

/* Guards the pending throws and the table of methods, and is held by whoever has suspended a
 * thread to look at it, so that each throw is made once. No Java code runs while it is held. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static struct pending *pendings;
static int pollerStarted;
static struct method *table;
static size_t tableSize, tableCount;
static jclass aieClass, interruptedClass;
static jmethodID getExceptionTypes;

/* The slot of a method in a table of size entries: its own, or the empty one where it goes. */
static struct method *slot(struct method *t, size_t size, jmethodID m) {
    size_t i = ((uintptr_t) m >> 3) % size;
    while (t[i].method != NULL && t[i].method != m) {
        i = (i + 1) % size;
    }
    return &t[i];
}

/* The flags of a method in the table, or 0 when it has not been looked at. Called with lock held. */
static int lookup(jmethodID m) {
    return table == NULL ? 0 : slot(table, tableSize, m)->flags;
}

/* Enters a method in the table, doubling the table when it is half full. Lock held. */
static void enter(jmethodID m, int flags) {
    struct method *s;
    size_t i;
    if ((tableCount + 1) * 2 > tableSize) {
        size_t size = tableSize == 0 ? 1024 : tableSize * 2;
        struct method *t = calloc(size, sizeof(*t));
        if (t == NULL) {
            return;
        }
        for (i = 0; i < tableSize; i++) {
            if (table[i].method != NULL) {
                *slot(t, size, table[i].method) = table[i];
            }
        }
        free(table);
        table = t;
        tableSize = size;
    }
    s = slot(table, tableSize, m);
    if (s->method == NULL) {
        tableCount++;
    }
    s->method = m;
    s->flags = flags;
}

/* Looks at a method, running reflection, so it is called without lock and never while another
 * thread is suspended: that thread may hold a lock which loading a class needs. */
static int classify(JNIEnv *env, jmethodID m) {
    jclass holder = NULL;
    char *name = NULL, *cname = NULL;
    jint mods = 0, classMods = 0;
    int flags = KNOWN;
    if ((*env)->PushLocalFrame(env, 16) != 0) {
        (*env)->ExceptionClear(env);
        return flags;
    }
    if ((*rtvm_jvmti)->GetMethodDeclaringClass(rtvm_jvmti, m, &holder) == JVMTI_ERROR_NONE
        && (*rtvm_jvmti)->GetMethodName(rtvm_jvmti, m, &name, NULL, NULL) == JVMTI_ERROR_NONE
        && (*rtvm_jvmti)->GetClassSignature(rtvm_jvmti, holder, &cname, NULL) == JVMTI_ERROR_NONE
        && (*rtvm_jvmti)->GetMethodModifiers(rtvm_jvmti, m, &mods) == JVMTI_ERROR_NONE
        && (*rtvm_jvmti)->GetClassModifiers(rtvm_jvmti, holder, &classMods) == JVMTI_ERROR_NONE) {
        if ((strcmp(cname, "Ljava/lang/Thread;") == 0
             && (strcmp(name, "sleep") == 0 || strcmp(name, "join") == 0))
            || (strcmp(cname, "Ljava/lang/Object;") == 0 && strcmp(name, "wait") == 0)) {
            flags |= THROUGH | BLOCKS;
        } else if (mods & ACC_NATIVE) {
            flags |= THROUGH;
        } else if (strcmp(name, "<clinit>") != 0
                   /* The platform's own classes cannot name the exception. */
                   && strncmp(cname, "Ljava/", 6) != 0 && strncmp(cname, "Ljdk/", 5) != 0
                   && strncmp(cname, "Lsun/", 5) != 0) {
            jobject method = (*env)->ToReflectedMethod(env, holder, m, (mods & ACC_STATIC) != 0);
            jobjectArray types = method == NULL ? NULL
                : (*env)->CallObjectMethod(env, method, getExceptionTypes);
            jsize i, n = types == NULL ? 0 : (*env)->GetArrayLength(env, types);
            for (i = 0; i < n; i++) {
                jobject type = (*env)->GetObjectArrayElement(env, types, i);
                if ((*env)->IsSameObject(env, type, aieClass) && !(mods & ACC_SYNCHRONIZED)) {
                    flags |= AI_ENABLED;
                }
                if ((*env)->IsSameObject(env, type, interruptedClass) && (mods & ACC_PUBLIC)
                    && (classMods & ACC_PUBLIC) && strncmp(cname, "Ljavax/realtime/", 16) == 0) {
                    flags |= WAIT;
                }
                (*env)->DeleteLocalRef(env, type);
            }
            (*env)->ExceptionClear(env);
        }
    }
    (*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) name);
    (*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) cname);
    (*env)->PopLocalFrame(env, NULL);
    return flags;
}

/* Looks at a method and enters it in the table. */
static void learn(JNIEnv *env, jmethodID m) {
    int flags = classify(env, m);
    pthread_mutex_lock(&lock);
    enter(m, flags);
    pthread_mutex_unlock(&lock);
}

/* Whether the exception may be thrown at the thread now, from its top frames; the thread is the
 * current one or suspended, and lock is held. A method not looked at yet is put in *unknown. */
static int decide(jthread thread, jmethodID *unknown) {
    jvmtiFrameInfo frames[FRAMES];
    jvmtiMonitorStackDepthInfo *monitors = NULL;
    jint count = 0, n = 0, i, j, k;
    int flags = 0, result = ALLOWED;
    if ((*rtvm_jvmti)->GetStackTrace(rtvm_jvmti, thread, 0, FRAMES, frames, &count)
        != JVMTI_ERROR_NONE) {
        return DEFERRED;
    }
    /* Past the native methods and blocking calls, to the method that made them. */
    for (i = 0; i < count; i++) {
        flags = lookup(frames[i].method);
        if (flags == 0) {
            *unknown = frames[i].method;
            return UNKNOWN_METHOD;
        }
        if (!(flags & THROUGH)) {
            break;
        }
    }
    /* Blocked in a wait made inside the library: past the library's frames, to the method that
     * called one of its interruptible waits. */
    if (i > 0 && i < count && !(flags & AI_ENABLED) && (lookup(frames[i - 1].method) & BLOCKS)) {
        for (j = i + 1; j < count; j++) {
            int caller = lookup(frames[j].method);
            if (caller == 0) {
                *unknown = frames[j].method;
                return UNKNOWN_METHOD;
            }
            if (caller & AI_ENABLED) {
                if (lookup(frames[j - 1].method) & WAIT) {
                    i = j;
                    flags = caller;
                }
                break;
            }
        }
    }
    if (i == count || !(flags & AI_ENABLED)) {
        return DEFERRED;
    }
    /* A monitor taken in that frame is a synchronized statement of it. */
    if ((*rtvm_jvmti)->GetOwnedMonitorStackDepthInfo(rtvm_jvmti, thread, &n, &monitors)
        != JVMTI_ERROR_NONE) {
        return DEFERRED;
    }
    for (k = 0; k < n; k++) {
        if (monitors[k].stack_depth == i) {
            result = DEFERRED;
        }
    }
    (*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) monitors);
    return result;
}

/* Suspends another thread, and throws there if it is at a point that allows it. Called with lock
 * held, which keeps any other from suspending the thread meanwhile. */
static int attempt(JNIEnv *env, struct pending *p, jmethodID *unknown) {
    jvmtiError err = (*rtvm_jvmti)->SuspendThread(rtvm_jvmti, p->thread);
    int result;
    if (err == JVMTI_ERROR_THREAD_NOT_ALIVE) {
        return GONE;
    }
    if (err != JVMTI_ERROR_NONE || (*env)->PushLocalFrame(env, 16) != 0) {
        if (err == JVMTI_ERROR_NONE) {
            (*rtvm_jvmti)->ResumeThread(rtvm_jvmti, p->thread);
        }
        return DEFERRED;
    }
    result = decide(p->thread, unknown);
    if (result == ALLOWED) {
        err = (*rtvm_jvmti)->StopThread(rtvm_jvmti, p->thread, p->exception);
        if (err != JVMTI_ERROR_NONE && err != JVMTI_ERROR_THREAD_NOT_ALIVE) {
            fprintf(stderr, "rtvm: StopThread failed: %d\n", (int) err);
        }
    }
    (*env)->PopLocalFrame(env, NULL);
    (*rtvm_jvmti)->ResumeThread(rtvm_jvmti, p->thread);
    return result;
}

/* Turns on or off the events that watch a thread with a throw held back. */
static void watchEvents(jvmtiEventMode mode, jthread thread) {
    (*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, mode, JVMTI_EVENT_METHOD_ENTRY, thread);
    (*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, mode, JVMTI_EVENT_SINGLE_STEP, thread);
    (*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, mode, JVMTI_EVENT_FRAME_POP, thread);
}

/* Takes a throw out of the list, and its thread out of the events. Lock held. */
static struct pending *take(struct pending **pp) {
    struct pending *p = *pp;
    *pp = p->next;
    watchEvents(JVMTI_DISABLE, p->thread);
    return p;
}

/* The place in the list of the throw held for thread, or NULL. Lock held. */
static struct pending **find(JNIEnv *env, jthread thread) {
    struct pending **pp;
    for (pp = &pendings; *pp != NULL; pp = &(*pp)->next) {
        if ((*env)->IsSameObject(env, (*pp)->thread, thread)) {
            return pp;
        }
    }
    return NULL;
}

static void release(JNIEnv *env, struct pending *p) {
    while (p != NULL) {
        struct pending *next = p->next;
        (*env)->DeleteGlobalRef(env, p->thread);
        (*env)->DeleteGlobalRef(env, p->exception);
        free(p);
        p = next;
    }
}

/* The VM thread that looks once a millisecond at each thread with a throw held back. */
static void *watch(void *unused) {
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = { JNI_VERSION_1_8, "Real-time VM interrupts", NULL };
    struct timespec tick = { 0, 1000000 };
    if ((*rtvm_jvm)->AttachCurrentThreadAsDaemon(rtvm_jvm, (void **) &env, &args) != JNI_OK) {
        return NULL;
    }
    for (;;) {
        struct pending **pp, *done = NULL;
        jmethodID unknown = NULL;
        pthread_mutex_lock(&lock);
        while (pendings == NULL) {
            pthread_cond_wait(&wake, &lock);
        }
        pthread_mutex_unlock(&lock);
        nanosleep(&tick, NULL);
        pthread_mutex_lock(&lock);
        for (pp = &pendings; *pp != NULL && unknown == NULL; ) {
            int result = attempt(env, *pp, &unknown);
            if (result == ALLOWED || result == GONE) {
                struct pending *p = take(pp);
                p->next = done;
                done = p;
            } else {
                pp = &(*pp)->next;
            }
        }
        pthread_mutex_unlock(&lock);
        release(env, done);
        if (unknown != NULL) {
            learn(env, unknown);
        }
    }
    return NULL;
}

/* Finds what classify needs; the readers see it through lock, after a throw was held back. */
static int init(JNIEnv *env, jclass aie) {
    jclass executable = (*env)->FindClass(env, "java/lang/reflect/Executable");
    jmethodID m = executable == NULL ? NULL
        : (*env)->GetMethodID(env, executable, "getExceptionTypes", "()[Ljava/lang/Class;");
    jclass interrupted = (*env)->FindClass(env, "java/lang/InterruptedException");
    if (m == NULL || interrupted == NULL) {
        return 0;
    }
    pthread_mutex_lock(&lock);
    if (aieClass == NULL) {
        getExceptionTypes = m;
        interruptedClass = (*env)->NewGlobalRef(env, interrupted);
        aieClass = (*env)->NewGlobalRef(env, aie);
    }
    pthread_mutex_unlock(&lock);
    return 1;
}

/* Throws the exception in the thread where that is allowed, at once or later (see above). */
JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_throwAsync0(JNIEnv *env, jclass cls,
                                                                   jthread thread,
                                                                   jthrowable exception) {
    struct pending *p, **old, *replaced = NULL;
    jthread self = NULL;
    jmethodID unknown = NULL;
    int result = DEFERRED, ready, tries;
    pthread_mutex_lock(&lock);
    ready = aieClass != NULL;
    pthread_mutex_unlock(&lock);
    if (!ready && !init(env, cls)) {
        return;
    }
    p = calloc(1, sizeof(*p));
    if (p == NULL) {
        return;
    }
    p->thread = (*env)->NewGlobalRef(env, thread);
    p->exception = (*env)->NewGlobalRef(env, exception);
    (*rtvm_jvmti)->GetCurrentThread(rtvm_jvmti, &self);
    pthread_mutex_lock(&lock);
    /* A thread cannot suspend itself: its own throw waits for a point further on. */
    for (tries = 0; tries < FRAMES && !(*env)->IsSameObject(env, thread, self); tries++) {
        result = attempt(env, p, &unknown);
        if (result != UNKNOWN_METHOD) {
            break;
        }
        pthread_mutex_unlock(&lock);
        learn(env, unknown);
        pthread_mutex_lock(&lock);
    }
    if (result == ALLOWED || result == GONE) {
        pthread_mutex_unlock(&lock);
        release(env, p);
        return;
    }
    /* At most one throw is held for a thread; a newer one takes the place of the older. */
    old = find(env, thread);
    if (old != NULL) {
        replaced = take(old);
        replaced->next = NULL;
    }
    p->next = pendings;
    pendings = p;
    watchEvents(JVMTI_ENABLE, thread);
    if (!pollerStarted) {
        pthread_t poller;
        pollerStarted = pthread_create(&poller, NULL, watch, NULL) == 0;
    }
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&lock);
    release(env, replaced);
}

/* Set while the reflection of classify runs Java code on this thread. */
static __thread int busy;

/* The thread enters method, or is about to run a bytecode of it (step): the exception is thrown
 * there if that is allowed. A step in a method that does not allow it turns stepping off until
 * that frame returns to its caller. */
static void reached(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method, int step) {
    struct pending **pp, *p = NULL;
    jmethodID unknown = NULL;
    int result = UNKNOWN_METHOD, tries, flags;
    if (busy) {
        return;
    }
    busy = 1;
    for (tries = 0; tries < FRAMES && result == UNKNOWN_METHOD; tries++) {
        pthread_mutex_lock(&lock);
        flags = lookup(method);
        pp = find(env, thread);
        if (pp == NULL || (!step && flags != 0 && !(flags & (AI_ENABLED | THROUGH)))) {
            result = DEFERRED;
        } else if (flags == 0) {
            unknown = method;
        } else {
            result = decide(thread, &unknown);
            if (result == ALLOWED) {
                p = take(pp);
                p->next = NULL;
            } else if (step && result == DEFERRED && !(flags & AI_ENABLED)) {
                (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_DISABLE, JVMTI_EVENT_SINGLE_STEP,
                                                  thread);
                (*jvmti)->NotifyFramePop(jvmti, thread, 0);
            }
        }
        pthread_mutex_unlock(&lock);
        if (result == UNKNOWN_METHOD) {
            learn(env, unknown);
        }
    }
    if (p != NULL) {
        (*jvmti)->StopThread(jvmti, thread, p->exception);
        release(env, p);
    }
    busy = 0;
}

/* MethodEntry, enabled only on threads with a throw held back: entering a method that declares
 * the exception, or a native method or blocking call made from one, is a point where it is thrown. */
void JNICALL rtvm_aie_method_entry(jvmtiEnv *jvmti, JNIEnv *env, jthread thread,
                                   jmethodID method) {
    reached(jvmti, env, thread, method, 0);
}

/* SingleStep, on the same threads while they run a method that declares the exception (inside a
 * synchronized statement of it) or have just returned into a method: each bytecode is a point. */
void JNICALL rtvm_aie_single_step(jvmtiEnv *jvmti, JNIEnv *env, jthread thread,
                                  jmethodID method, jlocation location) {
    reached(jvmti, env, thread, method, 1);
}

/* FramePop of a frame that a step found in a method that does not allow the throw: control is
 * back in its caller, so stepping goes on there. */
void JNICALL rtvm_aie_frame_pop(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method,
                                jboolean byException) {
    pthread_mutex_lock(&lock);
    if (find(env, thread) != NULL) {
        (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_SINGLE_STEP, thread);
    }
    pthread_mutex_unlock(&lock);
}

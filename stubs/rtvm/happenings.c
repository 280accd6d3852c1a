/*
 * Stand-in for the real-time JVM: happenings. Happening N is POSIX signal N. Binding the first
 * dispatcher to N takes signal N with sigaction; the signal handler only writes N to a pipe, and a
 * VM thread reads the pipe and fires every dispatcher bound to N. Unbinding the last one puts back
 * the action that was there before. A real real-time VM delivers happenings inside the VM at the
 * dispatchers' priority; here the VM thread is an ordinary native thread attached to the JVM.
 */
#define _GNU_SOURCE
#include "rtvm.h"
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define NUM_HAPPENINGS 64 /* AsyncEvent.NUM_HAPPENINGS */
#define ACTION_FIRE 0     /* AsyncEvent.ACTION_FIRE */

typedef struct {
    jint key;
    jlong dispatcherId;
} binding;

/* The dispatchers bound to each happening, and the action the signal had before the first. */
static struct {
    binding *bound;
    int count;
    int capacity;
    struct sigaction previous;
} happenings[NUM_HAPPENINGS];

static pthread_mutex_t happeningsLock = PTHREAD_MUTEX_INITIALIZER;
static jint lastKey;
static int signalPipe[2] = {-1, -1};
static pthread_once_t startOnce = PTHREAD_ONCE_INIT;

/* Runs in whichever thread the kernel picks, so it does nothing but write the number. */
static void onSignal(int sig) {
    int savedErrno = errno;
    unsigned char n = (unsigned char) sig;
    if (write(signalPipe[1], &n, 1) < 0) {
        /* A full pipe drops the signal, as the kernel does for a pending one. */
    }
    errno = savedErrno;
}

/* Fires every dispatcher bound to happening n, from a copy taken under the lock. */
static void fireBound(JNIEnv *env, int n) {
    jlong *ids = NULL;
    int count, i;
    pthread_mutex_lock(&happeningsLock);
    count = happenings[n].count;
    if (count > 0 && (ids = malloc(count * sizeof(jlong))) != NULL) {
        for (i = 0; i < count; i++) {
            ids[i] = happenings[n].bound[i].dispatcherId;
        }
    }
    pthread_mutex_unlock(&happeningsLock);
    if (ids == NULL) {
        return;
    }
    static jmethodID fireFromVM;
    jclass vm;
    jmethodID fire = rtvm_static(env, "javax/realtime/VMEvents", &fireFromVM, "fireFromVM", "(JI)V", &vm);
    for (i = 0; fire != NULL && i < count; i++) {
        (*env)->CallStaticVoidMethod(env, vm, fire, ids[i], (jint) ACTION_FIRE);
        rtvm_describe(env);
    }
    rtvm_describe(env);
    free(ids);
}

/* The VM thread: reads happening numbers from the pipe and fires their dispatchers. */
static void *deliverHappenings(void *unused) {
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_8, "Happening dispatcher", NULL};
    if ((*rtvm_jvm)->AttachCurrentThreadAsDaemon(rtvm_jvm, (void **) &env, &args) != JNI_OK) {
        return NULL;
    }
    for (;;) {
        unsigned char n;
        ssize_t got = read(signalPipe[0], &n, 1);
        if (got == 1 && n < NUM_HAPPENINGS) {
            fireBound(env, n);
        } else if (got < 0 && errno != EINTR) {
            return NULL;
        }
    }
}

static void startDelivery(void) {
    pthread_t thread;
    if (pipe2(signalPipe, O_CLOEXEC) != 0) {
        signalPipe[0] = signalPipe[1] = -1;
        return;
    }
    fcntl(signalPipe[1], F_SETFL, O_NONBLOCK);
    if (pthread_create(&thread, NULL, deliverHappenings, NULL) == 0) {
        pthread_detach(thread);
    }
}

/* HotSpot suspends and resumes threads with SIGUSR2; libc keeps the real-time signals below
 * SIGRTMIN (32 and 33 here) for its own threads. */
static int keptBySystem(int sig) {
    return sig == SIGUSR2 || (sig >= 32 && sig < SIGRTMIN);
}

static void throwUnknownHappening(JNIEnv *env, const char *message) {
    jclass c = rtvm_class(env, "javax/realtime/UnknownHappeningException");
    if (c != NULL) {
        (*env)->ThrowNew(env, c, message);
    }
}

/* The real VM keeps this table in its own memory and fires the dispatchers at their priority;
 * the stand-in takes the signal with sigaction and fires from its VM thread. */
JNIEXPORT jint JNICALL Java_javax_realtime_EventDispatcherSet_addEventDispatcher0(
        JNIEnv *env, jclass cls, jint happening, jlong dispatcherId) {
    if (happening < 1 || happening >= NUM_HAPPENINGS || keptBySystem(happening)) {
        throwUnknownHappening(env, "Unsupported happening");
        return 0;
    }
    pthread_once(&startOnce, startDelivery);
    pthread_mutex_lock(&happeningsLock);
    int n = happenings[happening].count;
    if (n == happenings[happening].capacity) {
        binding *grown = realloc(happenings[happening].bound, (2 * n + 4) * sizeof(binding));
        if (grown != NULL) {
            happenings[happening].bound = grown;
            happenings[happening].capacity = 2 * n + 4;
        }
    }
    struct sigaction action;
    memset(&action, 0, sizeof(action));
    action.sa_handler = onSignal;
    sigemptyset(&action.sa_mask);
    action.sa_flags = SA_RESTART;
    /* SIGKILL and SIGSTOP fail here. */
    if (signalPipe[1] < 0 || n == happenings[happening].capacity
            || (n == 0 && sigaction(happening, &action, &happenings[happening].previous) != 0)) {
        pthread_mutex_unlock(&happeningsLock);
        throwUnknownHappening(env, "Unsupported happening");
        return 0;
    }
    lastKey = lastKey % 0x7fffffff + 1; /* never 0, which marks an unbound happening */
    happenings[happening].bound[n].key = lastKey;
    happenings[happening].bound[n].dispatcherId = dispatcherId;
    happenings[happening].count = n + 1;
    jint key = lastKey;
    pthread_mutex_unlock(&happeningsLock);
    return key;
}

/* Unbinds the key; the last one of a happening gives the signal back its previous action. */
JNIEXPORT void JNICALL Java_javax_realtime_EventDispatcherSet_removeEventDispatcher0(
        JNIEnv *env, jclass cls, jint happening, jint key) {
    int i;
    if (happening < 1 || happening >= NUM_HAPPENINGS) {
        return;
    }
    pthread_mutex_lock(&happeningsLock);
    for (i = 0; i < happenings[happening].count; i++) {
        if (happenings[happening].bound[i].key == key) {
            happenings[happening].bound[i] =
                    happenings[happening].bound[happenings[happening].count - 1];
            if (--happenings[happening].count == 0) {
                sigaction(happening, &happenings[happening].previous, NULL);
            }
            break;
        }
    }
    pthread_mutex_unlock(&happeningsLock);
}

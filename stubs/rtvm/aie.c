/*
 * Stand-in for the real-time JVM: asynchronous delivery of an AsynchronouslyInterruptedException.
 * A real-time VM throws it at the next point of the thread where an asynchronous transfer of
 * control is allowed, deferring it in synchronized code and in methods that do not declare it;
 * the stand-in throws it with JVMTI StopThread at the thread's next check, wherever that is.
 */
#include "rtvm.h"
#include <stdio.h>

/* Throws the exception in the thread (the real VM defers it out of regions where it is not allowed). */
JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_throwAsync0(JNIEnv *env, jclass cls,
                                                                   jthread thread,
                                                                   jthrowable exception) {
    jvmtiError err = (*rtvm_jvmti)->StopThread(rtvm_jvmti, thread, exception);
    /* A thread that has already ended has nothing left to interrupt. */
    if (err != JVMTI_ERROR_NONE && err != JVMTI_ERROR_THREAD_NOT_ALIVE) {
        char message[64];
        jclass error = (*env)->FindClass(env, "java/lang/InternalError");
        snprintf(message, sizeof(message), "StopThread failed: %d", (int) err);
        if (error != NULL) {
            (*env)->ThrowNew(env, error, message);
        }
    }
}

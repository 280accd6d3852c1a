/*
 * Stand-in for the real-time JVM: declarations shared by the files of the JVMTI agent.
 * A real real-time VM implements these natives inside the VM itself; this agent supplies them
 * to a stock JDK, and keeps part of its logic in the Java helpers under stubs/rtvm/java.
 */
#ifndef RTVM_H
#define RTVM_H

#include <jni.h>
#include <jvmti.h>

extern JavaVM *rtvm_jvm;
extern jvmtiEnv *rtvm_jvmti;
/* The option string given after '=' in -agentpath, or "" when there is none. */
extern const char *rtvm_options;

/* The class of the given JNI name ("javax/realtime/VMThreads"), found through the system class
 * loader and cached as a global reference (never to be deleted); NULL with a pending exception when it is missing. */
jclass rtvm_class(JNIEnv *env, const char *name);

/* The JNIEnv of the calling thread, attaching it as a daemon when it is not a Java thread. */
JNIEnv *rtvm_env(void);

/* Prints and clears a pending Java exception; returns 1 if there was one. */
int rtvm_describe(JNIEnv *env);

#endif

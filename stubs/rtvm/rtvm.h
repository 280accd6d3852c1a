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

/* The static method name/sig of the helper class (a JNI name), with the class in *cls and the method
 * kept in *cache; NULL with a pending exception when either is missing. */
jmethodID rtvm_static(JNIEnv *env, const char *helper, jmethodID *cache, const char *name,
                      const char *sig, jclass *cls);

/* Bodies of natives that forward to a static method of a helper class; RTVM_FWD returns 0 of its
 * type when the method is missing. */
#define RTVM_FWD(helper, type, Kind, name, sig, ...) { \
    static jmethodID m_; jclass c_; \
    if (rtvm_static(env, helper, &m_, name, sig, &c_) == NULL) return (type) 0; \
    return (*env)->CallStatic##Kind##Method(env, c_, m_, ##__VA_ARGS__); }

#define RTVM_FWDV(helper, name, sig, ...) { \
    static jmethodID m_; jclass c_; \
    if (rtvm_static(env, helper, &m_, name, sig, &c_) == NULL) return; \
    (*env)->CallStaticVoidMethod(env, c_, m_, ##__VA_ARGS__); }

/* The JNIEnv of the calling thread, attaching it as a daemon when it is not a Java thread. */
JNIEnv *rtvm_env(void);

/* Prints and clears a pending Java exception; returns 1 if there was one. */
int rtvm_describe(JNIEnv *env);

/* JVMTI MethodEntry, enabled on a thread while an asynchronous exception is held back for it (aie.c). */
void JNICALL rtvm_aie_method_entry(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method);
/* SingleStep and FramePop, enabled on the same threads, for the points where control returns (aie.c). */
void JNICALL rtvm_aie_single_step(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method,
                                  jlocation location);
void JNICALL rtvm_aie_frame_pop(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method,
                                jboolean byException);

#endif

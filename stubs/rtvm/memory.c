/*
 * Stand-in for the real-time JVM: memory areas. The natives of MemoryArea, HeapMemory,
 * ImmortalMemory, ScopedMemory, RealtimeThreadCNI, the scope-stack natives of RealtimeThread and
 * WaitFreeReadQueue.getCommonMemoryArea. The stacks and scope records are kept by the Java helper
 * VMScopes; this file knows which area holds an object through JVMTI object tags. A real VM
 * allocates scoped and immortal objects in the areas' own memory and knows the area of every object; the stand-in leaves all objects on the JDK's heap and knows
 * only those made through newInstance and newArray, and those judged made by class
 * initialization.
 */
#include "rtvm.h"
#include <stdint.h>
#include <string.h>

#define IMMORTAL_TAG 1

static jobject immortal;

/* ---- class initialization: is a static initializer running on the calling thread? ---- */

/* A lock-free cache of what the methods met on stacks are: each slot holds a method with, in its
 * low bits (method IDs are aligned pointers), 1 for a static initializer and 2 for another method. */
#define CLINIT_SLOTS 8192
static uintptr_t clinitCache[CLINIT_SLOTS];

static int isClinit(jvmtiEnv *jvmti, jmethodID method) {
    uintptr_t id = (uintptr_t) method;
    size_t slot = (id >> 3) % CLINIT_SLOTS;
    size_t i;
    for (i = 0; i < 8; i++) {
        uintptr_t e = __atomic_load_n(&clinitCache[(slot + i) % CLINIT_SLOTS], __ATOMIC_ACQUIRE);
        if ((e & ~(uintptr_t) 7) == id) {
            return (e & 1) != 0;
        }
        if (e == 0) {
            break;
        }
    }
    char *name = NULL;
    if ((*jvmti)->GetMethodName(jvmti, method, &name, NULL, NULL) != JVMTI_ERROR_NONE) {
        return 0;
    }
    int result = strcmp(name, "<clinit>") == 0;
    (*jvmti)->Deallocate(jvmti, (unsigned char *) name);
    if ((id & 7) == 0) {
        for (i = 0; i < 8; i++) {
            uintptr_t expected = 0;
            if (__atomic_compare_exchange_n(&clinitCache[(slot + i) % CLINIT_SLOTS], &expected,
                                            id | (result ? 1 : 2), 0, __ATOMIC_RELEASE, __ATOMIC_RELAXED)
                || (expected & ~(uintptr_t) 7) == id) {
                break;
            }
        }
    }
    return result;
}

static int inClassInit(jvmtiEnv *jvmti) {
    jvmtiFrameInfo frames[128];
    jint start = 0;
    for (;;) {
        jint count = 0, i;
        if ((*jvmti)->GetStackTrace(jvmti, NULL, start, 128, frames, &count) != JVMTI_ERROR_NONE) {
            return 0;
        }
        for (i = 0; i < count; i++) {
            if (isClinit(jvmti, frames[i].method)) {
                return 1;
            }
        }
        if (count < 128) {
            return 0;
        }
        start += 128;
    }
}

/* ---- forwarding to VMScopes ---- */

#define FWD(type, Kind, name, sig, ...) RTVM_FWD("javax/realtime/VMScopes", type, Kind, name, sig, ##__VA_ARGS__)
#define FWDV(name, sig, ...) RTVM_FWDV("javax/realtime/VMScopes", name, sig, ##__VA_ARGS__)

#define MA "Ljavax/realtime/MemoryArea;"
#define SM "Ljavax/realtime/ScopedMemory;"
#define RTT "Ljavax/realtime/RealtimeThread;"
#define OBJ "Ljava/lang/Object;"
#define THR "Ljava/lang/Thread;"

/* ---- MemoryArea ---- */

/* The real VM may run a soft memory subset without scope stacks; the stand-in runs the full rules. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_MemoryArea_isSoftSubsetLExcludeNhOn0(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

static jobject areaOfTag(JNIEnv *env, jlong tag)
    FWD(jobject, Object, "areaOf", "(J)" MA, tag)

/* The real VM knows the area of every object; the stand-in reads the tag, and judges an untagged
 * object made by a running static initializer to be in immortal memory. NULL is the heap. */
JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_getMemoryArea0(JNIEnv *env, jclass cls, jobject obj) {
    jvmtiEnv *jvmti = rtvm_jvmti;
    jlong tag = 0;
    (*jvmti)->GetTag(jvmti, obj, &tag);
    if (tag == 0) {
        if (!inClassInit(jvmti)) {
            return NULL;
        }
        (*jvmti)->SetTag(jvmti, obj, IMMORTAL_TAG);
        tag = IMMORTAL_TAG;
    }
    if (tag == IMMORTAL_TAG && immortal != NULL) {
        return (*env)->NewLocalRef(env, immortal);
    }
    return areaOfTag(env, tag);
}

/* The real VM also switches the thread's allocation to the area; the stand-in keeps the stack. */
JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_enterArea0(JNIEnv *env, jobject self)
    FWDV("enter", "(" MA ")V", self)

/* The real VM also switches the thread's allocation back; the stand-in keeps the stack. */
JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_exitArea0(JNIEnv *env, jclass cls)
    FWDV("exit", "()V")

/* The real VM also switches the thread's allocation; the stand-in keeps the stack. */
JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_beginExecuteInArea0(JNIEnv *env, jobject self)
    FWD(jlong, Long, "beginExecuteInArea", "(" MA ")J", self)

/* As the real VM does, from the stand-in's stack records. */
JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getSavedContext0(JNIEnv *env, jclass cls)
    FWD(jlong, Long, "savedContext", "()J")

/* The real VM also switches the thread's allocation back; the stand-in keeps the stack. */
JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_endExecuteInArea0(JNIEnv *env, jclass cls, jlong cb, jlong cp)
    FWDV("endExecuteInArea", "(JJ)V", cb, cp)

static void recordObject(JNIEnv *env, jobject area, jobject obj)
    FWDV("record", "(" MA OBJ ")V", area, obj)

static void unrecordObject(JNIEnv *env, jobject area, jobject obj)
    FWDV("unrecord", "(" MA OBJ ")V", area, obj)

/* The real VM allocates in the area's memory; the stand-in allocates on the heap and records the
 * area before the constructor runs, so that the constructor already sees it. */
JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_newInstance0(JNIEnv *env, jobject self, jclass type, jobject ctor) {
    jmethodID init = (*env)->FromReflectedMethod(env, ctor);
    if (init == NULL) {
        return NULL;
    }
    jobject obj = (*env)->AllocObject(env, type);
    if (obj == NULL) {
        return NULL;
    }
    recordObject(env, self, obj);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    (*env)->CallNonvirtualVoidMethod(env, obj, type, init);
    if ((*env)->ExceptionCheck(env)) {
        jthrowable thrown = (*env)->ExceptionOccurred(env);
        (*env)->ExceptionClear(env);
        unrecordObject(env, self, obj);
        rtvm_describe(env);
        (*env)->Throw(env, thrown);
        return NULL;
    }
    return obj;
}

/* The real VM allocates in the area's memory; the stand-in records the area of a heap object. */
JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_recordObject0(JNIEnv *env, jobject self, jobject obj) {
    recordObject(env, self, obj);
}

/* The real VM makes these objects in immortal memory; the stand-in tags them so. */
JNIEXPORT void JNICALL Java_javax_realtime_HeapMemory_registerArea0(JNIEnv *env, jobject self) {
    (*rtvm_jvmti)->SetTag(rtvm_jvmti, self, IMMORTAL_TAG);
}

/* The real VM sets up immortal memory here; the stand-in notes which object stands for it. */
JNIEXPORT void JNICALL Java_javax_realtime_ImmortalMemory_registerArea0(JNIEnv *env, jobject self) {
    (*rtvm_jvmti)->SetTag(rtvm_jvmti, self, IMMORTAL_TAG);
    if (immortal == NULL) {
        immortal = (*env)->NewGlobalRef(env, self);
    }
}

/* ---- VMScopes ---- */

/* Tags obj with the area it was made in; tag 0 forgets it. */
JNIEXPORT void JNICALL Java_javax_realtime_VMScopes_setTag0(JNIEnv *env, jclass cls, jobject obj, jlong tag) {
    (*rtvm_jvmti)->SetTag(rtvm_jvmti, obj, tag);
}

static jmethodID objectFinalize;

/* The real VM runs the finalizers of a scope's objects itself; the stand-in calls each finalize(). */
JNIEXPORT jboolean JNICALL Java_javax_realtime_VMScopes_finalize0(JNIEnv *env, jclass cls, jobject obj) {
    if (objectFinalize == NULL) {
        jclass object = (*env)->FindClass(env, "java/lang/Object");
        objectFinalize = (*env)->GetMethodID(env, object, "finalize", "()V");
        (*env)->DeleteLocalRef(env, object);
    }
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, "finalize", "()V");
    (*env)->DeleteLocalRef(env, c);
    if (m == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    if (m == objectFinalize) {
        return JNI_FALSE;
    }
    /* As the JDK's finalizer does, an exception thrown by a finalizer is ignored. */
    (*env)->CallVoidMethod(env, obj, m);
    (*env)->ExceptionClear(env);
    return JNI_TRUE;
}

/* ---- ScopedMemory ---- */

/* The real VM maps or allocates the backing store; the stand-in only makes the scope's record. */
JNIEXPORT jlong JNICALL Java_javax_realtime_ScopedMemory_initScope0(JNIEnv *env, jobject self, jlong address, jlong size)
    FWD(jlong, Long, "initScope", "(" SM ")J", self)

/* The real VM also frees the backing store; the stand-in drops the record. */
JNIEXPORT void JNICALL Java_javax_realtime_ScopedMemory_freeScope0(JNIEnv *env, jobject self)
    FWDV("freeScope", "(" SM ")V", self)

/* As the real VM does, for the objects the stand-in recorded. */
JNIEXPORT void JNICALL Java_javax_realtime_ScopedMemory_runAllFinalizers0(JNIEnv *env, jobject self)
    FWDV("runAllFinalizers", "(" SM ")V", self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT void JNICALL Java_javax_realtime_ScopedMemory_setPinned0(JNIEnv *env, jobject self, jboolean pinned)
    FWDV("setPinned", "(" SM "Z)V", self, pinned)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_ScopedMemory_isPinned0(JNIEnv *env, jobject self)
    FWD(jboolean, Boolean, "isPinned", "(" SM ")Z", self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jobject JNICALL Java_javax_realtime_ScopedMemory_getRefCountLock0(JNIEnv *env, jobject self)
    FWD(jobject, Object, "refCountLock", "(" SM ")" OBJ, self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jint JNICALL Java_javax_realtime_ScopedMemory_getReferenceCount0(JNIEnv *env, jobject self)
    FWD(jint, Int, "referenceCount", "(" SM ")I", self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jint JNICALL Java_javax_realtime_ScopedMemory_getDaemonRefCount0(JNIEnv *env, jobject self)
    FWD(jint, Int, "daemonRefCount", "(" SM ")I", self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT void JNICALL Java_javax_realtime_ScopedMemory_changeDaemonRefCount0(JNIEnv *env, jobject self, jint delta)
    FWDV("changeDaemonRefCount", "(" SM "I)V", self, delta)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT void JNICALL Java_javax_realtime_ScopedMemory_changeParentLock0(JNIEnv *env, jobject self, jint delta)
    FWDV("changeParentLock", "(" SM "I)V", self, delta)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_ScopedMemory_setParent0(JNIEnv *env, jobject self, jlong parent)
    FWD(jboolean, Boolean, "setParent", "(" SM "J)Z", self, parent)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jstring JNICALL Java_javax_realtime_ScopedMemory_getStatus0(JNIEnv *env, jobject self)
    FWD(jstring, Object, "status", "(" SM ")Ljava/lang/String;", self)

/* ---- RealtimeThread: the top of the thread's own stack ---- */

/* As the real VM does, on the stand-in's stack. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_isHomeScopeAtTos0(JNIEnv *env, jobject self, jobject mem)
    FWD(jboolean, Boolean, "isHomeScopeAtTos", "(" RTT MA ")Z", self, mem)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getToSsRefCount0(JNIEnv *env, jobject self)
    FWD(jint, Int, "toSsRefCount", "(" RTT ")I", self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getToSsDaemonRefCount0(JNIEnv *env, jobject self)
    FWD(jint, Int, "toSsDaemonRefCount", "(" RTT ")I", self)

/* The real VM also frees the backing store of a scope left empty; the stand-in forgets its objects. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_decToSsRefCount0(JNIEnv *env, jobject self)
    FWDV("decToSsRefCount", "(" RTT ")V", self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_decToSsDaemonRefCount0(JNIEnv *env, jobject self)
    FWDV("decToSsDaemonRefCount", "(" RTT ")V", self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_getToSsIsPinned0(JNIEnv *env, jobject self)
    FWD(jboolean, Boolean, "toSsIsPinned", "(" RTT ")Z", self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getToSsRefCountLock0(JNIEnv *env, jobject self)
    FWD(jobject, Object, "toSsRefCountLock", "(" RTT ")" OBJ, self)

/* As the real VM does, on the stand-in's stack. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_isToSsScoped0(JNIEnv *env, jobject self)
    FWD(jboolean, Boolean, "isToSsScoped", "(" RTT ")Z", self)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_testAndSetToSsFinalizingFlag0(JNIEnv *env, jobject self, jboolean val)
    FWD(jboolean, Boolean, "testAndSetToSsFinalizingFlag", "(" RTT "Z)Z", self, val)

/* The real VM finalizes every object of the scope; the stand-in those it recorded. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_toSsRunAllFinalizers0(JNIEnv *env, jobject self)
    FWD(jboolean, Boolean, "toSsRunAllFinalizers", "(" RTT ")Z", self)

/* The real VM shuts down every event of the scope; the stand-in those it recorded. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_toSsRunAEShutdowns0(JNIEnv *env, jobject self)
    FWD(jboolean, Boolean, "toSsRunAEShutdowns", "(" RTT ")Z", self)

/* The real VM frees the execution environments of the scope's schedulables; the stand-in's threads
 * free theirs when they end, so there is nothing to do. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_runEeShutdowns0(JNIEnv *env, jobject self) {
}

/* ---- RealtimeThread: stacks ---- */

/* As the real VM does, on the stand-in's stack. */
JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getCurrentMemoryArea0(JNIEnv *env, jclass cls)
    FWD(jobject, Object, "currentArea", "()" MA)

/* As the real VM does, on the stand-in's stacks and records. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_incStackRefs0(JNIEnv *env, jobject self, jobject current, jboolean daemon)
    FWDV("incStackRefs", "(" RTT MA "Z)V", self, current, daemon)

/* As the real VM does, on the stand-in's stacks and records. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_decStackRefs0(JNIEnv *env, jobject self, jobject current, jboolean daemon)
    FWDV("decStackRefs", "(" RTT MA "Z)V", self, current, daemon)

/* As the real VM does, on the stand-in's record. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_decrementInitialMemoryParentLock0(JNIEnv *env, jclass cls, jlong info)
    FWDV("changeParentLock", "(JI)V", info, (jint) -1)

/* As the real VM does, on the stand-in's stack. */
JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getOuterMemoryArea0(JNIEnv *env, jclass cls, jint i)
    FWD(jobject, Object, "outerArea", "(" THR "I)" MA, (jobject) NULL, i)

/* As the real VM does, on the stand-in's stack. */
JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStackDepth0(JNIEnv *env, jclass cls)
    FWD(jint, Int, "depth", "(" THR ")I", (jobject) NULL)

/* The real VM reads the stack through info, the thread's native record; the stand-in finds it by
 * the thread object. */
JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getOuterMemoryArea1(JNIEnv *env, jobject self, jlong info, jint i)
    FWD(jobject, Object, "outerArea", "(" THR "I)" MA, self, i)

/* The real VM reads the stack through info, the thread's native record; the stand-in finds it by
 * the thread object. */
JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStackDepth1(JNIEnv *env, jobject self, jlong info)
    FWD(jint, Int, "depth", "(" THR ")I", self)

/* As the real VM does, on the stand-in's stack. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStack(JNIEnv *env, jclass cls, jobjectArray stack)
    FWDV("fillStack", "([" MA ")V", stack)

/* As the real VM does, on the stand-in's stack. */
JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaLocation(JNIEnv *env, jclass cls, jobject mem)
    FWD(jint, Int, "location", "(" MA ")I", mem)

/* As the real VM does, on the stand-in's stack. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_memoryAreaOnStack(JNIEnv *env, jobject self, jobject mem)
    FWD(jboolean, Boolean, "onStack", "(" THR MA ")Z", self, mem)

/* As the real VM does, on the stand-in's stack. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThreadCNI_popAnyMemoryArea(JNIEnv *env, jclass cls)
    FWDV("popAny", "()V")

/* As the real VM does, on the stand-in's stacks. */
JNIEXPORT jobject JNICALL Java_javax_realtime_WaitFreeReadQueue_getCommonMemoryArea(JNIEnv *env, jclass cls, jobject writer, jobject reader)
    FWD(jobject, Object, "commonArea", "(" THR THR ")" MA, writer, reader)

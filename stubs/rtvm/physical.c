/*
 * Stand-in for the real-time JVM: physical memory and raw memory access. On the real VM the
 * physical memory is a device, whose pages the VM maps (uncached) for each request. The stand-in
 * simulates the physical address space with anonymous memory mapped once: the physical memory
 * from physbase, physsize bytes long (agent options physbase= and physsize=, defaults below),
 * and right after it an I/O space of IO_SIZE bytes. A mapping of a physical range is that
 * range's fixed address in the one mapping, so every mapping of a range shares its bytes.
 */
#define _GNU_SOURCE
#include "rtvm.h"
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>

#define DEFAULT_PHYSBASE 0x10000000LL
#define DEFAULT_PHYSSIZE 0x400000LL
#define IO_SIZE 0x10000LL

static pthread_once_t spaceOnce = PTHREAD_ONCE_INIT;
static char *space;        /* the simulated physical memory, then the I/O space */
static jlong physBase;
static jlong physSize;     /* 0 when the space could not be mapped */

/* The value of option key (as "key=") in the agent's options, or dflt. */
static jlong option(const char *key, jlong dflt) {
    size_t n = strlen(key);
    const char *p = rtvm_options;
    while (p != NULL && *p != '\0') {
        if (strncmp(p, key, n) == 0 && p[n] == '=') {
            return (jlong) strtoull(p + n + 1, NULL, 0);
        }
        p = strchr(p, ',');
        if (p != NULL) {
            p++;
        }
    }
    return dflt;
}

/* Maps the space when a physical memory native is first called; the agent's options are set
 * by then. */
static void mapSpace(void) {
    physBase = option("physbase", DEFAULT_PHYSBASE);
    jlong size = option("physsize", DEFAULT_PHYSSIZE);
    void *p = mmap(NULL, (size_t) (size + IO_SIZE), PROT_READ | PROT_WRITE,
                   MAP_PRIVATE | MAP_ANONYMOUS | MAP_NORESERVE, -1, 0);
    if (p == MAP_FAILED) {
        perror("rtvm: physical memory");
        return;
    }
    space = p;
    physSize = size;
}

static void init(void) {
    pthread_once(&spaceOnce, mapSpace);
}

/* The real VM reports the device's memory and I/O regions; the stand-in reports its simulated ones. */
JNIEXPORT jlong JNICALL Java_javax_realtime_PhysicalMemoryManager_regionBase0(
        JNIEnv *env, jclass cls, jboolean io) {
    init();
    return io ? physBase + physSize : physBase;
}

/* The real VM reports the device's memory and I/O regions; the stand-in reports its simulated ones. */
JNIEXPORT jlong JNICALL Java_javax_realtime_PhysicalMemoryManager_regionSize0(
        JNIEnv *env, jclass cls, jboolean io) {
    init();
    if (space == NULL) {
        return 0;
    }
    return io ? IO_SIZE : physSize;
}

/* The real VM maps the device's pages anew, at the requested address if free; the stand-in
 * gives the range's fixed address in its one mapping. */
JNIEXPORT jlong JNICALL Java_javax_realtime_PhysicalMemoryManager_map0(
        JNIEnv *env, jclass cls, jlong base, jlong address, jlong size) {
    init();
    return (jlong) (intptr_t) (space + (base - physBase));
}

/* The real VM unmaps the pages; the stand-in keeps them, since other mappings share them. */
JNIEXPORT void JNICALL Java_javax_realtime_PhysicalMemoryManager_unmap0(
        JNIEnv *env, jclass cls, jlong virtAddress, jlong size) {
}

/* The real VM looks the address up in its page tables; the stand-in subtracts its mapping's start. */
JNIEXPORT jlong JNICALL Java_javax_realtime_PhysicalMemoryManager_getPhysical0(
        JNIEnv *env, jclass cls, jlong virtAddress) {
    init();
    char *p = (char *) (intptr_t) virtAddress;
    if (space == NULL || p < space || p >= space + physSize + IO_SIZE) {
        return -1;
    }
    return physBase + (p - space);
}

/* One scalar's get and set natives; memcpy allows any alignment. */
#define SCALAR(Cls, Name, T) \
    JNIEXPORT T JNICALL Java_javax_realtime_##Cls##_get##Name##0( \
            JNIEnv *env, jobject self, jlong address) { \
        T value; \
        memcpy(&value, (const void *) (intptr_t) address, sizeof value); \
        return value; \
    } \
    JNIEXPORT void JNICALL Java_javax_realtime_##Cls##_set##Name##0( \
            JNIEnv *env, jobject self, jlong address, T value) { \
        memcpy((void *) (intptr_t) address, &value, sizeof value); \
    }

/* One scalar's array get and set natives, copying straight between the memory and the array. */
#define ARRAY(Cls, Name, T, A) \
    JNIEXPORT void JNICALL Java_javax_realtime_##Cls##_get##Name##s0( \
            JNIEnv *env, jobject self, jlong address, A array, jint index, jint number) { \
        (*env)->Set##Name##ArrayRegion(env, array, index, number, (const T *) (intptr_t) address); \
    } \
    JNIEXPORT void JNICALL Java_javax_realtime_##Cls##_set##Name##s0( \
            JNIEnv *env, jobject self, jlong address, A array, jint index, jint number) { \
        (*env)->Get##Name##ArrayRegion(env, array, index, number, (T *) (intptr_t) address); \
    }

/* The real VM accesses the device's mapped pages in program order; the stand-in accesses its simulated memory. */
SCALAR(RawMemoryAccess, Byte, jbyte)
SCALAR(RawMemoryAccess, Short, jshort)
SCALAR(RawMemoryAccess, Int, jint)
SCALAR(RawMemoryAccess, Long, jlong)
SCALAR(RawMemoryFloatAccess, Float, jfloat)
SCALAR(RawMemoryFloatAccess, Double, jdouble)
/* The real VM copies to and from the device's mapped pages; the stand-in copies its simulated memory. */
ARRAY(RawMemoryAccess, Byte, jbyte, jbyteArray)
ARRAY(RawMemoryAccess, Short, jshort, jshortArray)
ARRAY(RawMemoryAccess, Int, jint, jintArray)
ARRAY(RawMemoryAccess, Long, jlong, jlongArray)
ARRAY(RawMemoryFloatAccess, Float, jfloat, jfloatArray)
ARRAY(RawMemoryFloatAccess, Double, jdouble, jdoubleArray)

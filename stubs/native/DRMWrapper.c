/*
 * Stand-in for the maker's DRM library (libDRMWrapper.so), which can't be had: it decrypts and
 * encrypts nothing, leaves each file as it is and reports success (0).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_fennolor_drm_DrmNativeCalls_EncryptFile(JNIEnv *env, jobject self, jstring path, jstring key)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fennolor_drm_DrmNativeCalls_DecryptFile(JNIEnv *env, jobject self, jstring path, jstring key)
{
    return 0;
}

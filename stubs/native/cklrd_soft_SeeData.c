/*
 * Stand-in for the maker's data cipher (libcklrd_soft_SeeData.so), which can't be had: it
 * encrypts and decrypts nothing and hands back a copy of the bytes it is given.
 */
#include <jni.h>

static jbyteArray copy_bytes(JNIEnv *env, jbyteArray src)
{
    if (src == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, src);
    jbyteArray dest = (*env)->NewByteArray(env, length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, dest, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
    return dest;
}

JNIEXPORT jbyteArray JNICALL Java_com_fennolor_SeeData_SeeEncryptData(JNIEnv *env, jclass cls, jbyteArray data, jstring password, jint algorithm)
{
    return copy_bytes(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_fennolor_SeeData_SeeDecryptData(JNIEnv *env, jclass cls, jbyteArray data)
{
    return copy_bytes(env, data);
}

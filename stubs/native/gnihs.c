/*
 * STAND-IN for the native library gnihs, the maker's closed licence check and challenge answer.
 * The licence check always refuses, so no key passes; the headset's challenge is answered with the
 * challenge itself.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_gn_intelligentheadset_gninternal_impl_jni_NativeWrapper_a(JNIEnv *env, jclass cls, jint value)
{
    return value;
}

JNIEXPORT jboolean JNICALL
Java_com_gn_intelligentheadset_gninternal_impl_jni_NativeWrapper_b(JNIEnv *env, jclass cls, jbyteArray rawLicense,
                                                                    jstring clientHash)
{
    return JNI_FALSE;
}

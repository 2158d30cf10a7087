/*
 * Stand-in for the access terminal's native library (libposutil), which PosUtil loads. It holds
 * only the native method the app's paths reach: the door relay (setRelayPowerJNI), kept here as
 * the terminal keeps it. Each switch is shown on standard error and, when the system property
 * posutil.relay names a file, written there as the relay's line reads (1 on, 0 off).
 */
#include <jni.h>
#include <stdio.h>

static jint relay;

JNIEXPORT jint JNICALL Java_com_common_pos_api_util_PosUtil_setRelayPowerJNI(JNIEnv *env, jclass cls, jint power) {
    if (power != 0 && power != 1) {
        return -1;
    }
    relay = power;
    fprintf(stderr, "relay: %s\n", relay ? "on" : "off");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "posutil.relay"));
    if (name != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, name, NULL);
        FILE *f = fopen(path, "w");
        if (f != NULL) {
            fprintf(f, "%d\n", relay);
            fclose(f);
        }
        (*env)->ReleaseStringUTFChars(env, name, path);
    }
    return 0;
}

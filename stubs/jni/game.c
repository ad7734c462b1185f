/*
 * Stand-in for the game's native library, libgame (the C++ game and the Cocos2d-x engine are not in
 * this repository). It implements the native methods that the Java side calls, keeps what it is
 * told, and prints each call as "[JNI] name args" through Java's System.out.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static jboolean network_state = JNI_FALSE;
static jboolean notices_on = JNI_TRUE;
static char assets_version[64] = "";

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Prints a result that a plug-in hands to the game. */
static void say_result(JNIEnv *env, const char *name, jstring plugin, jint code, jstring msg)
{
    const char *p = (*env)->GetStringUTFChars(env, plugin, NULL);
    const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : "null";
    say(env, "[JNI] %s %s %d %s", name, p, code, m);
    (*env)->ReleaseStringUTFChars(env, plugin, p);
    if (msg) (*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT void JNICALL Java_com_galtavia_nvhanzi_utils_JNIUtil_setNetworkStateNative(JNIEnv *env, jclass cls, jboolean state)
{
    network_state = state;
    say(env, "[JNI] setNetworkStateNative %s", network_state ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_galtavia_nvhanzi_utils_JNIUtil_nativeInitPlugins(JNIEnv *env, jclass cls)
{
    say(env, "[JNI] nativeInitPlugins");
}

JNIEXPORT jboolean JNICALL Java_com_galtavia_nvhanzi_utils_JNIUtil_isOpenNoticeNative(JNIEnv *env, jclass cls)
{
    say(env, "[JNI] isOpenNoticeNative -> %s", notices_on ? "true" : "false");
    return notices_on;
}

JNIEXPORT void JNICALL Java_com_galtavia_nvhanzi_utils_JNIUtil_removeVideoMask(JNIEnv *env, jclass cls)
{
    say(env, "[JNI] removeVideoMask");
}

JNIEXPORT void JNICALL Java_com_galtavia_nvhanzi_utils_JNIUtil_removeFirstVideo(JNIEnv *env, jclass cls)
{
    say(env, "[JNI] removeFirstVideo");
}

JNIEXPORT void JNICALL Java_com_galtavia_nvhanzi_utils_JNIUtil_onVideoCompletionNative(JNIEnv *env, jclass cls)
{
    say(env, "[JNI] onVideoCompletionNative");
}

JNIEXPORT void JNICALL Java_com_galtavia_nvhanzi_utils_JNIUtil_resetVersionInCCUserDefaultNative(JNIEnv *env, jclass cls, jstring version)
{
    const char *v = (*env)->GetStringUTFChars(env, version, NULL);
    snprintf(assets_version, sizeof assets_version, "%s", v);
    (*env)->ReleaseStringUTFChars(env, version, v);
    say(env, "[JNI] resetVersionInCCUserDefaultNative %s", assets_version);
}

JNIEXPORT void JNICALL Java_com_elravik_framework_UserWrapper_nativeOnActionResult(JNIEnv *env, jclass cls, jstring plugin, jint code, jstring msg)
{
    say_result(env, "onActionResult", plugin, code, msg);
}

JNIEXPORT void JNICALL Java_com_elravik_framework_IAPWrapper_nativeOnPayResult(JNIEnv *env, jclass cls, jstring plugin, jint code, jstring msg)
{
    say_result(env, "onPayResult", plugin, code, msg);
}

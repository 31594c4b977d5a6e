/*
 * Stand-in for libgame.so, the native game (not rebuilt here). It holds GameActivity's three
 * native methods; each writes the values it got as one line through android.util.Log, tag "game".
 */
#include <jni.h>
#include <stdio.h>

static void log_line(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"),
                                (*env)->NewStringUTF(env, text));
}

static const char *chars(JNIEnv *env, jstring text) {
    return text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
}

static void release(JNIEnv *env, jstring text, const char *utf) {
    if (text) (*env)->ReleaseStringUTFChars(env, text, utf);
}

static void log_login(JNIEnv *env, const char *name, jboolean success, jstring id, jstring email) {
    const char *i = chars(env, id), *e = chars(env, email);
    char line[2048];
    snprintf(line, sizeof line, "%s success=%s id=%s email=%s", name, success ? "true" : "false", i, e);
    release(env, id, i);
    release(env, email, e);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_game_client_GameActivity_setDeviceConfiguration(
        JNIEnv *env, jclass cls, jstring os, jstring deviceName, jstring uuid,
        jint screenW, jint screenH, jfloat screenIncW, jfloat screenIncH, jstring ua, jlong ram) {
    const char *o = chars(env, os), *d = chars(env, deviceName), *u = chars(env, uuid), *a = chars(env, ua);
    char line[4096];
    snprintf(line, sizeof line,
             "setDeviceConfiguration os=%s device=%s uuid=%s pixels=%dx%d inches=%.2fx%.2f ua=%s ram=%lld",
             o, d, u, (int) screenW, (int) screenH, screenIncW, screenIncH, a, (long long) ram);
    release(env, os, o);
    release(env, deviceName, d);
    release(env, uuid, u);
    release(env, ua, a);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_game_client_GameActivity_onFacebookLogin(
        JNIEnv *env, jclass cls, jboolean success, jstring fbID, jstring fbEmail) {
    log_login(env, "onFacebookLogin", success, fbID, fbEmail);
}

JNIEXPORT void JNICALL Java_com_game_client_GameActivity_onGoogleLogin(
        JNIEnv *env, jclass cls, jboolean success, jstring googleID, jstring email) {
    log_login(env, "onGoogleLogin", success, googleID, email);
}

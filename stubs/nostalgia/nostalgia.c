/*
 * Stand-in for the game's native engine and renderer, libnostalgia, which is not rebuilt here.
 * Each native of VioletActivity and NostalgiaSurface does nothing but write one line through
 * android.util.Log under the tag "nostalgia": its name and its arguments, byte arrays as text.
 */
#include <jni.h>
#include <stdio.h>

static void log_line(JNIEnv *env, jstring text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "nostalgia"), text);
}

static void log_text(JNIEnv *env, const char *text)
{
    log_line(env, (*env)->NewStringUTF(env, text));
}

/* name, then each given string (null as "null") joined by spaces */
static void log_strings(JNIEnv *env, const char *name, int count, jstring *values)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring line = (*env)->NewStringUTF(env, name);
    for (int i = 0; i < count; i++) {
        jstring value = values[i] != NULL ? values[i] : (*env)->NewStringUTF(env, "null");
        line = (*env)->CallObjectMethod(env, line, concat, (*env)->NewStringUTF(env, " "));
        line = (*env)->CallObjectMethod(env, line, concat, value);
    }
    log_line(env, line);
}

static jstring bytes_as_text(JNIEnv *env, jbyteArray bytes)
{
    if (bytes == NULL)
        return NULL;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static void log_ints(JNIEnv *env, const char *name, int count, const int *values)
{
    char line[256];
    int n = snprintf(line, sizeof line, "%s", name);
    for (int i = 0; i < count; i++)
        n += snprintf(line + n, sizeof line - n, " %d", values[i]);
    log_text(env, line);
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_VioletActivity_nativeStart(JNIEnv *env, jobject self, jstring apk, jstring package)
{
    jstring values[] = { apk, package };
    log_strings(env, "nativeStart", 2, values);
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_VioletActivity_nativeResume(JNIEnv *env, jobject self)
{
    log_text(env, "nativeResume");
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeInit(JNIEnv *env, jobject self)
{
    log_text(env, "nativeInit");
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeDestroy(JNIEnv *env, jobject self)
{
    log_text(env, "nativeDestroy");
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeResize(JNIEnv *env, jobject self, jint width, jint height)
{
    int values[] = { width, height };
    log_ints(env, "nativeResize", 2, values);
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeRender(JNIEnv *env, jobject self, jfloat elapsed)
{
    char line[64];
    snprintf(line, sizeof line, "nativeRender %g", elapsed);
    log_text(env, line);
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeEvent1(JNIEnv *env, jobject self, jint type, jint x, jint y)
{
    int values[] = { type, x, y };
    log_ints(env, "nativeEvent1", 3, values);
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeEvent2(JNIEnv *env, jobject self, jint type, jint x1, jint y1, jint x2, jint y2)
{
    int values[] = { type, x1, y1, x2, y2 };
    log_ints(env, "nativeEvent2", 5, values);
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativePause(JNIEnv *env, jobject self)
{
    log_text(env, "nativePause");
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeResume(JNIEnv *env, jobject self)
{
    log_text(env, "nativeResume");
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeUserEvent(JNIEnv *env, jobject self, jint type, jint param1, jint param2)
{
    int values[] = { type, param1, param2 };
    log_ints(env, "nativeUserEvent", 3, values);
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeIMEText(JNIEnv *env, jobject self, jbyteArray str)
{
    jstring values[] = { bytes_as_text(env, str) };
    log_strings(env, "nativeIMEText", 1, values);
}

JNIEXPORT void JNICALL Java_com_dalvoza_violet_sk_NostalgiaSurface_nativeNetRecv(JNIEnv *env, jobject self, jbyteArray buf, jint idx)
{
    char index[16];
    snprintf(index, sizeof index, "%d", idx);
    jstring values[] = { bytes_as_text(env, buf), (*env)->NewStringUTF(env, index) };
    log_strings(env, "nativeNetRecv", 2, values);
}

/*
 * Stand-in for libVideoSDK, the vendor's native library behind cn.garrevio.VideoSDK, which cannot
 * be had. It keeps the same JNI surface and does the work from the caller's input: playback moves a
 * position through the clip's seconds and reports it, a download writes one line per second of the
 * range into the file, and a capture writes a small BMP. Codes follow cn.garrevio.Code.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define SUCCESS 0
#define ERROR (-1)
#define ERROR_PARAM (-3)
#define REPLAY_PAUSE 0
#define REPLAY_NORMAL 1
#define REPLAY_PROGRESS 2
#define MSG_REPLAY_PROGRESS 4
#define MSG_REAL_CAPTURE 5
#define MSG_COMMON_STATUS 15
#define MSG_COMMON_PROGRESS 16
#define STATUS_STOP 3
#define PLAY_STEP_MS 1000     /* playback: one clip second per real second */
#define DOWNLOAD_STEP_MS 100  /* download: one second of the range every 100 ms */
#define MAX_SESSIONS 64
#define VERSION "VideoSDK stand-in 1.0"

typedef struct {
    long handle;              /* 0: free slot */
    int download;
    int stopped, paused, sound;
    time_t start;
    long length, pos;
    char table[128];
    FILE *file;
    jobject callback, surface;
    pthread_t thread;
} Session;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static Session sessions[MAX_SESSIONS];
static long nextHandle = 1;
static char server[256];
static jobject messageCallBack;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static Session *find(long handle) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (handle > 0 && sessions[i].handle == handle) return &sessions[i];
    }
    return NULL;
}

static void copyString(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* "yyyy-MM-dd HH:mm:ss" to seconds; -1 when missing or not in that form. */
static time_t parseTime(JNIEnv *env, jstring s) {
    char text[64];
    struct tm tm = {0};
    if (s == NULL) return -1;
    copyString(env, s, text, sizeof text);
    char *end = strptime(text, "%Y-%m-%d %H:%M:%S", &tm);
    return end != NULL && *end == 0 ? timegm(&tm) : -1;
}

static void formatTime(time_t t, char *out, size_t size) {
    struct tm tm;
    gmtime_r(&t, &tm);
    strftime(out, size, "%Y-%m-%d %H:%M:%S", &tm);
}

static void sendMessage(JNIEnv *env, jobject callback, int type, const char *json) {
    if (callback == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID onMessage = (*env)->GetMethodID(env, cls, "onMessage", "(ILjava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, json);
    (*env)->CallVoidMethod(env, callback, onMessage, type, text);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, cls);
}

static void sendProgress(JNIEnv *env, Session *s, int type, long pos) {
    char json[128], now[32];
    formatTime(s->start + pos, now, sizeof now);
    snprintf(json, sizeof json, "{\"progress\":%ld,\"currentTime\":\"%s\"}", pos * 100 / s->length, now);
    sendMessage(env, s->callback, type, json);
}

/* Waits one step, or less when the session is stopped; called with the lock held. */
static void waitStep(Session *s, int ms) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += ms / 1000;
    until.tv_nsec += (ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    while (!s->stopped && pthread_cond_timedwait(&wake, &lock, &until) != ETIMEDOUT) {
    }
}

static void *playThread(void *arg) {
    Session *s = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    pthread_mutex_lock(&lock);
    while (!s->stopped) {
        waitStep(s, PLAY_STEP_MS);
        if (s->stopped || s->paused || s->pos >= s->length) continue;
        long pos = ++s->pos;
        pthread_mutex_unlock(&lock);
        sendProgress(env, s, MSG_REPLAY_PROGRESS, pos);
        if (pos == s->length) {
            char json[32];
            snprintf(json, sizeof json, "{\"status\":%d}", STATUS_STOP);
            sendMessage(env, s->callback, MSG_COMMON_STATUS, json);
        }
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void *downloadThread(void *arg) {
    Session *s = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    pthread_mutex_lock(&lock);
    while (!s->stopped && s->pos < s->length) {
        waitStep(s, DOWNLOAD_STEP_MS);
        if (s->stopped) break;
        char now[32];
        formatTime(s->start + s->pos, now, sizeof now);
        fprintf(s->file, "%s %s\n", s->table, now);
        long pos = ++s->pos;
        if (pos == s->length) {
            fclose(s->file);
            s->file = NULL;
        }
        pthread_mutex_unlock(&lock);
        sendProgress(env, s, MSG_COMMON_PROGRESS, pos);
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Checks the table and range, then starts a playback, or a download into path when it is given;
 * answers the session's handle. */
static long startSession(JNIEnv *env, jstring table, jstring from, jstring to, jobject callback,
                         jobject surface, jstring path) {
    char file_name[4096];
    time_t start = parseTime(env, from), end = parseTime(env, to);
    copyString(env, path, file_name, sizeof file_name);
    if (table == NULL || start < 0 || end <= start || (path != NULL && file_name[0] == 0)) return ERROR_PARAM;
    FILE *file = path != NULL ? fopen(file_name, "w") : NULL;
    if (path != NULL && file == NULL) return ERROR;
    pthread_mutex_lock(&lock);
    Session *s = NULL;
    for (int i = 0; i < MAX_SESSIONS && s == NULL; i++) {
        if (sessions[i].handle == 0) s = &sessions[i];
    }
    if (s == NULL) {
        pthread_mutex_unlock(&lock);
        if (file != NULL) fclose(file);
        return ERROR;
    }
    memset(s, 0, sizeof *s);
    s->handle = nextHandle++;
    s->download = file != NULL;
    s->start = start;
    s->length = end - start;
    s->file = file;
    copyString(env, table, s->table, sizeof s->table);
    s->callback = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
    s->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    pthread_create(&s->thread, NULL, file != NULL ? downloadThread : playThread, s);
    long handle = s->handle;
    pthread_mutex_unlock(&lock);
    return handle;
}

/* Ends a session of the given kind and its thread; ERROR_PARAM when there is none. */
static long stopSession(JNIEnv *env, long handle, int download) {
    pthread_mutex_lock(&lock);
    Session *s = find(handle);
    if (s == NULL || s->download != download) {
        pthread_mutex_unlock(&lock);
        return ERROR_PARAM;
    }
    s->stopped = 1;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
    pthread_join(s->thread, NULL);
    pthread_mutex_lock(&lock);
    if (s->file != NULL) fclose(s->file);
    if (s->callback != NULL) (*env)->DeleteGlobalRef(env, s->callback);
    if (s->surface != NULL) (*env)->DeleteGlobalRef(env, s->surface);
    s->handle = 0;
    pthread_mutex_unlock(&lock);
    return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_Init(JNIEnv *env, jobject self, jstring serverAddress) {
    char text[256];
    copyString(env, serverAddress, text, sizeof text);
    char *colon = strrchr(text, ':');
    if (colon == NULL || colon == text || colon[1] == 0) return ERROR_PARAM;
    strcpy(server, text);
    return SUCCESS;
}

JNIEXPORT void JNICALL Java_cn_garrevio_VideoSDK_Cleanup(JNIEnv *env, jobject self) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i].handle != 0) stopSession(env, sessions[i].handle, sessions[i].download);
    }
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_GetVersion(JNIEnv *env, jobject self, jcharArray version,
                                                             jlong arrsize) {
    jsize length = (jsize) strlen(VERSION);
    if (version == NULL || arrsize < length || (*env)->GetArrayLength(env, version) < length) return length;
    for (jsize i = 0; i < length; i++) {
        jchar c = (jchar) VERSION[i];
        (*env)->SetCharArrayRegion(env, version, i, 1, &c);
    }
    return length;
}

/* Writes a 4x4 24-bit BMP; 0 on success. */
static int writeBmp(const char *path) {
    char dir[4096];
    snprintf(dir, sizeof dir, "%s", path);
    for (char *p = strchr(dir + 1, '/'); p != NULL; p = strchr(p + 1, '/')) {
        *p = 0;
        mkdir(dir, 0755);
        *p = '/';
    }
    FILE *f = fopen(path, "wb");
    if (f == NULL) return -1;
    uint8_t h[54] = {'B', 'M'};
    uint32_t fields[][2] = {{2, 54 + 48}, {10, 54}, {14, 40}, {18, 4}, {22, 4}, {34, 48}};
    for (size_t i = 0; i < sizeof fields / sizeof fields[0]; i++) {
        for (int b = 0; b < 4; b++) h[fields[i][0] + b] = (uint8_t) (fields[i][1] >> (8 * b));
    }
    h[26] = 1;
    h[28] = 24;
    fwrite(h, 1, sizeof h, f);
    for (int i = 0; i < 16; i++) fwrite("\x40\x80\x20", 1, 3, f);
    return fclose(f);
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_Capture(JNIEnv *env, jobject self, jlong handle,
                                                          jstring szFileName) {
    char path[4096], json[4200];
    pthread_mutex_lock(&lock);
    Session *s = find(handle);
    int playing = s != NULL && !s->download;
    pthread_mutex_unlock(&lock);
    copyString(env, szFileName, path, sizeof path);
    if (!playing || path[0] == 0) return ERROR_PARAM;
    if (writeBmp(path) != 0) return ERROR;
    int n = snprintf(json, sizeof json, "{\"fileName\":\"");
    for (char *p = path; *p && n < (int) sizeof json - 4; p++) {
        if (*p == '"' || *p == '\\') json[n++] = '\\';
        json[n++] = *p;
    }
    snprintf(json + n, sizeof json - n, "\"}");
    sendMessage(env, messageCallBack, MSG_REAL_CAPTURE, json);
    return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_SetMessageCallBack(JNIEnv *env, jobject self,
                                                                     jobject msgCallBack) {
    if (messageCallBack != NULL) (*env)->DeleteGlobalRef(env, messageCallBack);
    messageCallBack = msgCallBack ? (*env)->NewGlobalRef(env, msgCallBack) : NULL;
    return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_GetFileByName(JNIEnv *env, jobject self, jstring tableId,
                                                                jstring startTime, jstring endTime,
                                                                jstring savePath, jobject msgCallBack) {
    if (savePath == NULL) return ERROR_PARAM;
    return startSession(env, tableId, startTime, endTime, msgCallBack, NULL, savePath);
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_StopGetFile(JNIEnv *env, jobject self, jlong playerId) {
    return stopSession(env, playerId, 1);
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_PlayBack(JNIEnv *env, jobject self, jstring tableId,
                                                           jstring startTime, jstring endTime, jobject surface,
                                                           jobject msgCallBack) {
    return startSession(env, tableId, startTime, endTime, msgCallBack, surface, NULL);
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_StopPlayBack(JNIEnv *env, jobject self, jlong pHandle) {
    return stopSession(env, pHandle, 0);
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_PlayBackControl(JNIEnv *env, jobject self, jlong pHandle,
                                                                  jint replayCode, jint recvProgress) {
    long result = SUCCESS;
    pthread_mutex_lock(&lock);
    Session *s = find(pHandle);
    if (s == NULL || s->download) {
        result = ERROR_PARAM;
    } else if (replayCode == REPLAY_PAUSE || replayCode == REPLAY_NORMAL) {
        s->paused = replayCode == REPLAY_PAUSE;
    } else if (replayCode == REPLAY_PROGRESS && recvProgress >= 0 && recvProgress <= 100) {
        s->pos = s->length * recvProgress / 100;
    } else {
        result = ERROR_PARAM;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Sets the sound flag, or the surface when setSurface is given; ERROR_PARAM for an unknown player. */
static long setPlayer(JNIEnv *env, long id, int sound, int setSurface, jobject surface) {
    long result = SUCCESS;
    pthread_mutex_lock(&lock);
    Session *s = find(id);
    if (s == NULL || s->download) {
        result = ERROR_PARAM;
    } else if (setSurface) {
        if (s->surface != NULL) (*env)->DeleteGlobalRef(env, s->surface);
        s->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    } else {
        s->sound = sound;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_OpenSound(JNIEnv *env, jobject self, jlong pHandle) {
    return setPlayer(env, pHandle, 1, 0, NULL);
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_CloseSound(JNIEnv *env, jobject self, jlong pHandle) {
    return setPlayer(env, pHandle, 0, 0, NULL);
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_surfaceDestroyed(JNIEnv *env, jobject self, jlong playerId,
                                                                   jobject surface) {
    return setPlayer(env, playerId, 0, 1, NULL);
}

JNIEXPORT jlong JNICALL Java_cn_garrevio_VideoSDK_surfaceChanged(JNIEnv *env, jobject self, jlong playerId,
                                                                 jobject surface, jint format, jint width,
                                                                 jint height) {
    return setPlayer(env, playerId, 0, 1, surface);
}

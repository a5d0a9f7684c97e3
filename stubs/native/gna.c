/*
 * STAND-IN for the native library gna, the 3D audio renderer. It renders nothing: it keeps the
 * state that the Java side sets and reads, takes each WAV asset's duration from its header (read
 * through the AssetManager it is given), and reports the player's start, pause and stop back to
 * NativeAudio3DPlayer.audioStateChanged.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define PLAYER(name) Java_com_gn_intelligentheadset_gninternal_impl_jni_IHSAudio3DPlayerNative_##name
#define SOUND(name) Java_com_gn_intelligentheadset_gninternal_impl_jni_IHSAudio3DSoundNative_##name
#define PROVIDER(name) Java_com_gn_intelligentheadset_gninternal_impl_jni_IHSAudioDataProviderWavAssetNative_##name

enum { STATE_STARTED = 3, STATE_STOPPED = 5 };

typedef struct { double duration; } provider_t;

typedef struct {
    double duration, offset, current_time;
    float volume, heading;
    jlong distance, altitude;
    int model, min_distance, max_distance, roll_off;
    jboolean mute_at_max, paused, offset_changed, repeats, valid;
} sound_t;

typedef struct {
    sound_t **renderers;
    int count;
    float heading;
    int altitude, reverb;
    double current_time;
    jboolean playing;
} player_t;

/* ---- data provider ---- */

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

/* Duration in seconds of a RIFF/WAVE image: the data chunk's size over the fmt chunk's byte rate. */
static double wav_duration(const unsigned char *b, size_t n)
{
    uint32_t byte_rate = 0, data_size = 0;
    size_t i = 12;
    if (n < 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) return 0;
    while (i + 8 <= n) {
        uint32_t size = le32(b + i + 4);
        if (!memcmp(b + i, "fmt ", 4) && i + 16 <= n) byte_rate = le32(b + i + 16);
        if (!memcmp(b + i, "data", 4)) { data_size = size; break; }
        i += 8 + size + (size & 1);
    }
    return byte_rate ? (double) data_size / byte_rate : 0;
}

JNIEXPORT jlong JNICALL PROVIDER(Create)(JNIEnv *env, jclass cls, jobject assets, jstring name)
{
    jclass am = (*env)->GetObjectClass(env, assets);
    jobject in = (*env)->CallObjectMethod(env, assets,
            (*env)->GetMethodID(env, am, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), name);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 4096);
    unsigned char *data = NULL;
    size_t size = 0;
    jint got;
    while ((got = (*env)->CallIntMethod(env, in, read, chunk)) > 0) {
        data = realloc(data, size + got);
        (*env)->GetByteArrayRegion(env, chunk, 0, got, (jbyte *) data + size);
        size += got;
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    provider_t *p = calloc(1, sizeof *p);
    p->duration = wav_duration(data, size);
    free(data);
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL PROVIDER(Destroy)(JNIEnv *env, jclass cls, jlong h) { free((void *) (intptr_t) h); }

/* ---- sound ---- */

#define S ((sound_t *) (intptr_t) h)

JNIEXPORT jlong JNICALL SOUND(Create)(JNIEnv *env, jclass cls, jlong provider)
{
    sound_t *s = calloc(1, sizeof *s);
    s->volume = 1;
    s->valid = provider != 0;
    if (provider) s->duration = ((provider_t *) (intptr_t) provider)->duration;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL SOUND(Destroy)(JNIEnv *env, jclass cls, jlong h) { free(S); }
JNIEXPORT jboolean JNICALL SOUND(IsValid)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->valid; }
JNIEXPORT jboolean JNICALL SOUND(IsEof)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->current_time >= S->duration; }
JNIEXPORT jfloat JNICALL SOUND(GetVolume)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->volume; }
JNIEXPORT void JNICALL SOUND(SetVolume)(JNIEnv *env, jclass cls, jlong h, jobject o, jfloat v) { S->volume = v; }
JNIEXPORT jint JNICALL SOUND(GetDistanceAttenuationModel)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->model; }
JNIEXPORT jint JNICALL SOUND(GetMinimumDistance)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->min_distance; }
JNIEXPORT jint JNICALL SOUND(GetMaximumDistance)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->max_distance; }
JNIEXPORT jint JNICALL SOUND(GetRollOffFactor)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->roll_off; }
JNIEXPORT jboolean JNICALL SOUND(GetMuteAtMaximum)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->mute_at_max; }

JNIEXPORT void JNICALL SOUND(SetDistanceParameters)(JNIEnv *env, jclass cls, jlong h, jobject o, jint model,
                                                    jint min, jint max, jint roll_off, jboolean mute)
{
    S->model = model; S->min_distance = min; S->max_distance = max; S->roll_off = roll_off; S->mute_at_max = mute;
}

JNIEXPORT jboolean JNICALL SOUND(GetPause)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->paused; }
JNIEXPORT void JNICALL SOUND(SetPause)(JNIEnv *env, jclass cls, jlong h, jobject o, jboolean v) { S->paused = v; }
JNIEXPORT jdouble JNICALL SOUND(GetOffset)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->offset; }
JNIEXPORT void JNICALL SOUND(SetOffset)(JNIEnv *env, jclass cls, jlong h, jobject o, jdouble v) { S->offset = v; S->offset_changed = JNI_TRUE; }
JNIEXPORT jboolean JNICALL SOUND(GetOffsetChanged)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->offset_changed; }
JNIEXPORT void JNICALL SOUND(ClearOffsetChanged)(JNIEnv *env, jclass cls, jlong h, jobject o) { S->offset_changed = JNI_FALSE; }
JNIEXPORT jdouble JNICALL SOUND(GetDuration)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->duration; }
JNIEXPORT jdouble JNICALL SOUND(GetCurrentTime)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->current_time; }
JNIEXPORT void JNICALL SOUND(SetCurrentTime)(JNIEnv *env, jclass cls, jlong h, jobject o, jdouble v) { S->current_time = v; }
JNIEXPORT jboolean JNICALL SOUND(GetRepeats)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->repeats; }
JNIEXPORT void JNICALL SOUND(SetRepeats)(JNIEnv *env, jclass cls, jlong h, jobject o, jboolean v) { S->repeats = v; }
JNIEXPORT jfloat JNICALL SOUND(GetHeading)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->heading; }
JNIEXPORT void JNICALL SOUND(SetHeading)(JNIEnv *env, jclass cls, jlong h, jobject o, jfloat v) { S->heading = v; }
JNIEXPORT jlong JNICALL SOUND(GetDistance)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->distance; }
JNIEXPORT void JNICALL SOUND(SetDistance)(JNIEnv *env, jclass cls, jlong h, jobject o, jlong v) { S->distance = v; }
JNIEXPORT jlong JNICALL SOUND(GetAltitude)(JNIEnv *env, jclass cls, jlong h, jobject o) { return S->altitude; }
JNIEXPORT void JNICALL SOUND(SetAltitude)(JNIEnv *env, jclass cls, jlong h, jobject o, jlong v) { S->altitude = v; }

/* ---- player ---- */

#define P ((player_t *) (intptr_t) h)

static void state_changed(JNIEnv *env, jobject player, jint state)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, player), "audioStateChanged", "(II)V");
    (*env)->CallVoidMethod(env, player, m, state, 0);
}

JNIEXPORT jlong JNICALL PLAYER(new_1native)(JNIEnv *env, jclass cls, jbyteArray iv, jobject context)
{
    return (jlong) (intptr_t) calloc(1, sizeof(player_t));
}

JNIEXPORT void JNICALL PLAYER(delete_1native)(JNIEnv *env, jclass cls, jlong h)
{
    free(P->renderers);
    free(P);
}

JNIEXPORT jboolean JNICALL PLAYER(Init)(JNIEnv *env, jclass cls, jlong h, jobject player) { return JNI_TRUE; }
JNIEXPORT void JNICALL PLAYER(DeInit)(JNIEnv *env, jclass cls, jlong h, jobject player) { P->playing = JNI_FALSE; }

JNIEXPORT jboolean JNICALL PLAYER(Start)(JNIEnv *env, jclass cls, jlong h, jobject player)
{
    P->playing = JNI_TRUE;
    state_changed(env, player, STATE_STARTED);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PLAYER(Pause)(JNIEnv *env, jclass cls, jlong h, jobject player)
{
    P->playing = JNI_FALSE;
    state_changed(env, player, STATE_STOPPED);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PLAYER(Stop)(JNIEnv *env, jclass cls, jlong h, jobject player)
{
    if (!P->playing) return JNI_FALSE;
    P->playing = JNI_FALSE;
    P->current_time = 0;
    state_changed(env, player, STATE_STOPPED);
    return JNI_TRUE;
}

JNIEXPORT jdouble JNICALL PLAYER(GetDuration)(JNIEnv *env, jclass cls, jlong h, jobject player)
{
    double end = 0;
    for (int i = 0; i < P->count; i++) {
        double e = P->renderers[i]->offset + P->renderers[i]->duration;
        if (e > end) end = e;
    }
    return end;
}

JNIEXPORT jdouble JNICALL PLAYER(GetCurrentTime)(JNIEnv *env, jclass cls, jlong h, jobject player) { return P->current_time; }
JNIEXPORT void JNICALL PLAYER(SetCurrentTime)(JNIEnv *env, jclass cls, jlong h, jobject player, jdouble t) { P->current_time = t; }
JNIEXPORT jboolean JNICALL PLAYER(IsPlaying)(JNIEnv *env, jclass cls, jlong h, jobject player) { return P->playing; }

JNIEXPORT jboolean JNICALL PLAYER(AddRenderer)(JNIEnv *env, jclass cls, jlong h, jobject player, jlong renderer)
{
    P->renderers = realloc(P->renderers, (P->count + 1) * sizeof *P->renderers);
    P->renderers[P->count++] = (sound_t *) (intptr_t) renderer;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PLAYER(RemoveRenderer)(JNIEnv *env, jclass cls, jlong h, jobject player, jlong renderer)
{
    for (int i = 0; i < P->count; i++) {
        if (P->renderers[i] == (sound_t *) (intptr_t) renderer) {
            memmove(P->renderers + i, P->renderers + i + 1, (P->count - i - 1) * sizeof *P->renderers);
            P->count--;
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

JNIEXPORT void JNICALL PLAYER(SetHeading)(JNIEnv *env, jclass cls, jlong h, jobject player, jfloat v) { P->heading = v; }
JNIEXPORT jfloat JNICALL PLAYER(GetHeading)(JNIEnv *env, jclass cls, jlong h, jobject player) { return P->heading; }
JNIEXPORT void JNICALL PLAYER(SetAltitude)(JNIEnv *env, jclass cls, jlong h, jobject player, jint v) { P->altitude = v; }
JNIEXPORT jint JNICALL PLAYER(GetAltitude)(JNIEnv *env, jclass cls, jlong h, jobject player) { return P->altitude; }
JNIEXPORT void JNICALL PLAYER(SetReverbLevel)(JNIEnv *env, jclass cls, jlong h, jobject player, jint v) { P->reverb = v; }
JNIEXPORT jint JNICALL PLAYER(GetReverbLevel)(JNIEnv *env, jclass cls, jlong h, jobject player) { return P->reverb; }

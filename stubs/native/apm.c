/*
 * Stand-in for the com.cloud.audio.Apm natives of the product's native library "quadatra", which
 * can't be had. Only the natives that the SDK reaches through CloudCodecJni and AudioCodecImpl are
 * here; they hand on to Debian's libraries:
 *   - capture processing (ProcessData / ProcessReverseData): libspeexdsp echo canceller followed by
 *     the speexdsp preprocessor (noise suppression, AGC, residual echo suppression);
 *   - Opus: libopus. A frame is one length byte that counts itself, then the Opus packet; the
 *     decoder takes the whole frame (AudioEngine.narrowBandTransform);
 *   - AMR-NB: libopencore-amrnb; AMR-WB: libvo-amrwbenc (encode) + libopencore-amrwb (decode).
 *     Frames are a ToC byte + payload (Pcm2AmrRateLevel's sizes); decoders report bytes used in
 *     params[0] and samples in params[1].
 * speexdsp's preprocessor VAD is a placeholder that reports voice for any input, so voice activity
 * is decided here from the frame's level.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <opus/opus.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>
#include <opencore-amrwb/dec_if.h>
#include <vo-amrwbenc/enc_if.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

/* AudioCodecImpl hands capture and render data in blocks of 160 samples at any rate. */
#define BLOCK 160
/* Far-end blocks kept for the echo canceller until the matching capture block comes. */
#define FAR_BLOCKS 16
/* A frame whose RMS level is below this (dBFS) counts as no voice. */
#define VAD_THRESHOLD_DB (-50.0)

typedef struct {
    int rate;
    SpeexEchoState *echo;          /* NULL when echo cancellation is off */
    SpeexPreprocessState *pre;
    int vad_enable;
    int analog_level;
    int last_vad;
    short far[FAR_BLOCKS * BLOCK];
    int far_len;
} ApmState;

static jfieldID apm_field(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetFieldID(env, cls, "objData", "J");
}

static ApmState *apm_get(JNIEnv *env, jobject obj) {
    return (ApmState *) (intptr_t) (*env)->GetLongField(env, obj, apm_field(env, obj));
}

/* 1 when the RMS level of the samples reaches VAD_THRESHOLD_DB. */
static int level_vad(const short *pcm, int n) {
    double sum = 0;
    int i;
    if (n <= 0) {
        return 0;
    }
    for (i = 0; i < n; i++) {
        sum += (double) pcm[i] * pcm[i];
    }
    return 20.0 * log10(sqrt(sum / n) / 32768.0 + 1e-12) >= VAD_THRESHOLD_DB ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_CreateApmInstance(JNIEnv *env, jobject obj, jint rate) {
    ApmState *st;
    if (rate <= 0 || apm_get(env, obj) != NULL) {
        return 0;
    }
    st = calloc(1, sizeof(ApmState));
    if (st == NULL) {
        return 0;
    }
    st->rate = rate;
    st->pre = speex_preprocess_state_init(BLOCK, rate);
    (*env)->SetLongField(env, obj, apm_field(env, obj), (jlong) (intptr_t) st);
    return 1;
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_FreeApmInstance(JNIEnv *env, jobject obj) {
    ApmState *st = apm_get(env, obj);
    if (st == NULL) {
        return;
    }
    if (st->echo != NULL) {
        speex_echo_state_destroy(st->echo);
    }
    speex_preprocess_state_destroy(st->pre);
    free(st);
    (*env)->SetLongField(env, obj, apm_field(env, obj), 0);
}

/*
 * aec/aecm: echo canceller on, with a tail of delay ms; vad: level VAD for vad_active_voice;
 * agc: speexdsp AGC with at most gain dB of gain; level: noise suppression by 10 * level dB.
 */
JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_InitApmInstance(JNIEnv *env, jobject obj, jint aec,
        jint aecm, jint vad, jint agc, jint level, jint gain, jint delay) {
    ApmState *st = apm_get(env, obj);
    int denoise = level > 0, suppress = -10 * level, max_gain = gain;
    if (st == NULL) {
        return;
    }
    if ((aec || aecm) && st->echo == NULL) {
        int tail = (delay > 0 ? delay : 100) * st->rate / 1000;
        st->echo = speex_echo_state_init(BLOCK, tail);
        speex_echo_ctl(st->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &st->rate);
        speex_preprocess_ctl(st->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, st->echo);
    }
    st->vad_enable = vad;
    speex_preprocess_ctl(st->pre, SPEEX_PREPROCESS_SET_DENOISE, &denoise);
    if (denoise) {
        speex_preprocess_ctl(st->pre, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &suppress);
    }
    speex_preprocess_ctl(st->pre, SPEEX_PREPROCESS_SET_AGC, &agc);
    if (agc && max_gain > 0) {
        speex_preprocess_ctl(st->pre, SPEEX_PREPROCESS_SET_AGC_MAX_GAIN, &max_gain);
    }
}

/*
 * Cancels echo in every whole 160-sample block of nearEnd, in place. AudioCodecImpl passes the
 * block's offset in its own buffer as offset (a timestamp here), so the whole array is processed.
 */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_ProcessData(JNIEnv *env, jobject obj, jshortArray near,
        jint offset, jint enable, jint voice) {
    ApmState *st = apm_get(env, obj);
    jsize n, b;
    jshort *pcm;
    short far[BLOCK], out[BLOCK];
    if (st == NULL || near == NULL) {
        return -1;
    }
    n = (*env)->GetArrayLength(env, near);
    if (n < BLOCK) {
        return -1;
    }
    pcm = (*env)->GetShortArrayElements(env, near, NULL);
    for (b = 0; b + BLOCK <= n; b += BLOCK) {
        if (st->echo != NULL) {
            if (st->far_len >= BLOCK) {
                memcpy(far, st->far, sizeof(far));
                st->far_len -= BLOCK;
                memmove(st->far, st->far + BLOCK, st->far_len * sizeof(short));
            } else {
                memset(far, 0, sizeof(far));
            }
            speex_echo_cancellation(st->echo, pcm + b, far, out);
            memcpy(pcm + b, out, sizeof(out));
        }
        speex_preprocess_run(st->pre, pcm + b);
        st->last_vad = level_vad(pcm + b, BLOCK);
    }
    (*env)->ReleaseShortArrayElements(env, near, pcm, 0);
    return 0;
}

/* Queues the far-end (played) samples for the next capture blocks; offset is a timestamp. */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_ProcessReverseData___3SI(JNIEnv *env, jobject obj,
        jshortArray farEnd, jint offset) {
    ApmState *st = apm_get(env, obj);
    jsize n;
    if (st == NULL || farEnd == NULL) {
        return -1;
    }
    if (st->echo == NULL) {
        return 0;
    }
    n = (*env)->GetArrayLength(env, farEnd);
    if (n > FAR_BLOCKS * BLOCK) {
        n = FAR_BLOCKS * BLOCK;
    }
    if (st->far_len + n > FAR_BLOCKS * BLOCK) {
        /* The oldest samples give way. */
        int drop = st->far_len + n - FAR_BLOCKS * BLOCK;
        st->far_len -= drop;
        memmove(st->far, st->far + drop, st->far_len * sizeof(short));
    }
    (*env)->GetShortArrayRegion(env, farEnd, 0, n, st->far + st->far_len);
    st->far_len += n;
    return 0;
}

/* speexdsp's AGC is digital: the analog (microphone) level is kept as set. */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_agc_1set_1analog_1level(JNIEnv *env, jobject obj, jint level) {
    ApmState *st = apm_get(env, obj);
    if (st == NULL) {
        return -1;
    }
    st->analog_level = level;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_agc_1analog_1level(JNIEnv *env, jobject obj) {
    ApmState *st = apm_get(env, obj);
    return st == NULL ? -1 : st->analog_level;
}

/* Voice activity of the last processed capture block; 1 when the VAD is off. */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_vad_1active_1voice(JNIEnv *env, jobject obj) {
    ApmState *st = apm_get(env, obj);
    if (st == NULL) {
        return -1;
    }
    return st->vad_enable ? st->last_vad : 1;
}

JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_vad_1active_1voice_1run(JNIEnv *env, jobject obj,
        jshortArray pcm, jint sampleHz) {
    jsize n;
    jshort *s;
    int vad;
    if (pcm == NULL) {
        return -1;
    }
    n = (*env)->GetArrayLength(env, pcm);
    s = (*env)->GetShortArrayElements(env, pcm, NULL);
    vad = level_vad(s, n);
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    return vad;
}

/* ---- Opus ---- */

JNIEXPORT jlong JNICALL Java_com_cloud_audio_Apm_opus_1encode_1create(JNIEnv *env, jobject obj,
        jint rate, jint channels) {
    int err;
    OpusEncoder *enc = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) enc : 0;
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_opus_1encode_1init(JNIEnv *env, jobject obj, jlong enc,
        jint bitRate) {
    if (enc != 0) {
        opus_encoder_ctl((OpusEncoder *) (intptr_t) enc, OPUS_SET_BITRATE(bitRate));
    }
}

/* Encodes all of inBuf as one frame: out[0] = frame length including itself, then the packet. */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_opus_1encode_1run(JNIEnv *env, jobject obj, jlong enc,
        jshortArray in, jbyteArray out) {
    jsize n, cap;
    jshort *pcm;
    unsigned char packet[127];
    int len;
    if (enc == 0 || in == NULL || out == NULL) {
        return -1;
    }
    n = (*env)->GetArrayLength(env, in);
    cap = (*env)->GetArrayLength(env, out);
    /* The length byte is read as a signed Java byte, so a frame is at most 127 bytes. */
    if (cap > 127) {
        cap = 127;
    }
    if (cap < 2) {
        return -1;
    }
    pcm = (*env)->GetShortArrayElements(env, in, NULL);
    len = opus_encode((OpusEncoder *) (intptr_t) enc, pcm, n, packet + 1, cap - 1);
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    if (len < 0) {
        return -1;
    }
    packet[0] = (unsigned char) (len + 1);
    (*env)->SetByteArrayRegion(env, out, 0, len + 1, (jbyte *) packet);
    return len + 1;
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_opus_1encode_1close(JNIEnv *env, jobject obj, jlong enc) {
    if (enc != 0) {
        opus_encoder_destroy((OpusEncoder *) (intptr_t) enc);
    }
}

JNIEXPORT jlong JNICALL Java_com_cloud_audio_Apm_opus_1decode_1create(JNIEnv *env, jobject obj, jint rate) {
    int err;
    OpusDecoder *dec = opus_decoder_create(rate, 1, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

/* Takes a whole frame (length byte first) and returns the samples decoded into outBuf. */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_opus_1decode_1run(JNIEnv *env, jobject obj, jlong dec,
        jbyteArray in, jshortArray out) {
    jsize n, cap;
    jbyte *frame;
    jshort *pcm;
    int len, samples;
    if (dec == 0 || in == NULL || out == NULL) {
        return -1;
    }
    n = (*env)->GetArrayLength(env, in);
    cap = (*env)->GetArrayLength(env, out);
    if (n < 1) {
        return -1;
    }
    frame = (*env)->GetByteArrayElements(env, in, NULL);
    len = (unsigned char) frame[0];
    if (len > n) {
        len = n;
    }
    pcm = (*env)->GetShortArrayElements(env, out, NULL);
    /* A frame of the length byte alone is a lost packet: the decoder conceals it. */
    samples = opus_decode((OpusDecoder *) (intptr_t) dec, len > 1 ? (unsigned char *) frame + 1 : NULL,
            len - 1, pcm, cap, 0);
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    (*env)->ReleaseByteArrayElements(env, in, frame, JNI_ABORT);
    return samples < 0 ? -1 : samples;
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_opus_1decode_1close(JNIEnv *env, jobject obj, jlong dec) {
    if (dec != 0) {
        opus_decoder_destroy((OpusDecoder *) (intptr_t) dec);
    }
}

/* ---- AMR-NB (8 kHz, 160 samples a frame) and AMR-WB (16 kHz, 320 samples a frame) ---- */

static const int amrnb_sizes[16] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};
static const int amrwb_sizes[16] = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};

/* Encodes every whole frame of in, one after another into out; returns the bytes written. */
static jint amr_encode(JNIEnv *env, jlong handle, jshortArray in, jbyteArray out, int mode, int dtx, int wb) {
    int frame = wb ? 320 : 160;
    jsize n, cap, i;
    jshort *pcm;
    unsigned char bits[64];
    int total = 0, len;
    if (handle == 0 || in == NULL || out == NULL) {
        return -1;
    }
    n = (*env)->GetArrayLength(env, in);
    cap = (*env)->GetArrayLength(env, out);
    pcm = (*env)->GetShortArrayElements(env, in, NULL);
    for (i = 0; i + frame <= n; i += frame) {
        if (wb) {
            len = E_IF_encode((void *) (intptr_t) handle, mode, pcm + i, bits, dtx);
        } else {
            len = Encoder_Interface_Encode((void *) (intptr_t) handle, (enum Mode) mode, pcm + i, bits, 0);
        }
        if (len <= 0 || total + len > cap) {
            break;
        }
        (*env)->SetByteArrayRegion(env, out, total, len, (jbyte *) bits);
        total += len;
    }
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    return total > 0 ? total : -1;
}

/* Decodes the frames of in while out has room; params[0] = bytes used, params[1] = samples. */
static jint amr_decode(JNIEnv *env, jlong handle, jbyteArray in, jshortArray out, jintArray params, int wb) {
    int frame = wb ? 320 : 160;
    const int *sizes = wb ? amrwb_sizes : amrnb_sizes;
    jsize n, cap;
    jbyte *bits;
    jshort *pcm;
    jint info[2] = {0, 0};
    int pos = 0, samples = 0, len;
    if (handle == 0 || in == NULL || out == NULL) {
        return -1;
    }
    n = (*env)->GetArrayLength(env, in);
    cap = (*env)->GetArrayLength(env, out);
    bits = (*env)->GetByteArrayElements(env, in, NULL);
    pcm = (*env)->GetShortArrayElements(env, out, NULL);
    while (pos < n && samples + frame <= cap) {
        len = sizes[(bits[pos] >> 3) & 0x0f] + 1;
        if (pos + len > n) {
            break;
        }
        if (wb) {
            D_IF_decode((void *) (intptr_t) handle, (unsigned char *) bits + pos, pcm + samples, 0);
        } else {
            Decoder_Interface_Decode((void *) (intptr_t) handle, (unsigned char *) bits + pos, pcm + samples, 0);
        }
        pos += len;
        samples += frame;
    }
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    (*env)->ReleaseByteArrayElements(env, in, bits, JNI_ABORT);
    info[0] = pos;
    info[1] = samples;
    if (params != NULL && (*env)->GetArrayLength(env, params) >= 2) {
        (*env)->SetIntArrayRegion(env, params, 0, 2, info);
    }
    return samples;
}

JNIEXPORT jlong JNICALL Java_com_cloud_audio_Apm_AmrEncoder_1open(JNIEnv *env, jobject obj, jint dtx) {
    return (jlong) (intptr_t) Encoder_Interface_init(dtx);
}

/* modeidx is the AMR-NB mode (7 = 12.2 kbit/s); dtx was fixed when the encoder was opened. */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_AmrEncoder_1pcm2amr(JNIEnv *env, jobject obj, jlong handle,
        jshortArray in, jbyteArray out, jint modeidx, jint imSelect) {
    if (modeidx < MR475 || modeidx > MR122) {
        return -1;
    }
    return amr_encode(env, handle, in, out, modeidx, 0, 0);
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_AmrEncoder_1close(JNIEnv *env, jobject obj, jlong handle) {
    if (handle != 0) {
        Encoder_Interface_exit((void *) (intptr_t) handle);
    }
}

JNIEXPORT jlong JNICALL Java_com_cloud_audio_Apm_AmrDecoder_1open(JNIEnv *env, jobject obj) {
    return (jlong) (intptr_t) Decoder_Interface_init();
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_AmrDecoder_1amr2pcm(JNIEnv *env, jobject obj, jlong handle,
        jbyteArray in, jshortArray out, jintArray params) {
    amr_decode(env, handle, in, out, params, 0);
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_AmrDecoder_1close(JNIEnv *env, jobject obj, jlong handle) {
    if (handle != 0) {
        Decoder_Interface_exit((void *) (intptr_t) handle);
    }
}

JNIEXPORT jlong JNICALL Java_com_cloud_audio_Apm_AmrwbEncoder_1open(JNIEnv *env, jobject obj) {
    return (jlong) (intptr_t) E_IF_init();
}

/* mode is the AMR-WB mode 0..8 (4 = 15.85 kbit/s); dtx 1 lets the encoder send comfort noise. */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_AmrwbEncoder_1pcm2amr(JNIEnv *env, jobject obj, jlong handle,
        jshortArray in, jbyteArray out, jint mode, jint dtx) {
    if (mode < 0 || mode > 8) {
        return -1;
    }
    return amr_encode(env, handle, in, out, mode, dtx, 1);
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_AmrwbEncoder_1close(JNIEnv *env, jobject obj, jlong handle) {
    if (handle != 0) {
        E_IF_exit((void *) (intptr_t) handle);
    }
}

JNIEXPORT jlong JNICALL Java_com_cloud_audio_Apm_AmrwbDecoder_1open(JNIEnv *env, jobject obj) {
    return (jlong) (intptr_t) D_IF_init();
}

JNIEXPORT jint JNICALL Java_com_cloud_audio_Apm_AmrwbDecoder_1amr2pcm(JNIEnv *env, jobject obj, jlong handle,
        jbyteArray in, jshortArray out, jintArray params) {
    return amr_decode(env, handle, in, out, params, 1);
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Apm_AmrwbDecoder_1close(JNIEnv *env, jobject obj, jlong handle) {
    if (handle != 0) {
        D_IF_exit((void *) (intptr_t) handle);
    }
}

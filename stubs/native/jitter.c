/*
 * Stand-in for the com.cloud.audio.Jitter natives of the product's native library "quadatra",
 * which can't be had: each hands on to Debian's libspeexdsp jitter buffer. The handle is the
 * JitterBuffer pointer; Jitter.JitterBufferPacket's fields are copied to and from a
 * JitterBufferPacket, and the buffer keeps its own copy of each packet's bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include <speex/speex_jitter.h>

#define JB(h) ((JitterBuffer *) (intptr_t) (h))

typedef struct {
    jfieldID data, len, timestamp, span, sequence, user_data;
} PacketFields;

static void packet_fields(JNIEnv *env, jobject packet, PacketFields *f) {
    jclass cls = (*env)->GetObjectClass(env, packet);
    f->data = (*env)->GetFieldID(env, cls, "data", "[B");
    f->len = (*env)->GetFieldID(env, cls, "len", "I");
    f->timestamp = (*env)->GetFieldID(env, cls, "timestamp", "I");
    f->span = (*env)->GetFieldID(env, cls, "span", "I");
    f->sequence = (*env)->GetFieldID(env, cls, "sequence", "S");
    f->user_data = (*env)->GetFieldID(env, cls, "user_data", "I");
}

/* Reads every field but data into p. */
static void packet_read(JNIEnv *env, jobject packet, const PacketFields *f, JitterBufferPacket *p) {
    p->len = (spx_uint32_t) (*env)->GetIntField(env, packet, f->len);
    p->timestamp = (spx_uint32_t) (*env)->GetIntField(env, packet, f->timestamp);
    p->span = (spx_uint32_t) (*env)->GetIntField(env, packet, f->span);
    p->sequence = (spx_uint16_t) (*env)->GetShortField(env, packet, f->sequence);
    p->user_data = (spx_uint32_t) (*env)->GetIntField(env, packet, f->user_data);
}

/*
 * Returns packet.data, cuts p->len to its length and gives p->data a buffer of p->len bytes (at
 * least one) for the caller to free; p->data is NULL when there is no memory for it.
 */
static jbyteArray packet_buffer(JNIEnv *env, jobject packet, const PacketFields *f, JitterBufferPacket *p) {
    jbyteArray data = (jbyteArray) (*env)->GetObjectField(env, packet, f->data);
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (p->len > (spx_uint32_t) n) {
        p->len = n;
    }
    p->data = malloc(p->len > 0 ? p->len : 1);
    return data;
}

static void packet_write(JNIEnv *env, jobject packet, const PacketFields *f, const JitterBufferPacket *p) {
    (*env)->SetIntField(env, packet, f->len, (jint) p->len);
    (*env)->SetIntField(env, packet, f->timestamp, (jint) p->timestamp);
    (*env)->SetIntField(env, packet, f->span, (jint) p->span);
    (*env)->SetShortField(env, packet, f->sequence, (jshort) p->sequence);
    (*env)->SetIntField(env, packet, f->user_data, (jint) p->user_data);
}

JNIEXPORT jlong JNICALL Java_com_cloud_audio_Jitter_audio_1buffer_1init(JNIEnv *env, jobject obj, jint step) {
    return (jlong) (intptr_t) jitter_buffer_init(step);
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Jitter_audio_1buffer_1destroy(JNIEnv *env, jobject obj, jlong h) {
    if (h != 0) {
        jitter_buffer_destroy(JB(h));
    }
}

/* Puts len bytes of packet.data (at most the array's length). */
JNIEXPORT void JNICALL Java_com_cloud_audio_Jitter_audio_1buffer_1put(JNIEnv *env, jobject obj, jlong h,
        jobject packet) {
    PacketFields f;
    JitterBufferPacket p;
    jbyteArray data;
    if (h == 0 || packet == NULL) {
        return;
    }
    packet_fields(env, packet, &f);
    packet_read(env, packet, &f, &p);
    data = packet_buffer(env, packet, &f, &p);
    if (p.data == NULL) {
        return;
    }
    if (p.len > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, p.len, (jbyte *) p.data);
    }
    jitter_buffer_put(JB(h), &p);
    free(p.data);
}

/*
 * Gets the packet for the current time into packet.data (up to packet.len bytes, at most the
 * array's length) and writes the packet's fields back; returns JITTER_BUFFER_OK (0) when one came.
 */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Jitter_audio_1buffer_1get(JNIEnv *env, jobject obj, jlong h,
        jobject packet, jint desired_span, jintArray current_timestamp) {
    PacketFields f;
    JitterBufferPacket p;
    jbyteArray data;
    spx_int32_t offset = 0;
    int ret;
    if (h == 0 || packet == NULL) {
        return JITTER_BUFFER_BAD_ARGUMENT;
    }
    packet_fields(env, packet, &f);
    packet_read(env, packet, &f, &p);
    data = packet_buffer(env, packet, &f, &p);
    if (p.data == NULL) {
        return JITTER_BUFFER_INTERNAL_ERROR;
    }
    ret = jitter_buffer_get(JB(h), &p, desired_span, &offset);
    if (ret == JITTER_BUFFER_OK && p.len > 0) {
        (*env)->SetByteArrayRegion(env, data, 0, p.len, (jbyte *) p.data);
    }
    free(p.data);
    packet_write(env, packet, &f, &p);
    if (current_timestamp != NULL && (*env)->GetArrayLength(env, current_timestamp) > 0) {
        (*env)->SetIntArrayRegion(env, current_timestamp, 0, 1, &offset);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_cloud_audio_Jitter_audio_1buffer_1get_1pointer_1timestamp(JNIEnv *env,
        jobject obj, jlong h) {
    return h == 0 ? 0 : jitter_buffer_get_pointer_timestamp(JB(h));
}

JNIEXPORT void JNICALL Java_com_cloud_audio_Jitter_audio_1buffer_1tick(JNIEnv *env, jobject obj, jlong h) {
    if (h != 0) {
        jitter_buffer_tick(JB(h));
    }
}

/* request is a JITTER_BUFFER_* control taking one integer in ptr[0]; the destroy callback ones are refused. */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Jitter_audio_1buffer_1ctl(JNIEnv *env, jobject obj, jlong h,
        jint request, jintArray ptr) {
    spx_int32_t value;
    int ret;
    if (h == 0 || ptr == NULL || (*env)->GetArrayLength(env, ptr) < 1
            || request == JITTER_BUFFER_SET_DESTROY_CALLBACK || request == JITTER_BUFFER_GET_DESTROY_CALLBACK) {
        return JITTER_BUFFER_BAD_ARGUMENT;
    }
    (*env)->GetIntArrayRegion(env, ptr, 0, 1, &value);
    ret = jitter_buffer_ctl(JB(h), request, &value);
    (*env)->SetIntArrayRegion(env, ptr, 0, 1, &value);
    return ret;
}

/* Re-computes the buffer's delay; the packet and start_offset may be null. */
JNIEXPORT jint JNICALL Java_com_cloud_audio_Jitter_audio_1buffer_1update_1delay(JNIEnv *env, jobject obj,
        jlong h, jobject packet, jintArray start_offset) {
    PacketFields f;
    JitterBufferPacket p;
    spx_int32_t offset = 0;
    int ret;
    if (h == 0) {
        return JITTER_BUFFER_BAD_ARGUMENT;
    }
    if (packet != NULL) {
        packet_fields(env, packet, &f);
        packet_read(env, packet, &f, &p);
        p.data = NULL;
    }
    ret = jitter_buffer_update_delay(JB(h), packet != NULL ? &p : NULL, start_offset != NULL ? &offset : NULL);
    if (start_offset != NULL && (*env)->GetArrayLength(env, start_offset) > 0) {
        (*env)->SetIntArrayRegion(env, start_offset, 0, 1, &offset);
    }
    return ret;
}

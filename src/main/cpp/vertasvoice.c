/* libvertasvoice: the JNI surface of OpusCodec over libopus.
 * 48 kHz mono, 128 kb/s constant bitrate, 960-sample frames: every packet is Wire.CODEC_BYTES (320) long. */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

#define RATE 48000
#define FRAME 960
#define PACKET 320

JNIEXPORT jlong JNICALL Java_id_my_vertasplay_app_OpusCodec_encoderCreate(JNIEnv *env, jclass cls) {
    int err;
    OpusEncoder *enc = opus_encoder_create(RATE, 1, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK || !enc) return 0;
    opus_encoder_ctl(enc, OPUS_SET_BITRATE(128000));
    opus_encoder_ctl(enc, OPUS_SET_VBR(0));
    return (jlong) (intptr_t) enc;
}

JNIEXPORT jbyteArray JNICALL Java_id_my_vertasplay_app_OpusCodec_encode(JNIEnv *env, jclass cls, jlong h, jshortArray frame) {
    if (!h || !frame || (*env)->GetArrayLength(env, frame) != FRAME) return NULL;
    opus_int16 pcm[FRAME];
    unsigned char out[PACKET];
    (*env)->GetShortArrayRegion(env, frame, 0, FRAME, pcm);
    int n = opus_encode((OpusEncoder *) (intptr_t) h, pcm, FRAME, out, PACKET);
    if (n < 0) return NULL;
    jbyteArray r = (*env)->NewByteArray(env, n);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) out);
    return r;
}

JNIEXPORT void JNICALL Java_id_my_vertasplay_app_OpusCodec_encoderDestroy(JNIEnv *env, jclass cls, jlong h) {
    if (h) opus_encoder_destroy((OpusEncoder *) (intptr_t) h);
}

JNIEXPORT jlong JNICALL Java_id_my_vertasplay_app_OpusCodec_decoderCreate(JNIEnv *env, jclass cls) {
    int err;
    OpusDecoder *dec = opus_decoder_create(RATE, 1, &err);
    return err == OPUS_OK && dec ? (jlong) (intptr_t) dec : 0;
}

JNIEXPORT jint JNICALL Java_id_my_vertasplay_app_OpusCodec_decode(JNIEnv *env, jclass cls, jlong h, jbyteArray packet, jshortArray out) {
    if (!h || !packet || !out || (*env)->GetArrayLength(env, out) < FRAME) return -1;
    jsize len = (*env)->GetArrayLength(env, packet);
    if (len > 1500) return -1;
    unsigned char buf[1500];
    opus_int16 pcm[FRAME];
    (*env)->GetByteArrayRegion(env, packet, 0, len, (jbyte *) buf);
    int n = opus_decode((OpusDecoder *) (intptr_t) h, buf, len, pcm, FRAME, 0);
    if (n > 0) (*env)->SetShortArrayRegion(env, out, 0, n, pcm);
    return n;
}

JNIEXPORT void JNICALL Java_id_my_vertasplay_app_OpusCodec_decoderDestroy(JNIEnv *env, jclass cls, jlong h) {
    if (h) opus_decoder_destroy((OpusDecoder *) (intptr_t) h);
}

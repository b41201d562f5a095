/* iit-jni: Mp3Encoder over LAME and Mp3Decoder over libmpg123 (feed mode). */
#include <jni.h>
#include <lame/lame.h>
#include <mpg123.h>
#include <stdint.h>

#define J(m) Java_com_dorlatec_iitgo_rdesktop_##m
#define CRIT(a) (*env)->GetPrimitiveArrayCritical(env, a, NULL)
#define UNCRIT(a, p, m) (*env)->ReleasePrimitiveArrayCritical(env, a, p, m)

/* ---- Mp3Encoder: the Java object keeps no handle, so each one's LAME state is found by a weak reference ---- */

static struct { jweak obj; lame_t gf; } enc[8];

static lame_t *encSlot(JNIEnv *env, jobject self, jweak **obj)
{
	for (int i = 0; i < 8; i++)
		if (enc[i].obj && (*env)->IsSameObject(env, enc[i].obj, self)) {
			if (obj) *obj = &enc[i].obj;
			return &enc[i].gf;
		}
	return NULL;
}

/* mp3BufferFormat is LAME's MPEG_mode (4 = NOT_SET: LAME chooses) */
JNIEXPORT void JNICALL J(Mp3Encoder_init)(JNIEnv *env, jobject self, jint inRate, jint channels, jint outRate, jint quality, jint mode)
{
	lame_t gf = lame_init();
	lame_set_in_samplerate(gf, inRate);
	lame_set_num_channels(gf, channels);
	lame_set_out_samplerate(gf, outRate);
	lame_set_quality(gf, quality);
	lame_set_mode(gf, (MPEG_mode) mode);
	lame_init_params(gf);
	for (int i = 0; i < 8; i++)
		if (!enc[i].obj || (*env)->IsSameObject(env, enc[i].obj, NULL)) {
			if (enc[i].obj) {
				lame_close(enc[i].gf);
				(*env)->DeleteWeakGlobalRef(env, enc[i].obj);
			}
			enc[i].obj = (*env)->NewWeakGlobalRef(env, self);
			enc[i].gf = gf;
			return;
		}
	lame_close(gf);
}

/* bytes of MP3 written to mp3Buffer, or LAME's negative error */
JNIEXPORT jint JNICALL J(Mp3Encoder_encode)(JNIEnv *env, jobject self, jshortArray l, jint lOff, jshortArray r, jint rOff, jint samples, jbyteArray mp3)
{
	lame_t *gf = encSlot(env, self, NULL);
	if (!gf) return -1;
	int size = (*env)->GetArrayLength(env, mp3);
	short *pl = CRIT(l), *pr = CRIT(r);
	unsigned char *out = CRIT(mp3);
	int n = lame_encode_buffer(*gf, pl + lOff, pr + rOff, samples, out, size);
	UNCRIT(mp3, out, 0);
	UNCRIT(r, pr, JNI_ABORT);
	UNCRIT(l, pl, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL J(Mp3Encoder_flush)(JNIEnv *env, jobject self, jbyteArray mp3)
{
	lame_t *gf = encSlot(env, self, NULL);
	if (!gf) return -1;
	int size = (*env)->GetArrayLength(env, mp3);
	unsigned char *out = CRIT(mp3);
	int n = lame_encode_flush(*gf, out, size);
	UNCRIT(mp3, out, 0);
	return n;
}

JNIEXPORT void JNICALL J(Mp3Encoder_close)(JNIEnv *env, jobject self)
{
	jweak *obj;
	lame_t *gf = encSlot(env, self, &obj);
	if (!gf) return;
	lame_close(*gf);
	(*env)->DeleteWeakGlobalRef(env, *obj);
	*obj = NULL;
}

/* ---- Mp3Decoder: the handle is the mpg123_handle pointer ---- */

#define MH(h) ((mpg123_handle *) (intptr_t) (h))

static int newError = MPG123_OK;

JNIEXPORT jboolean JNICALL J(Mp3Decoder_initLibrary0)(JNIEnv *env, jclass cls)
{
	return mpg123_init() == MPG123_OK;
}

JNIEXPORT void JNICALL J(Mp3Decoder_freeLibrary0)(JNIEnv *env, jclass cls)
{
	mpg123_exit();
}

JNIEXPORT jlong JNICALL J(Mp3Decoder_newHandle0)(JNIEnv *env, jobject self)
{
	return (jlong) (intptr_t) mpg123_new(NULL, &newError);
}

JNIEXPORT jboolean JNICALL J(Mp3Decoder_openFeed1)(JNIEnv *env, jobject self, jlong h)
{
	return mpg123_open_feed(MH(h)) == MPG123_OK;
}

/* len on success, mpg123's negative error otherwise */
JNIEXPORT jint JNICALL J(Mp3Decoder_feed4)(JNIEnv *env, jobject self, jlong h, jbyteArray buf, jint off, jint len)
{
	unsigned char *p = CRIT(buf);
	int r = mpg123_feed(MH(h), p + off, len);
	UNCRIT(buf, p, JNI_ABORT);
	return r == MPG123_OK ? len : (r < 0 ? r : -1);
}

JNIEXPORT void JNICALL J(Mp3Decoder_closeFeed1)(JNIEnv *env, jobject self, jlong h)
{
	mpg123_close(MH(h));
}

JNIEXPORT void JNICALL J(Mp3Decoder_closeHandle1)(JNIEnv *env, jobject self, jlong h)
{
	mpg123_delete(MH(h));
}

/* PCM bytes decoded into buf[off..off+len); 0 = needs more input, or MPG123_NEED_MORE (< 0)
   instead when throwIfNeedData; other negative = mpg123 error */
JNIEXPORT jint JNICALL J(Mp3Decoder_decode5)(JNIEnv *env, jobject self, jlong h, jbyteArray buf, jint off, jint len, jboolean throwIfNeedData)
{
	unsigned char *p = CRIT(buf);
	size_t done;
	int r;
	do {
		done = 0;
		r = mpg123_read(MH(h), p + off, len, &done);
	} while (r == MPG123_NEW_FORMAT && done == 0);
	UNCRIT(buf, p, 0);
	if (done > 0 || r == MPG123_OK || r == MPG123_DONE || r == MPG123_NEW_FORMAT)
		return (jint) done;
	if (r == MPG123_NEED_MORE)
		return throwIfNeedData ? MPG123_NEED_MORE : 0;
	return r < 0 ? r : -1;
}

JNIEXPORT jstring JNICALL J(Mp3Decoder_getErrorString1)(JNIEnv *env, jobject self, jlong h)
{
	return (*env)->NewStringUTF(env, h ? mpg123_strerror(MH(h)) : mpg123_plain_strerror(newError));
}

JNIEXPORT jstring JNICALL J(Mp3Decoder_getLogString1)(JNIEnv *env, jobject self, jlong h)
{
	return (*env)->NewStringUTF(env, "");
}

/* rate, channels, encoding */
JNIEXPORT jboolean JNICALL J(Mp3Decoder_getFormat2)(JNIEnv *env, jobject self, jlong h, jintArray format)
{
	long rate;
	int channels, encoding;
	if (mpg123_getformat(MH(h), &rate, &channels, &encoding) != MPG123_OK) return JNI_FALSE;
	jint v[3] = { (jint) rate, channels, encoding };
	(*env)->SetIntArrayRegion(env, format, 0, 3, v);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL J(Mp3Decoder_getOutBlockSize1)(JNIEnv *env, jobject self, jlong h)
{
	return (jint) mpg123_outblock(MH(h));
}

/* input bytes fed and not yet decoded */
JNIEXPORT jint JNICALL J(Mp3Decoder_getFeedSize1)(JNIEnv *env, jobject self, jlong h)
{
	long fill = 0;
	double unused;
	mpg123_getstate(MH(h), MPG123_BUFFERFILL, &fill, &unused);
	return (jint) fill;
}

/* iit-jni: pixel decoding for render/GLView/comctrl and the NativePipe circular buffer.
   Bitmaps are reached through android.graphics.Bitmap's own Java methods. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define J(c, m) Java_com_dorlatec_iitgo_##c##_##m
#define CRIT(a) (*env)->GetPrimitiveArrayCritical(env, a, NULL)
#define UNCRIT(a, p, m) (*env)->ReleasePrimitiveArrayCritical(env, a, p, m)

/* ---- Bitmap through Java calls ---- */

static jint bmCall(JNIEnv *env, jobject bm, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, bm);
	jint v = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, c, name, "()I"));
	return (*env)->ExceptionCheck(env) ? 0 : v;
}

/* getPixels/setPixels(int[] pixels, 0, stride w, x, y, w, h) */
static int bmPixels(JNIEnv *env, jobject bm, const char *name, jintArray a, int x, int y, int w, int h)
{
	jclass c = (*env)->GetObjectClass(env, bm);
	jmethodID m = (*env)->GetMethodID(env, c, name, "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bm, m, a, 0, w, x, y, w, h);
	return !(*env)->ExceptionCheck(env);
}

/* ARGB int -> R,G,B,A bytes */
static void toRGBA(unsigned char *d, const jint *s, long n)
{
	for (long i = 0; i < n; i++, d += 4) {
		unsigned int c = (unsigned int) s[i];
		d[0] = c >> 16; d[1] = c >> 8; d[2] = c; d[3] = c >> 24;
	}
}

/* 32-bit pixels go to ARGB_8888 bitmaps by copyPixelsFromBuffer, whose memory here is B,G,R,A, so they are packed A,R,G,B */
#define ARGB(r, g, b) ((jint) (0xff000000u | ((r) & 0xff) << 16 | ((g) & 0xff) << 8 | ((b) & 0xff)))

/* ---- render ---- */

JNIEXPORT void JNICALL J(rdesktop_render, bitmapToBitmap)(JNIEnv *env, jclass cls, jobject src, jobject dest, jint x, jint y)
{
	int w = bmCall(env, src, "getWidth"), h = bmCall(env, src, "getHeight");
	jintArray a = (*env)->NewIntArray(env, w * h);
	if (!a) return;
	if (bmPixels(env, src, "getPixels", a, 0, 0, w, h))
		bmPixels(env, dest, "setPixels", a, x, y, w, h);
	(*env)->DeleteLocalRef(env, a);
}

JNIEXPORT void JNICALL J(rdesktop_render, copyBytesToInts)(JNIEnv *env, jclass cls, jbyteArray src, jint off, jintArray dest, jint doff, jint len)
{
	unsigned char *s = CRIT(src);
	jint *d = CRIT(dest);
	for (int i = 0; i + 2 < len; i += 3) {
		unsigned char *p = s + off + i;
		d[doff++] = ARGB(p[0], p[1], p[2]);
	}
	UNCRIT(dest, d, 0);
	UNCRIT(src, s, JNI_ABORT);
}

JNIEXPORT void JNICALL J(rdesktop_render, copyBytesToShorts)(JNIEnv *env, jclass cls, jbyteArray src, jint off, jshortArray dest, jint doff, jint len)
{
	unsigned char *s = CRIT(src);
	jshort *d = CRIT(dest);
	for (int i = 0; i + 1 < len; i += 2)
		d[doff++] = (jshort) (s[off + i] << 8 | s[off + i + 1]);
	UNCRIT(dest, d, 0);
	UNCRIT(src, s, JNI_ABORT);
}

static int clampc(int v, int max)
{
	return v < 0 ? 0 : v > max ? max : v;
}

/* Tight gradient filter, RGB565 big-endian pixels; prevRow[0..w) = row above, [w..2w) = this row */
JNIEXPORT void JNICALL J(rdesktop_render, decodeGradient16)(JNIEnv *env, jclass cls, jbyteArray data, jshortArray pixels, jint off, jint w, jint h, jshortArray prevRow)
{
	static const int sh[3] = { 11, 5, 0 }, mx[3] = { 31, 63, 31 };
	unsigned char *s0 = CRIT(data), *s = s0;
	jshort *d = CRIT(pixels), *up = CRIT(prevRow), *cur = up + w;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++, s += 2) {
			int v = s[0] << 8 | s[1], pix = 0;
			for (int c = 0; c < 3; c++) {
				int u = (up[x] >> sh[c]) & mx[c];
				int l = x ? (cur[x - 1] >> sh[c]) & mx[c] : 0;
				int ul = x ? (up[x - 1] >> sh[c]) & mx[c] : 0;
				pix |= ((clampc(u + l - ul, mx[c]) + (v >> sh[c])) & mx[c]) << sh[c];
			}
			cur[x] = d[off++] = (jshort) pix;
		}
		memcpy(up, cur, w * sizeof(jshort));
	}
	UNCRIT(prevRow, up, 0);
	UNCRIT(pixels, d, 0);
	UNCRIT(data, s0, JNI_ABORT);
}

/* Tight gradient filter, 3-byte R,G,B pixels; prevRow holds 0xRRGGBB of the row above / this row */
JNIEXPORT void JNICALL J(rdesktop_render, decodeGradient32)(JNIEnv *env, jclass cls, jbyteArray data, jintArray pixels, jint off, jint w, jint h, jintArray prevRow)
{
	unsigned char *s0 = CRIT(data), *s = s0;
	jint *d = CRIT(pixels), *up = CRIT(prevRow), *cur = up + w;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++, s += 3) {
			int pix = 0;
			for (int c = 0; c < 3; c++) {
				int sh = 16 - 8 * c;
				int u = (up[x] >> sh) & 255;
				int l = x ? (cur[x - 1] >> sh) & 255 : 0;
				int ul = x ? (up[x - 1] >> sh) & 255 : 0;
				pix |= ((clampc(u + l - ul, 255) + s[c]) & 255) << sh;
			}
			cur[x] = pix;
			d[off++] = ARGB(pix >> 16, pix >> 8, pix);
		}
		memcpy(up, cur, w * sizeof(jint));
	}
	UNCRIT(prevRow, up, 0);
	UNCRIT(pixels, d, 0);
	UNCRIT(data, s0, JNI_ABORT);
}

/* palette of big-endian RGB565 entries; 2 colours: 1 bit per pixel, MSB first, rows padded to bytes */
JNIEXPORT void JNICALL J(rdesktop_render, decodeIndexedData16)(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h, jbyteArray data, jbyteArray palette, jshortArray pixels)
{
	int n = (*env)->GetArrayLength(env, palette) / 2, rowBytes = (w + 7) / 8, idx = 0;
	unsigned char *s = CRIT(data), *p = CRIT(palette);
	jshort *d = CRIT(pixels);
	for (int r = 0; r < h; r++)
		for (int c = 0; c < w; c++) {
			int i = n == 2 ? (s[r * rowBytes + c / 8] >> (7 - c % 8)) & 1 : s[r * w + c];
			d[idx++] = i < n ? (jshort) (p[2 * i] << 8 | p[2 * i + 1]) : 0;
		}
	UNCRIT(pixels, d, 0);
	UNCRIT(palette, p, JNI_ABORT);
	UNCRIT(data, s, JNI_ABORT);
}

/* CRC-32 of the bitmap's ARGB pixels */
JNIEXPORT jint JNICALL J(rdesktop_render, crc32Bitmap)(JNIEnv *env, jclass cls, jobject bm)
{
	if (!bm) return 0;
	int w = bmCall(env, bm, "getWidth"), h = bmCall(env, bm, "getHeight");
	jintArray a = (*env)->NewIntArray(env, w * h);
	if (!a) return 0;
	if (!bmPixels(env, bm, "getPixels", a, 0, 0, w, h)) return 0;
	unsigned int crc = 0xffffffffu;
	unsigned char *b = CRIT(a);
	for (long i = 0; i < (long) w * h * 4; i++) {
		crc ^= b[i];
		for (int k = 0; k < 8; k++)
			crc = (crc >> 1) ^ (0xedb88320u & -(crc & 1));
	}
	UNCRIT(a, b, JNI_ABORT);
	(*env)->DeleteLocalRef(env, a);
	return (jint) ~crc;
}

/* ---- GLView ---- */

/* left, top, right (exclusive), bottom (exclusive) of the pixels with alpha != 0 */
JNIEXPORT jboolean JNICALL J(rdesktop_GLView, findBounds)(JNIEnv *env, jclass cls, jobject bm, jintArray bounds)
{
	int w = bmCall(env, bm, "getWidth"), h = bmCall(env, bm, "getHeight");
	int l = w, t = h, r = 0, b = 0;
	jintArray a = (*env)->NewIntArray(env, w * h);
	if (!a) return JNI_FALSE;
	if (!bmPixels(env, bm, "getPixels", a, 0, 0, w, h)) return JNI_FALSE;
	jint *p = CRIT(a);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++)
			if ((unsigned int) p[y * w + x] >> 24) {
				if (x < l) l = x;
				if (x >= r) r = x + 1;
				if (y < t) t = y;
				b = y + 1;
			}
	UNCRIT(a, p, JNI_ABORT);
	(*env)->DeleteLocalRef(env, a);
	if (r <= l) return JNI_FALSE;
	jint v[4] = { l, t, r, b };
	(*env)->SetIntArrayRegion(env, bounds, 0, 4, v);
	return JNI_TRUE;
}

/* w*h RGBA bytes of the ARGB colour; false if the direct buffer is too small */
JNIEXPORT jboolean JNICALL J(rdesktop_GLView, fillBuffer)(JNIEnv *env, jclass cls, jint color, jint w, jint h, jobject buf)
{
	unsigned char *d = (*env)->GetDirectBufferAddress(env, buf);
	long n = (long) w * h;
	if (!d || (*env)->GetDirectBufferCapacity(env, buf) < n * 4) return JNI_FALSE;
	toRGBA(d, &color, 1);
	for (long i = 1; i < n; i++)
		memcpy(d + i * 4, d, 4);
	return JNI_TRUE;
}

/* the bitmap's rectangle (bx,by,bw,bh) as RGBA bytes; false if it is outside or does not fit */
JNIEXPORT jboolean JNICALL J(rdesktop_GLView, cutBitmapToBuffer)(JNIEnv *env, jclass cls, jobject bm, jint bx, jint by, jint bw, jint bh, jobject buf)
{
	unsigned char *d = (*env)->GetDirectBufferAddress(env, buf);
	long n = (long) bw * bh;
	if (!d || (*env)->GetDirectBufferCapacity(env, buf) < n * 4 || bx < 0 || by < 0
			|| bx + bw > bmCall(env, bm, "getWidth") || by + bh > bmCall(env, bm, "getHeight"))
		return JNI_FALSE;
	jintArray a = (*env)->NewIntArray(env, n);
	if (!a) return JNI_FALSE;
	if (!bmPixels(env, bm, "getPixels", a, bx, by, bw, bh)) return JNI_FALSE;
	jint *p = CRIT(a);
	toRGBA(d, p, n);
	UNCRIT(a, p, JNI_ABORT);
	(*env)->DeleteLocalRef(env, a);
	return JNI_TRUE;
}

/* ---- comctrl ---- */

/* w*h big-endian pixels (bpp 2: RGB565, bpp 4: red shift 0, green 8, blue 16), then the
   1-bit mask rows (MSB first, 1 = opaque), into the ARGB_8888 bitmap */
JNIEXPORT jboolean JNICALL J(rdesktop_comctrl, convertRichCursorShape)(JNIEnv *env, jclass cls, jbyteArray buf, jint w, jint h, jint bpp, jobject bm)
{
	int rowBytes = (w + 7) / 8;
	if ((bpp != 2 && bpp != 4) || (*env)->GetArrayLength(env, buf) < w * h * bpp + rowBytes * h)
		return JNI_FALSE;
	jintArray a = (*env)->NewIntArray(env, w * h);
	if (!a) return JNI_FALSE;
	unsigned char *s = CRIT(buf), *mask = s + w * h * bpp;
	jint *d = CRIT(a);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			unsigned char *p = s + (y * w + x) * bpp;
			unsigned int r, g, b;
			if (bpp == 2) {
				int v = p[0] << 8 | p[1];
				r = v >> 11; g = (v >> 5) & 63; b = v & 31;
				r = r << 3 | r >> 2; g = g << 2 | g >> 4; b = b << 3 | b >> 2;
			} else {
				r = p[3]; g = p[2]; b = p[1];
			}
			int opaque = (mask[y * rowBytes + x / 8] >> (7 - x % 8)) & 1;
			d[y * w + x] = opaque ? (jint) (0xff000000u | r << 16 | g << 8 | b) : 0;
		}
	UNCRIT(a, d, 0);
	UNCRIT(buf, s, JNI_ABORT);
	jboolean ok = bmPixels(env, bm, "setPixels", a, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, a);
	return ok;
}

/* ---- util.NativePipe: the Java fields circularBuffer, circularBufferHead, circularBufferSize ---- */

static jfieldID fBuf, fHead, fSize;

JNIEXPORT void JNICALL J(util_NativePipe, init)(JNIEnv *env, jclass cls)
{
	fBuf = (*env)->GetFieldID(env, cls, "circularBuffer", "[B");
	fHead = (*env)->GetFieldID(env, cls, "circularBufferHead", "I");
	fSize = (*env)->GetFieldID(env, cls, "circularBufferSize", "I");
}

/* copies n bytes between ring position pos and flat array b[off..], in up to two pieces */
static void ringCopy(JNIEnv *env, jbyteArray ring, int cap, int pos, jbyteArray b, int off, int n, int toRing)
{
	char *r = CRIT(ring), *p = CRIT(b);
	int first = n < cap - pos ? n : cap - pos;
	if (toRing) {
		memcpy(r + pos, p + off, first);
		memcpy(r, p + off + first, n - first);
	} else {
		memcpy(p + off, r + pos, first);
		memcpy(p + off + first, r, n - first);
	}
	UNCRIT(b, p, toRing ? JNI_ABORT : 0);
	UNCRIT(ring, r, toRing ? 0 : JNI_ABORT);
}

/* up to len bytes from the head; 0 when empty */
JNIEXPORT jint JNICALL J(util_NativePipe, readFromPipe)(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
	jbyteArray ring = (*env)->GetObjectField(env, self, fBuf);
	int cap = (*env)->GetArrayLength(env, ring);
	int head = (*env)->GetIntField(env, self, fHead), size = (*env)->GetIntField(env, self, fSize);
	int n = len < size ? len : size;
	if (n <= 0) return 0;
	ringCopy(env, ring, cap, head, b, off, n, 0);
	(*env)->SetIntField(env, self, fHead, (head + n) % cap);
	(*env)->SetIntField(env, self, fSize, size - n);
	return n;
}

/* all len bytes after the tail, returning len; 0 (nothing written) if they do not all fit */
JNIEXPORT jint JNICALL J(util_NativePipe, writeToPipe)(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
	jbyteArray ring = (*env)->GetObjectField(env, self, fBuf);
	int cap = (*env)->GetArrayLength(env, ring);
	int head = (*env)->GetIntField(env, self, fHead), size = (*env)->GetIntField(env, self, fSize);
	if (len <= 0 || len > cap - size) return 0;
	ringCopy(env, ring, cap, (head + size) % cap, b, off, len, 1);
	(*env)->SetIntField(env, self, fSize, size + len);
	return len;
}

/*
 * Stand-in for the vendor's native face engine libFaceCapture.so (reached through org.renvanix.openCV).
 * Not the real engine: the "face" is the bounding box of the pixels that differ from the top-left pixel
 * by more than 40 in some channel. The build compiles it into target/libFaceCapture.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 64

typedef struct {
	int handle, w, h, minSize, model;
	int trackId, hadFace, fldTrack, lastH, lastCx, lastCy;
} Engine;

static Engine engines[SLOTS];
static int nextHandle = 1;

static Engine *find(int handle) {
	for (int i = 0; i < SLOTS; i++)
		if (handle > 0 && engines[i].handle == handle) return &engines[i];
	return NULL;
}

/* writes a little-endian int at *pos when it fits in len bytes, and moves *pos on */
static void put(jbyte *out, int len, int *pos, int v) {
	if (*pos + 4 <= len)
		for (int i = 0; i < 4; i++) out[*pos + i] = (jbyte)(v >> (8 * i));
	*pos += 4;
}

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

JNIEXPORT jint JNICALL Java_org_renvanix_openCV_VFCInitFromModelDir(JNIEnv *env, jobject self, jstring modelPath,
		jint width, jint height, jint pixFormat, jint minSize, jintArray handleOut) {
	const char *dir = (*env)->GetStringUTFChars(env, modelPath, NULL);
	int model = dir[0] != '\0';
	if (model) {
		char path[4096];
		snprintf(path, sizeof path, "%s/model_fl.txt", dir);
		FILE *f = fopen(path, "r");
		if (f == NULL) model = -1;
		else fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, modelPath, dir);
	Engine *e = NULL;
	for (int i = 0; i < SLOTS && e == NULL; i++)
		if (engines[i].handle == 0) e = &engines[i];
	if (model < 0 || e == NULL) return 0;
	memset(e, 0, sizeof *e);
	e->handle = nextHandle++;
	e->w = width;
	e->h = height;
	e->minSize = minSize;
	e->model = model;
	if (handleOut != NULL && (*env)->GetArrayLength(env, handleOut) > 0)
		(*env)->SetIntArrayRegion(env, handleOut, 0, 1, &e->handle);
	return e->handle;
}

JNIEXPORT jint JNICALL Java_org_renvanix_openCV_VFCProcess(JNIEnv *env, jobject self, jint handle,
		jbyteArray frame, jbyteArray valVector) {
	Engine *e = find(handle);
	if (e == NULL || (*env)->GetArrayLength(env, frame) < e->w * e->h * 3) return -1;
	jbyte *px = (*env)->GetByteArrayElements(env, frame, NULL);
	unsigned char *p = (unsigned char *)px;
	int x1 = e->w, y1 = e->h, x2 = 0, y2 = 0;
	for (int y = 0; y < e->h; y++)
		for (int x = 0; x < e->w; x++)
			for (int c = 0; c < 3; c++)
				if (abs(p[(y * e->w + x) * 3 + c] - p[c]) > 40) {
					if (x < x1) x1 = x;
					if (y < y1) y1 = y;
					if (x >= x2) x2 = x + 1;
					if (y >= y2) y2 = y + 1;
				}
	int len = (*env)->GetArrayLength(env, valVector);
	jbyte *out = (*env)->GetByteArrayElements(env, valVector, NULL);
	int pos = 0, fw = x2 - x1, fh = y2 - y1;
	int count = x2 > x1 && fw >= e->minSize && fh >= e->minSize;
	put(out, len, &pos, count);
	if (!count) {
		e->hadFace = 0;
	} else {
		if (!e->hadFace) e->trackId++;
		e->hadFace = 1;
		int cx = (x1 + x2) / 2, cy = (y1 + y2) / 2, on = e->fldTrack == e->trackId;
		int mouth = on ? abs(fh - e->lastH) : 0, shake = on ? abs(cx - e->lastCx) : 0, nod = on ? abs(cy - e->lastCy) : 0;
		e->lastH = fh;
		e->lastCx = cx;
		e->lastCy = cy;
		put(out, len, &pos, e->trackId);
		if (e->model) put(out, len, &pos, 0);
		put(out, len, &pos, x1);
		put(out, len, &pos, y1);
		put(out, len, &pos, x2);
		put(out, len, &pos, y2);
		if (e->model) {
			if (pos + 8 + fw * fh * 3 + 16 > len) fw = fh = 0;
			put(out, len, &pos, fw);
			put(out, len, &pos, fh);
			for (int y = 0; y < fh; y++, pos += fw * 3)
				memcpy(out + pos, px + ((y1 + y) * e->w + x1) * 3, fw * 3);
			put(out, len, &pos, 0);
			put(out, len, &pos, mouth);
			put(out, len, &pos, shake);
			put(out, len, &pos, nod);
		}
	}
	(*env)->ReleaseByteArrayElements(env, valVector, out, 0);
	(*env)->ReleaseByteArrayElements(env, frame, px, JNI_ABORT);
	return count;
}

JNIEXPORT jint JNICALL Java_org_renvanix_openCV_VFCSetFLDByTrackId(JNIEnv *env, jobject self, jint handle,
		jint trackId, jint isFLD) {
	Engine *e = find(handle);
	if (e == NULL || !e->hadFace || trackId != e->trackId) return -1;
	e->fldTrack = isFLD != 0 ? trackId : 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_org_renvanix_openCV_VFCARGBtoRGB(JNIEnv *env, jobject self, jbyteArray argb,
		jbyteArray rgb, jint nSize) {
	int n = nSize / 4, room = (*env)->GetArrayLength(env, rgb) / 3;
	if (n > room) n = room;
	if (n > (*env)->GetArrayLength(env, argb) / 4) n = (*env)->GetArrayLength(env, argb) / 4;
	jbyte *in = (*env)->GetByteArrayElements(env, argb, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, rgb, NULL);
	for (int i = 0; i < n; i++)
		memcpy(out + 3 * i, in + 4 * i + 1, 3);
	(*env)->ReleaseByteArrayElements(env, rgb, out, 0);
	(*env)->ReleaseByteArrayElements(env, argb, in, JNI_ABORT);
	return n * 3;
}

JNIEXPORT jint JNICALL Java_org_renvanix_openCV_VFCYUY2toRGB(JNIEnv *env, jobject self, jbyteArray yuy2,
		jbyteArray rgb, jint width, jint height) {
	int n = width * height / 2;
	if (n > (*env)->GetArrayLength(env, yuy2) / 4) n = (*env)->GetArrayLength(env, yuy2) / 4;
	if (n > (*env)->GetArrayLength(env, rgb) / 6) n = (*env)->GetArrayLength(env, rgb) / 6;
	jbyte *in = (*env)->GetByteArrayElements(env, yuy2, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, rgb, NULL);
	unsigned char *s = (unsigned char *)in;
	for (int i = 0; i < n; i++) {
		int u = s[4 * i + 1] - 128, v = s[4 * i + 3] - 128;
		for (int k = 0; k < 2; k++) {
			int y = s[4 * i + 2 * k];
			jbyte *d = out + 6 * i + 3 * k;
			d[0] = (jbyte)clamp(y + (1402 * v) / 1000);
			d[1] = (jbyte)clamp(y - (344 * u + 714 * v) / 1000);
			d[2] = (jbyte)clamp(y + (1772 * u) / 1000);
		}
	}
	(*env)->ReleaseByteArrayElements(env, rgb, out, 0);
	(*env)->ReleaseByteArrayElements(env, yuy2, in, JNI_ABORT);
	return n * 6;
}

JNIEXPORT jint JNICALL Java_org_renvanix_openCV_VFCRelease(JNIEnv *env, jobject self, jintArray handle) {
	jint h = 0;
	if (handle != NULL && (*env)->GetArrayLength(env, handle) > 0)
		(*env)->GetIntArrayRegion(env, handle, 0, 1, &h);
	Engine *e = find(h);
	if (e == NULL) return -1;
	e->handle = 0;
	return 0;
}

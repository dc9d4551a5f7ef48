/*
 * Stand-in for libcolorhelper, the maker's native YUV converter, which can't be had here. Its one
 * native method, ColorHelper.convertYUV420ImageToNV21, is done plainly through the Image API:
 * the Y plane row by row, then V/U interleaved from the chroma planes.
 */
#include <jni.h>
#include <stdlib.h>

/* Copies the remaining bytes of a plane's buffer (from its start) into a new malloc'ed array. */
static jbyte *plane_bytes(JNIEnv *env, jobject plane, jint *row_stride, jint *pixel_stride, jint *length) {
  jclass pk = (*env)->GetObjectClass(env, plane);
  jobject buffer = (*env)->CallObjectMethod(env, plane, (*env)->GetMethodID(env, pk, "getBuffer", "()Ljava/nio/ByteBuffer;"));
  *row_stride = (*env)->CallIntMethod(env, plane, (*env)->GetMethodID(env, pk, "getRowStride", "()I"));
  *pixel_stride = (*env)->CallIntMethod(env, plane, (*env)->GetMethodID(env, pk, "getPixelStride", "()I"));
  jclass bk = (*env)->FindClass(env, "java/nio/ByteBuffer");
  buffer = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bk, "duplicate", "()Ljava/nio/ByteBuffer;"));
  (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bk, "rewind", "()Ljava/nio/Buffer;"));
  *length = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bk, "remaining", "()I"));
  jbyteArray array = (*env)->NewByteArray(env, *length);
  (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bk, "get", "([B)Ljava/nio/ByteBuffer;"), array);
  jbyte *bytes = malloc(*length > 0 ? *length : 1);
  (*env)->GetByteArrayRegion(env, array, 0, *length, bytes);
  return bytes;
}

JNIEXPORT void JNICALL Java_com_beltevik_sdk_camera_util_ColorHelper_convertYUV420ImageToNV21(JNIEnv *env,
    jclass c, jobject image, jbyteArray nv21) {
  jclass ik = (*env)->GetObjectClass(env, image);
  jint width = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, ik, "getWidth", "()I"));
  jint height = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, ik, "getHeight", "()I"));
  jobjectArray planes = (*env)->CallObjectMethod(env, image,
      (*env)->GetMethodID(env, ik, "getPlanes", "()[Landroid/media/Image$Plane;"));
  jint out_length = (*env)->GetArrayLength(env, nv21);
  jbyte *out = (*env)->GetByteArrayElements(env, nv21, NULL);
  jint rs[3], ps[3], len[3];
  jbyte *in[3];
  for (int p = 0; p < 3; p++) {
    in[p] = plane_bytes(env, (*env)->GetObjectArrayElement(env, planes, p), &rs[p], &ps[p], &len[p]);
  }
  jint o = 0;
  for (jint y = 0; y < height; y++) {
    for (jint x = 0; x < width && o < out_length; x++) {
      jint i = y * rs[0] + x * ps[0];
      out[o++] = i < len[0] ? in[0][i] : 0;
    }
  }
  for (jint y = 0; y < height / 2; y++) {
    for (jint x = 0; x < width / 2 && o + 1 < out_length; x++) {
      jint iv = y * rs[2] + x * ps[2], iu = y * rs[1] + x * ps[1];
      out[o++] = iv < len[2] ? in[2][iv] : 0;
      out[o++] = iu < len[1] ? in[1][iu] : 0;
    }
  }
  for (int p = 0; p < 3; p++) free(in[p]);
  (*env)->ReleaseByteArrayElements(env, nv21, out, 0);
}

/*
 * Stand-in for libvislib_jni, the maker's native image-processing and rendering core, which can't
 * be had here. It holds only the native methods that the app's jobs call, each doing the plainest
 * thing that lets the Java side go on: handles are small structs that the Java side keeps and
 * hands back, sizes and frame counts come from the input, and nothing is computed that the real
 * library would compute from images (no stabilisation, meshes or validation verdicts).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define H(type, ptr) ((type *)(intptr_t)(ptr))
#define J(ptr) ((jlong)(intptr_t)(ptr))

/* ---- DisplayMapWrapper: position in [0, nx-1] moved by swipes and rotation ---- */
typedef struct {
  double nx, location, swipe_multiplier;
  int loop_closed;
} DisplayMap;

static double display_map_move(DisplayMap *m, double delta) {
  double last = m->nx > 1 ? m->nx - 1 : 0;
  m->location += delta * m->swipe_multiplier;
  if (m->loop_closed && m->nx > 0) {
    while (m->location < 0) m->location += m->nx;
    while (m->location >= m->nx) m->location -= m->nx;
  } else {
    if (m->location < 0) m->location = 0;
    if (m->location > last) m->location = last;
  }
  return m->location;
}

JNIEXPORT jlong JNICALL Java_beltevik_vislib_DisplayMapWrapper_init(JNIEnv *env, jclass c,
    jdouble sx, jdouble sy, jdouble sz, jint nx, jint ny, jboolean loop_closed, jfloat shrink) {
  DisplayMap *m = calloc(1, sizeof(DisplayMap));
  m->nx = nx;
  m->swipe_multiplier = 1.0;
  m->loop_closed = loop_closed;
  return J(m);
}

JNIEXPORT void JNICALL Java_beltevik_vislib_DisplayMapWrapper_delete(JNIEnv *env, jclass c, jlong p) {
  free(H(DisplayMap, p));
}

JNIEXPORT jdouble JNICALL Java_beltevik_vislib_DisplayMapWrapper_getLocationFromAcceleration(JNIEnv *env,
    jclass c, jlong p, jobject o, jdouble ax, jdouble ay, jdouble az, jint time) {
  return H(DisplayMap, p)->location;
}

JNIEXPORT jdouble JNICALL Java_beltevik_vislib_DisplayMapWrapper_getLocationFromRotation(JNIEnv *env,
    jclass c, jlong p, jobject o, jdouble rx, jdouble ry, jdouble rz, jdouble time_step, jint time) {
  return display_map_move(H(DisplayMap, p), ry * time_step);
}

JNIEXPORT jdouble JNICALL Java_beltevik_vislib_DisplayMapWrapper_getLocationFromSwipe(JNIEnv *env,
    jclass c, jlong p, jobject o, jdouble sx, jdouble sy) {
  return display_map_move(H(DisplayMap, p), sx);
}

JNIEXPORT void JNICALL Java_beltevik_vislib_DisplayMapWrapper_setSwipeMultiplier(JNIEnv *env, jclass c,
    jlong p, jobject o, jdouble m) {
  H(DisplayMap, p)->swipe_multiplier = m;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_DisplayMapWrapper_setLoopClosed(JNIEnv *env, jclass c,
    jlong p, jobject o, jboolean loop_closed) {
  H(DisplayMap, p)->loop_closed = loop_closed;
}

/* ---- Lansator: the description of one capture; nothing loads it here, so it stays as made ---- */
typedef struct {
  float gravity_x, gravity_y, processed_width, processed_height;
  int front_camera, stabilized_frames, start_frame, end_frame;
} Lansator;

JNIEXPORT jlong JNICALL Java_beltevik_vislib_Lansator_new_1Lansator(JNIEnv *env, jclass c) {
  return J(calloc(1, sizeof(Lansator)));
}

JNIEXPORT void JNICALL Java_beltevik_vislib_Lansator_delete_1Lansator(JNIEnv *env, jclass c, jlong p) {
  free(H(Lansator, p));
}

JNIEXPORT jfloat JNICALL Java_beltevik_vislib_Lansator_getGravityX(JNIEnv *env, jclass c, jlong p) {
  return H(Lansator, p)->gravity_x;
}

JNIEXPORT jboolean JNICALL Java_beltevik_vislib_Lansator_wasRecordedUsingFrontCamera(JNIEnv *env, jclass c, jlong p) {
  return H(Lansator, p)->front_camera;
}

JNIEXPORT jint JNICALL Java_beltevik_vislib_Lansator_getNumberOfStabilizedFrames(JNIEnv *env, jclass c, jlong p) {
  return H(Lansator, p)->stabilized_frames;
}

JNIEXPORT jfloat JNICALL Java_beltevik_vislib_Lansator_getGravityY(JNIEnv *env, jclass c, jlong p) {
  return H(Lansator, p)->gravity_y;
}

JNIEXPORT jint JNICALL Java_beltevik_vislib_Lansator_getStartFrame(JNIEnv *env, jclass c, jlong p) {
  return H(Lansator, p)->start_frame;
}

JNIEXPORT jint JNICALL Java_beltevik_vislib_Lansator_getEndFrame(JNIEnv *env, jclass c, jlong p) {
  return H(Lansator, p)->end_frame;
}

JNIEXPORT jfloat JNICALL Java_beltevik_vislib_Lansator_getProcessedWidth(JNIEnv *env, jclass c, jlong p) {
  return H(Lansator, p)->processed_width;
}

JNIEXPORT jfloat JNICALL Java_beltevik_vislib_Lansator_getProcessedHeight(JNIEnv *env, jclass c, jlong p) {
  return H(Lansator, p)->processed_height;
}

/* ---- LansatorDataBundle: keeps the handles it is given and hands them back ---- */
typedef struct {
  jlong lansator, frame_blender;
  int container_type; /* LansatorContainerType.RECORDED until something is processed */
} DataBundle;

JNIEXPORT jlong JNICALL Java_beltevik_vislib_LansatorDataBundle_new_1LansatorDataBundle(JNIEnv *env, jclass c) {
  return J(calloc(1, sizeof(DataBundle)));
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorDataBundle_delete_1LansatorDataBundle(JNIEnv *env, jclass c, jlong p) {
  free(H(DataBundle, p));
}

JNIEXPORT jint JNICALL Java_beltevik_vislib_LansatorDataBundle_getContainerType(JNIEnv *env, jclass c, jlong p) {
  return H(DataBundle, p)->container_type;
}

JNIEXPORT jlong JNICALL Java_beltevik_vislib_LansatorDataBundle_getLansator(JNIEnv *env, jclass c, jlong p) {
  return H(DataBundle, p)->lansator;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorDataBundle_setLansator(JNIEnv *env, jclass c, jlong p, jlong l) {
  H(DataBundle, p)->lansator = l;
}

JNIEXPORT jlong JNICALL Java_beltevik_vislib_LansatorDataBundle_getFrameBlender(JNIEnv *env, jclass c, jlong p) {
  return H(DataBundle, p)->frame_blender;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorDataBundle_setFrameBlender(JNIEnv *env, jclass c, jlong p, jlong f) {
  H(DataBundle, p)->frame_blender = f;
}

/* ---- LansatorRecordingLogic: counts the frames and turns it is fed; every frame is kept ---- */
typedef struct {
  int stored_frames;
  double rotation; /* degrees turned, summed from ROTATION_RATE events */
  double last_rotation_time;
} RecordingLogic;

static jobject new_result(JNIEnv *env, const char *cls) {
  jclass k = (*env)->FindClass(env, cls);
  return (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "()V"));
}

static void set_enum(JNIEnv *env, jobject obj, const char *field, const char *enum_cls, const char *value) {
  char sig[256];
  jclass e = (*env)->FindClass(env, enum_cls);
  snprintf(sig, sizeof sig, "L%s;", enum_cls);
  jobject v = (*env)->GetStaticObjectField(env, e, (*env)->GetStaticFieldID(env, e, value, sig));
  (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, sig), v);
}

JNIEXPORT jlong JNICALL Java_beltevik_vislib_LansatorRecordingLogic_create(JNIEnv *env, jobject self,
    jint mode, jstring dir, jboolean all_frames, jboolean skip, jboolean front, jboolean reverse,
    jboolean motion, jobjectArray validators, jboolean gravity, jboolean acc, jboolean mag) {
  RecordingLogic *r = calloc(1, sizeof(RecordingLogic));
  r->last_rotation_time = -1;
  return J(r);
}

static jobject process_frame(JNIEnv *env, jlong p) {
  RecordingLogic *r = H(RecordingLogic, p);
  jobject res = new_result(env, "beltevik/vislib/LansatorRecordingLogic$ProcessFrameResult");
  jobject drop = new_result(env, "beltevik/vislib/FrameDroppingInformation");
  jclass dk = (*env)->GetObjectClass(env, drop);
  r->stored_frames++;
  (*env)->SetBooleanField(env, drop, (*env)->GetFieldID(env, dk, "store_frame", "Z"), JNI_TRUE);
  (*env)->SetBooleanField(env, drop, (*env)->GetFieldID(env, dk, "frame_was_valid", "Z"), JNI_TRUE);
  (*env)->SetIntField(env, drop, (*env)->GetFieldID(env, dk, "stored_frame_counter", "I"), r->stored_frames);
  set_enum(env, res, "status", "beltevik/vislib/LansatorRecordingLogic$ProcessFrameResult$Status", "SUCCESS");
  (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, res),
      "frame_dropping_information", "Lbeltevik/vislib/FrameDroppingInformation;"), drop);
  (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, res),
      "validation_results", "[Lbeltevik/vislib/LansatorRecordingLogic$ValidationResult;"),
      (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "beltevik/vislib/LansatorRecordingLogic$ValidationResult"), NULL));
  return res;
}

JNIEXPORT jobject JNICALL Java_beltevik_vislib_LansatorRecordingLogic_processFrameModel(JNIEnv *env,
    jobject self, jlong p, jlong frame, jboolean prefetch) {
  return process_frame(env, p);
}

JNIEXPORT jobject JNICALL Java_beltevik_vislib_LansatorRecordingLogic_processImageSource(JNIEnv *env,
    jobject self, jlong p, jlong images, jboolean prefetch) {
  return process_frame(env, p);
}

JNIEXPORT jobject JNICALL Java_beltevik_vislib_LansatorRecordingLogic_processIMU(JNIEnv *env,
    jobject self, jlong p, jint type, jdouble timestamp, jdoubleArray values) {
  RecordingLogic *r = H(RecordingLogic, p);
  /* SensorEvent.Type.ROTATION_RATE (ordinal 1): rad/s about x, y, z; the turn is about y */
  if (type == 1 && values != NULL && (*env)->GetArrayLength(env, values) >= 2) {
    jdouble v[2];
    (*env)->GetDoubleArrayRegion(env, values, 0, 2, v);
    if (r->last_rotation_time >= 0 && timestamp > r->last_rotation_time) {
      double turned = v[1] * (timestamp - r->last_rotation_time) * 180.0 / 3.14159265358979;
      r->rotation += turned < 0 ? -turned : turned;
    }
    r->last_rotation_time = timestamp;
  }
  jobject res = new_result(env, "beltevik/vislib/LansatorRecordingLogic$ProcessIMUResult");
  jobject status = new_result(env, "beltevik/vislib/RotationStatus");
  (*env)->SetDoubleField(env, status, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, status), "progress", "D"),
      r->rotation < 360 ? r->rotation : 360);
  set_enum(env, res, "status", "beltevik/vislib/LansatorRecordingLogic$ProcessIMUResult$Status", "SUCCESS");
  (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, res),
      "rotation_status", "Lbeltevik/vislib/RotationStatus;"), status);
  return res;
}

JNIEXPORT jobject JNICALL Java_beltevik_vislib_LansatorRecordingLogic_stopRecording(JNIEnv *env, jobject self, jlong p) {
  jobject res = new_result(env, "beltevik/vislib/LansatorRecordingLogic$StopRecordingResult");
  set_enum(env, res, "status", "beltevik/vislib/LansatorRecordingLogic$StopRecordingResult$Status", "SUCCESS");
  return res;
}

/* ---- LansatorValidator: the stand-in runs no validators, so it reports none ---- */
JNIEXPORT jobjectArray JNICALL Java_beltevik_vislib_LansatorValidator_validateUnprocessedLansatorNative(JNIEnv *env,
    jclass c, jlong lansator, jstring dir) {
  return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "beltevik/vislib/LansatorRecordingLogic$ValidationResult"), NULL);
}

/* ---- MeshRendering / MeshData: no mesh is computed here, so the mesh is empty ---- */
typedef struct { int frame; } Mesh;

JNIEXPORT jlong JNICALL Java_beltevik_vislib_MeshRendering_computeMeshDataForFrameId_1_1SWIG_10(JNIEnv *env,
    jclass c, jint idx, jstring dir) {
  Mesh *m = calloc(1, sizeof(Mesh));
  m->frame = idx;
  return J(m);
}

JNIEXPORT void JNICALL Java_beltevik_vislib_MeshData_getEdge_1pair_1indices(JNIEnv *env, jclass c, jlong p, jobject out) {}
JNIEXPORT void JNICALL Java_beltevik_vislib_MeshData_getMesh_1point_1coordinates(JNIEnv *env, jclass c, jlong p, jobject out) {}

JNIEXPORT void JNICALL Java_beltevik_vislib_MeshData_delete(JNIEnv *env, jclass c, jlong p) {
  free(H(Mesh, p));
}

/* ---- VideoExporter: frameCount positions spread evenly from startFrame to endFrame ---- */
JNIEXPORT void JNICALL Java_beltevik_vislib_VideoExporter_selectFramesForTweenedVideoOfLength(JNIEnv *env,
    jobject self, jint count, jint start, jint end, jobject frames) {
  jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, frames), "add", "(F)V");
  for (int i = 0; i < count; i++) {
    float position = count > 1 ? start + (float)(end - start) * i / (count - 1) : (float)start;
    (*env)->CallVoidMethod(env, frames, add, position);
  }
}

/* ---- NativeProcessorInterface ---- */
static int neon_keypoints = 1;

JNIEXPORT void JNICALL Java_com_beltevik_sdk_processor_NativeProcessorInterface_enableNEONKeypoints(JNIEnv *env,
    jclass c, jboolean enabled) {
  neon_keypoints = enabled;
}

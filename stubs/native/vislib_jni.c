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
#include <stddef.h>
#include <stdlib.h>
#include <string.h>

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

/* ---- Lansator: the description of one capture. Values set are kept and read back; the magic
 * file is this stand-in's own encoding: one JSON object holding the values, the item's "fy" values
 * under their short names (f, t, fr, cv, so, w, h, cw, ch, s) and the rest under their own. ---- */
typedef struct { char *locality, *country; } Address;
typedef struct { float latitude, longitude; char *preferred_location; Address address; } Placemark;
typedef struct { int start_frame, end_frame; } Slice;

typedef struct {
  int start_frame, end_frame, thumbnail_index, loop_closed, number_of_camera_frames, max_number_frames,
      max_ready_fails, camera_fps_window, post_processing_width, smoothing_iterations, smoothing_range,
      max_stabilization_motion, max_low_fps_iso, min_high_fps_iso, num_frames_to_crop, current_version,
      mjpeg_fps, h264_recording_fps, h264_upload_fps, front_camera, face_detection, mjpeg_using_gpu,
      unsharpen_filter, night_mode, stabilized_frames, processed_frames, stabilization_offset,
      camera_width, camera_height, processed_width, processed_height;
  float ready_sleep_time, max_stabilization_angle, quality, average_iso, gravity_x, gravity_y, curvature;
  char *camera_file, *processed_file, *offsets_file, *motion_file, *device_id, *unique_device_id,
      *app_version_record, *app_version_upload, *filter_id, *filter_parameter, *adjustment_filters,
      *adjustment_filter_parameters;
  Placemark placemark;
  int slice_count;
  Slice *slices;
} Lansator;

/* ---- the stand-in's JSON: fields by name, offset and kind (i int, f float, s string, o object) ---- */
typedef struct Field { const char *key; size_t off; char kind; const struct Field *sub; } Field;
#define F(key, type, field, kind) {key, offsetof(type, field), kind, NULL}

static const Field ADDRESS_FIELDS[] = {
  F("locality", Address, locality, 's'), F("country", Address, country, 's'), {NULL}};
static const Field PLACEMARK_FIELDS[] = {
  F("latitude", Placemark, latitude, 'f'), F("longitude", Placemark, longitude, 'f'),
  F("preferred_location", Placemark, preferred_location, 's'),
  {"address", offsetof(Placemark, address), 'o', ADDRESS_FIELDS}, {NULL}};
static const Field LANSATOR_FIELDS[] = {
  F("f", Lansator, processed_frames, 'i'), F("t", Lansator, thumbnail_index, 'i'),
  F("fr", Lansator, front_camera, 'i'), F("cv", Lansator, curvature, 'f'),
  F("so", Lansator, stabilization_offset, 'i'), F("w", Lansator, processed_width, 'i'),
  F("h", Lansator, processed_height, 'i'), F("cw", Lansator, camera_width, 'i'),
  F("ch", Lansator, camera_height, 'i'),
  F("start_frame", Lansator, start_frame, 'i'), F("end_frame", Lansator, end_frame, 'i'),
  F("loop_closed", Lansator, loop_closed, 'i'), F("camera_frames", Lansator, number_of_camera_frames, 'i'),
  F("stabilized_frames", Lansator, stabilized_frames, 'i'), F("max_frames", Lansator, max_number_frames, 'i'),
  F("max_ready_for_more_media_data_check_fails", Lansator, max_ready_fails, 'i'),
  F("camera_fps_indicator_frame_window_size", Lansator, camera_fps_window, 'i'),
  F("post_processing_width", Lansator, post_processing_width, 'i'),
  F("stabilization_smoothing_iterations", Lansator, smoothing_iterations, 'i'),
  F("stabilization_smoothing_range", Lansator, smoothing_range, 'i'),
  F("max_stabilization_motion", Lansator, max_stabilization_motion, 'i'),
  F("max_low_fps_iso", Lansator, max_low_fps_iso, 'i'), F("min_high_fps_iso", Lansator, min_high_fps_iso, 'i'),
  F("num_frames_to_crop", Lansator, num_frames_to_crop, 'i'), F("version", Lansator, current_version, 'i'),
  F("mjpeg_fps", Lansator, mjpeg_fps, 'i'), F("h264_recording_fps", Lansator, h264_recording_fps, 'i'),
  F("h264_upload_fps", Lansator, h264_upload_fps, 'i'), F("face_detection", Lansator, face_detection, 'i'),
  F("mjpeg_using_gpu", Lansator, mjpeg_using_gpu, 'i'), F("unsharpen_filter", Lansator, unsharpen_filter, 'i'),
  F("night_mode", Lansator, night_mode, 'i'),
  F("ready_for_more_media_data_sleep_time", Lansator, ready_sleep_time, 'f'),
  F("max_stabilization_angle", Lansator, max_stabilization_angle, 'f'), F("quality", Lansator, quality, 'f'),
  F("average_iso", Lansator, average_iso, 'f'), F("gravity_x", Lansator, gravity_x, 'f'),
  F("gravity_y", Lansator, gravity_y, 'f'),
  F("camera_file", Lansator, camera_file, 's'), F("processed_file", Lansator, processed_file, 's'),
  F("offsets_file", Lansator, offsets_file, 's'), F("motion_file", Lansator, motion_file, 's'),
  F("device_id", Lansator, device_id, 's'), F("unique_device_id", Lansator, unique_device_id, 's'),
  F("app_version_record", Lansator, app_version_record, 's'),
  F("app_version_upload", Lansator, app_version_upload, 's'),
  F("selected_filter_id", Lansator, filter_id, 's'), F("selected_filter_parameter", Lansator, filter_parameter, 's'),
  F("adjustment_filters", Lansator, adjustment_filters, 's'),
  F("adjustment_filter_parameters", Lansator, adjustment_filter_parameters, 's'),
  {"placemark", offsetof(Lansator, placemark), 'o', PLACEMARK_FIELDS}, {NULL}};

#define AT(base, field, type) ((type *)((char *)(base) + (field)->off))

static void free_strings(void *base, const Field *fields) {
  for (const Field *f = fields; f->key; f++) {
    if (f->kind == 's') { free(*AT(base, f, char *)); *AT(base, f, char *) = NULL; }
    if (f->kind == 'o') free_strings(AT(base, f, char), f->sub);
  }
}

static void write_string(FILE *out, const char *s) {
  fputc('"', out);
  for (; s && *s; s++) {
    if (*s == '"' || *s == '\\') fprintf(out, "\\%c", *s);
    else if ((unsigned char)*s < 0x20) fprintf(out, "\\u%04x", *s);
    else fputc(*s, out);
  }
  fputc('"', out);
}

static void write_object(FILE *out, const void *base, const Field *fields, const Lansator *lansator) {
  fputc('{', out);
  for (const Field *f = fields; f->key; f++) {
    if (f != fields) fputc(',', out);
    write_string(out, f->key);
    fputc(':', out);
    switch (f->kind) {
      case 'i': fprintf(out, "%d", *AT(base, f, int)); break;
      case 'f': fprintf(out, "%.9g", *AT(base, f, float)); break;
      case 's': write_string(out, *AT(base, f, char *)); break;
      case 'o': write_object(out, AT(base, f, char), f->sub, NULL); break;
    }
  }
  if (lansator && lansator->slice_count > 0) { /* "s": [start, end, direction] per slice */
    fputs(",\"s\":[", out);
    for (int i = 0; i < lansator->slice_count; i++)
      fprintf(out, "%s[%d,%d,0]", i ? "," : "", lansator->slices[i].start_frame, lansator->slices[i].end_frame);
    fputc(']', out);
  }
  fputc('}', out);
}

static int save_lansator(const Lansator *l, const char *path) {
  FILE *out = fopen(path, "w");
  if (!out) return 0;
  write_object(out, l, LANSATOR_FIELDS, l);
  fputc('\n', out);
  return fclose(out) == 0;
}

static void skip_ws(const char **p) {
  while (**p == ' ' || **p == '\n' || **p == '\r' || **p == '\t') (*p)++;
}

static char *parse_string(const char **p) {
  char *out = malloc(strlen(*p) + 1), *o = out;
  for ((*p)++; **p && **p != '"'; (*p)++) {
    if (**p != '\\' || !(*p)[1]) { *o++ = **p; continue; }
    char c = *++(*p);
    if (c == 'u') {
      unsigned v = 0;
      if (sscanf(*p + 1, "%4x", &v) == 1) *p += 4;
      if (v < 0x80) *o++ = (char)v;
      else if (v < 0x800) { *o++ = (char)(0xC0 | v >> 6); *o++ = (char)(0x80 | (v & 0x3F)); }
      else { *o++ = (char)(0xE0 | v >> 12); *o++ = (char)(0x80 | (v >> 6 & 0x3F)); *o++ = (char)(0x80 | (v & 0x3F)); }
    } else {
      *o++ = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
    }
  }
  if (**p == '"') (*p)++;
  *o = 0;
  return out;
}

static void skip_value(const char **p) {
  int depth = 0;
  do {
    skip_ws(p);
    if (**p == '"') { free(parse_string(p)); continue; }
    if (**p == '{' || **p == '[') depth++;
    else if (**p == '}' || **p == ']') depth--;
    else if (depth == 0) { while (**p && !strchr(",}] \n\r\t", **p)) (*p)++; return; }
    (*p)++;
  } while (**p && depth > 0);
}

static int parse_slices(const char **p, Lansator *l) {
  int count = 0;
  Slice *slices = NULL;
  if (**p != '[') return 0;
  for ((*p)++, skip_ws(p); **p == '['; skip_ws(p)) {
    slices = realloc(slices, (count + 1) * sizeof(Slice));
    slices[count].start_frame = (int)strtol(*p + 1, (char **)p, 10);
    skip_ws(p);
    slices[count].end_frame = **p == ',' ? (int)strtol(*p + 1, (char **)p, 10) : 0;
    while (**p && **p != ']') (*p)++; /* the direction is not kept */
    if (**p) (*p)++;
    count++;
    skip_ws(p);
    if (**p == ',') (*p)++;
  }
  if (**p == ']') (*p)++;
  free(l->slices);
  l->slices = slices;
  l->slice_count = count;
  return 1;
}

/* Reads the object at *p into base; keys it doesn't know are skipped, and with `lansator` set, the
 * "fy" object's keys are read as top-level ones. */
static int parse_object(const char **p, void *base, const Field *fields, Lansator *lansator) {
  skip_ws(p);
  if (**p != '{') return 0;
  (*p)++;
  for (skip_ws(p); **p == '"'; skip_ws(p)) {
    char *key = parse_string(p);
    const Field *f = fields;
    while (f->key && strcmp(f->key, key)) f++;
    skip_ws(p);
    if (**p == ':') (*p)++;
    skip_ws(p);
    if (lansator && !strcmp(key, "s")) parse_slices(p, lansator);
    else if (lansator && !strcmp(key, "fy") && **p == '{') parse_object(p, base, fields, lansator);
    else if (f->key && f->kind == 'i' && (**p == '-' || (**p >= '0' && **p <= '9'))) *AT(base, f, int) = (int)strtod(*p, (char **)p);
    else if (f->key && f->kind == 'f' && (**p == '-' || (**p >= '0' && **p <= '9'))) *AT(base, f, float) = strtof(*p, (char **)p);
    else if (f->key && f->kind == 's' && **p == '"') { free(*AT(base, f, char *)); *AT(base, f, char *) = parse_string(p); }
    else if (f->key && f->kind == 'o' && **p == '{') parse_object(p, AT(base, f, char), f->sub, NULL);
    else skip_value(p);
    free(key);
    skip_ws(p);
    if (**p == ',') (*p)++;
  }
  if (**p != '}') return 0;
  (*p)++;
  return 1;
}

static int load_lansator(Lansator *l, const char *json) {
  const char *p = json;
  return parse_object(&p, l, LANSATOR_FIELDS, l);
}

static char *read_file(const char *path) {
  FILE *in = fopen(path, "rb");
  if (!in) return NULL;
  fseek(in, 0, SEEK_END);
  long size = ftell(in);
  fseek(in, 0, SEEK_SET);
  char *buf = malloc(size + 1);
  size_t n = fread(buf, 1, size, in);
  buf[n] = 0;
  fclose(in);
  return buf;
}

static void free_lansator(Lansator *l) {
  free_strings(l, LANSATOR_FIELDS);
  free(l->slices);
}

/* ---- Lansator's JNI members ---- */
static char *dup_jstring(JNIEnv *env, jstring s) {
  if (s == NULL) return NULL;
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  char *copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return copy;
}

static void set_string(JNIEnv *env, char **field, jstring s) {
  free(*field);
  *field = dup_jstring(env, s);
}

#define LANSATOR_GET(Name, jtype, field) \
  JNIEXPORT jtype JNICALL Java_beltevik_vislib_Lansator_##Name(JNIEnv *env, jclass c, jlong p) { \
    return (jtype)H(Lansator, p)->field; }
#define LANSATOR_SET(Name, jtype, field) \
  JNIEXPORT void JNICALL Java_beltevik_vislib_Lansator_##Name(JNIEnv *env, jclass c, jlong p, jtype v) { \
    H(Lansator, p)->field = v; }
#define LANSATOR_GET_STRING(Name, field) \
  JNIEXPORT jstring JNICALL Java_beltevik_vislib_Lansator_##Name(JNIEnv *env, jclass c, jlong p) { \
    return (*env)->NewStringUTF(env, H(Lansator, p)->field ? H(Lansator, p)->field : ""); }
#define LANSATOR_SET_STRING(Name, field) \
  JNIEXPORT void JNICALL Java_beltevik_vislib_Lansator_##Name(JNIEnv *env, jclass c, jlong p, jstring v) { \
    set_string(env, &H(Lansator, p)->field, v); }

JNIEXPORT jlong JNICALL Java_beltevik_vislib_Lansator_new_1Lansator(JNIEnv *env, jclass c) {
  return J(calloc(1, sizeof(Lansator)));
}

JNIEXPORT void JNICALL Java_beltevik_vislib_Lansator_delete_1Lansator(JNIEnv *env, jclass c, jlong p) {
  free_lansator(H(Lansator, p));
  free(H(Lansator, p));
}

/* Defaults: the state of a new Lansator (zeros, empty strings, no slices). */
JNIEXPORT void JNICALL Java_beltevik_vislib_Lansator_setDefaultValues(JNIEnv *env, jclass c, jlong p) {
  free_lansator(H(Lansator, p));
  memset(H(Lansator, p), 0, sizeof(Lansator));
}

JNIEXPORT jboolean JNICALL Java_beltevik_vislib_Lansator_saveToMagicFile(JNIEnv *env, jclass c, jlong p, jstring path) {
  char *file = dup_jstring(env, path);
  int ok = save_lansator(H(Lansator, p), file);
  free(file);
  return ok;
}

JNIEXPORT jboolean JNICALL Java_beltevik_vislib_Lansator_loadFromMagicFile(JNIEnv *env, jclass c, jlong p, jstring path) {
  char *file = dup_jstring(env, path), *json = read_file(file);
  int ok = json != NULL && load_lansator(H(Lansator, p), json);
  free(json);
  free(file);
  return ok;
}

LANSATOR_GET(getGravityX, jfloat, gravity_x)
LANSATOR_GET(getGravityY, jfloat, gravity_y)
LANSATOR_GET(getCurvature, jfloat, curvature)
LANSATOR_GET(wasRecordedUsingFrontCamera, jboolean, front_camera)
LANSATOR_SET(setWhetherRecordedWithFrontCamera, jboolean, front_camera)
LANSATOR_GET(getNumberOfStabilizedFrames, jint, stabilized_frames)
LANSATOR_GET(getNumberOfProcessedFrames, jint, processed_frames)
LANSATOR_GET(getStabilizationDataFrameOffset, jint, stabilization_offset)
LANSATOR_GET(getNumberOfSlices, jint, slice_count)
LANSATOR_GET(getStartFrame, jint, start_frame)
LANSATOR_SET(setStartFrame, jint, start_frame)
LANSATOR_GET(getEndFrame, jint, end_frame)
LANSATOR_SET(setEndFrame, jint, end_frame)
LANSATOR_GET(getThumbnailIndex, jint, thumbnail_index)
LANSATOR_SET(setThumbnailIndex, jint, thumbnail_index)
LANSATOR_GET(isLoopClosed, jboolean, loop_closed)
LANSATOR_SET(setLoopClosed, jboolean, loop_closed)
LANSATOR_GET(getNumberOfCameraFrames, jint, number_of_camera_frames)
LANSATOR_SET(setNumberOfCameraFrames, jint, number_of_camera_frames)
LANSATOR_SET(setMaxNumberFrames, jint, max_number_frames)
LANSATOR_SET(setMaxReadyForMoreMediaDataCheckFails, jint, max_ready_fails)
LANSATOR_SET(setCameraFPSIndicatorFrameWindowSize, jint, camera_fps_window)
LANSATOR_SET(setPostProcessingWidth, jint, post_processing_width)
LANSATOR_SET(setStabilizationSmoothingIterations, jint, smoothing_iterations)
LANSATOR_SET(setStabilizationSmoothingRange, jint, smoothing_range)
LANSATOR_SET(setMaxStabilizationMotion, jint, max_stabilization_motion)
LANSATOR_SET(setMaxLowFPSISOValue, jint, max_low_fps_iso)
LANSATOR_SET(setMinHighFPSISOValue, jint, min_high_fps_iso)
LANSATOR_SET(setNumFramesToCrop, jint, num_frames_to_crop)
LANSATOR_SET(setCurrentVersionNumber, jint, current_version)
LANSATOR_SET(setMJPEGVideoFPS, jint, mjpeg_fps)
LANSATOR_SET(setH264RecordingVideoFPS, jint, h264_recording_fps)
LANSATOR_SET(setH264UploadVideoFPS, jint, h264_upload_fps)
LANSATOR_SET(setApplyFaceDetectionForStabilization, jboolean, face_detection)
LANSATOR_SET(setWriteMJPEGLansatorUsingGPU, jboolean, mjpeg_using_gpu)
LANSATOR_SET(setEnableStandardUnsharpenFilter, jboolean, unsharpen_filter)
LANSATOR_SET(setWasRecordedInNightMode, jboolean, night_mode)
LANSATOR_SET(setReadyForMoreMediaDataSleepTime, jfloat, ready_sleep_time)
LANSATOR_SET(setMaxStabilizationAngle, jfloat, max_stabilization_angle)
LANSATOR_SET(setLansatorQuality, jfloat, quality)
LANSATOR_SET(setAverageISOValue, jfloat, average_iso)
LANSATOR_SET_STRING(setCameraFile, camera_file)
LANSATOR_SET_STRING(setProcessedFile, processed_file)
LANSATOR_SET_STRING(setOffsetsFile, offsets_file)
LANSATOR_SET_STRING(setMotionFile, motion_file)
LANSATOR_GET_STRING(getDeviceID, device_id)
LANSATOR_SET_STRING(setDeviceID, device_id)
LANSATOR_GET_STRING(getUniqueDeviceID, unique_device_id)
LANSATOR_SET_STRING(setUniqueDeviceID, unique_device_id)
LANSATOR_SET_STRING(setAppVersionUsedToRecord, app_version_record)
LANSATOR_SET_STRING(setAppVersionUsedToUpload, app_version_upload)
LANSATOR_GET_STRING(getSelectedFilterID, filter_id)
LANSATOR_SET_STRING(setSelectedFilterID, filter_id)
LANSATOR_GET_STRING(getSelectedFilterParameter, filter_parameter)
LANSATOR_SET_STRING(setSelectedFilterParameter, filter_parameter)
LANSATOR_GET_STRING(getListOfAdjustmentFilters, adjustment_filters)
LANSATOR_SET_STRING(setListOfAdjustmentFilters, adjustment_filters)
LANSATOR_GET_STRING(getListOfAdjustmentFilterParameters, adjustment_filter_parameters)
LANSATOR_SET_STRING(setListOfAdjustmentFilterParameters, adjustment_filter_parameters)

static void set_size(JNIEnv *env, jobject size, int width, int height) {
  jclass k = (*env)->GetObjectClass(env, size);
  (*env)->SetFloatField(env, size, (*env)->GetFieldID(env, k, "width", "F"), (jfloat)width);
  (*env)->SetFloatField(env, size, (*env)->GetFieldID(env, k, "height", "F"), (jfloat)height);
}

JNIEXPORT void JNICALL Java_beltevik_vislib_Lansator_getCameraSize(JNIEnv *env, jclass c, jlong p, jobject size) {
  set_size(env, size, H(Lansator, p)->camera_width, H(Lansator, p)->camera_height);
}

JNIEXPORT void JNICALL Java_beltevik_vislib_Lansator_getProcessedSize(JNIEnv *env, jclass c, jlong p, jobject size) {
  set_size(env, size, H(Lansator, p)->processed_width, H(Lansator, p)->processed_height);
}

/* A copy of slice i, owned by the Java LansatorSlice. */
JNIEXPORT jlong JNICALL Java_beltevik_vislib_Lansator_getSlice(JNIEnv *env, jclass c, jlong p, jint i) {
  Slice *slice = calloc(1, sizeof(Slice));
  if (i >= 0 && i < H(Lansator, p)->slice_count) *slice = H(Lansator, p)->slices[i];
  return J(slice);
}

/* The Lansator's own placemark; the Java LansatorPlacemark borrows it. */
JNIEXPORT jlong JNICALL Java_beltevik_vislib_Lansator_getPlacemark(JNIEnv *env, jclass c, jlong p) {
  return J(&H(Lansator, p)->placemark);
}

/* ---- LansatorSlice ---- */
JNIEXPORT jint JNICALL Java_beltevik_vislib_LansatorSlice_getStart_1frame(JNIEnv *env, jclass c, jlong p) {
  return H(Slice, p)->start_frame;
}

JNIEXPORT jint JNICALL Java_beltevik_vislib_LansatorSlice_getEnd_1frame(JNIEnv *env, jclass c, jlong p) {
  return H(Slice, p)->end_frame;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorSlice_delete_1LansatorSlice(JNIEnv *env, jclass c, jlong p) {
  free(H(Slice, p));
}

/* ---- LansatorPlacemark / LansatorAddress ---- */
JNIEXPORT jfloat JNICALL Java_beltevik_vislib_LansatorPlacemark_getLatitude(JNIEnv *env, jclass c, jlong p) {
  return H(Placemark, p)->latitude;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorPlacemark_setLatitude(JNIEnv *env, jclass c, jlong p, jfloat v) {
  H(Placemark, p)->latitude = v;
}

JNIEXPORT jfloat JNICALL Java_beltevik_vislib_LansatorPlacemark_getLongitude(JNIEnv *env, jclass c, jlong p) {
  return H(Placemark, p)->longitude;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorPlacemark_setLongitude(JNIEnv *env, jclass c, jlong p, jfloat v) {
  H(Placemark, p)->longitude = v;
}

JNIEXPORT jstring JNICALL Java_beltevik_vislib_LansatorPlacemark_getPreferred_1location(JNIEnv *env, jclass c, jlong p) {
  return (*env)->NewStringUTF(env, H(Placemark, p)->preferred_location ? H(Placemark, p)->preferred_location : "");
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorPlacemark_setPreferred_1location(JNIEnv *env, jclass c, jlong p, jstring v) {
  set_string(env, &H(Placemark, p)->preferred_location, v);
}

static char *dup_or_null(const char *s) {
  return s ? strdup(s) : NULL;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorPlacemark_setAddress(JNIEnv *env, jclass c, jlong p, jlong a) {
  Address *to = &H(Placemark, p)->address, *from = H(Address, a);
  if (to == from) return;
  free_strings(to, ADDRESS_FIELDS);
  to->locality = dup_or_null(from->locality);
  to->country = dup_or_null(from->country);
}

JNIEXPORT jlong JNICALL Java_beltevik_vislib_LansatorAddress_new_1LansatorAddress(JNIEnv *env, jclass c) {
  return J(calloc(1, sizeof(Address)));
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorAddress_delete_1LansatorAddress(JNIEnv *env, jclass c, jlong p) {
  free_strings(H(Address, p), ADDRESS_FIELDS);
  free(H(Address, p));
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorAddress_setLocality(JNIEnv *env, jclass c, jlong p, jstring v) {
  set_string(env, &H(Address, p)->locality, v);
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorAddress_setCountry(JNIEnv *env, jclass c, jlong p, jstring v) {
  set_string(env, &H(Address, p)->country, v);
}

/* ---- FrameBlender: keeps the tweening file, sizes, indexing offset and loop it is given ---- */
typedef struct {
  char *tweening_file;
  int camera_width, camera_height, processed_width, processed_height, indexing_offset, loop_closed,
      loop_start, loop_end;
  float scale;
} Blender;

JNIEXPORT jlong JNICALL Java_beltevik_vislib_FrameBlender_new_1FrameBlender(JNIEnv *env, jclass c) {
  return J(calloc(1, sizeof(Blender)));
}

JNIEXPORT void JNICALL Java_beltevik_vislib_FrameBlender_delete_1FrameBlender(JNIEnv *env, jclass c, jlong p) {
  free(H(Blender, p)->tweening_file);
  free(H(Blender, p));
}

/* Accepted when the tweening file can be read. */
JNIEXPORT jboolean JNICALL Java_beltevik_vislib_FrameBlender_setTweeningFileAndSizes(JNIEnv *env, jclass c,
    jlong p, jstring file, jint cw, jint ch, jint pw, jint ph, jfloat scale) {
  Blender *b = H(Blender, p);
  set_string(env, &b->tweening_file, file);
  b->camera_width = cw;
  b->camera_height = ch;
  b->processed_width = pw;
  b->processed_height = ph;
  b->scale = scale;
  FILE *in = b->tweening_file ? fopen(b->tweening_file, "rb") : NULL;
  if (in) fclose(in);
  return in != NULL;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_FrameBlender_setIndexingOffset(JNIEnv *env, jclass c, jlong p, jint offset) {
  H(Blender, p)->indexing_offset = offset;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_FrameBlender_setLoopClosed(JNIEnv *env, jclass c, jlong p,
    jboolean closed, jint start, jint end) {
  H(Blender, p)->loop_closed = closed;
  H(Blender, p)->loop_start = start;
  H(Blender, p)->loop_end = end;
}

/* ---- IMUData: the motion data file; the stand-in keeps its bytes ---- */
typedef struct { char *data; } Motion;

JNIEXPORT jlong JNICALL Java_beltevik_vislib_IMUData_new_1IMUData(JNIEnv *env, jclass c) {
  return J(calloc(1, sizeof(Motion)));
}

JNIEXPORT void JNICALL Java_beltevik_vislib_IMUData_delete_1IMUData(JNIEnv *env, jclass c, jlong p) {
  free(H(Motion, p)->data);
  free(H(Motion, p));
}

JNIEXPORT jboolean JNICALL Java_beltevik_vislib_IMUData_loadFromFile(JNIEnv *env, jclass c, jlong p, jstring path) {
  char *file = dup_jstring(env, path);
  free(H(Motion, p)->data);
  H(Motion, p)->data = read_file(file);
  free(file);
  return H(Motion, p)->data != NULL;
}

/* ---- LansatorProcessorWrapper / LansatorProcessorJob: the job reads the capture's description
 * (the magic JSON above) and its recorded video (camera_file, beside the output path), and writes
 * the processed description to the output path. Nothing is stabilised or dropped here, so every
 * recorded frame is a processed frame, in one slice spanning them: the slice video
 * (lansator_h264_0.mp4) holds the recorded frames, and tween.magic a line for each frame (its
 * index and no motion to the next). Frame count and size are read from the video's MP4 boxes:
 * the sample count (stsz) and the width and height (tkhd) of its video track. ---- */
typedef struct { int frames, width, height; } VideoInfo;

static unsigned long be32(const unsigned char *b) {
  return (unsigned long)b[0] << 24 | (unsigned long)b[1] << 16 | (unsigned long)b[2] << 8 | b[3];
}

/* Reads the boxes between start and end; a track counts when its tkhd gives it a size. */
static void read_boxes(FILE *in, long start, long end, VideoInfo *video) {
  unsigned char b[16];
  for (long at = start; at + 8 <= end; ) {
    if (fseek(in, at, SEEK_SET) || fread(b, 1, 8, in) != 8) return;
    long size = (long)be32(b), body = at + 8;
    if (size == 1) { /* 64-bit size */
      if (fread(b + 8, 1, 8, in) != 8) return;
      size = (long)((unsigned long long)be32(b + 8) << 32 | be32(b + 12));
      body += 8;
    } else if (size == 0) {
      size = end - at;
    }
    if (size < body - at || at + size > end) return;
    if (!memcmp(b + 4, "trak", 4)) {
      VideoInfo track = {0, 0, 0};
      read_boxes(in, body, at + size, &track);
      if (track.width > 0) *video = track;
    } else if (!memcmp(b + 4, "moov", 4) || !memcmp(b + 4, "mdia", 4) || !memcmp(b + 4, "minf", 4)
        || !memcmp(b + 4, "stbl", 4)) {
      read_boxes(in, body, at + size, video);
    } else if (!memcmp(b + 4, "tkhd", 4) && fread(b, 1, 1, in) == 1
        && !fseek(in, body + (b[0] == 1 ? 88 : 76), SEEK_SET) && fread(b, 1, 8, in) == 8) {
      video->width = (int)(be32(b) >> 16); /* 16.16 fixed point */
      video->height = (int)(be32(b + 4) >> 16);
    } else if (!memcmp(b + 4, "stsz", 4) && fread(b, 1, 12, in) == 12) {
      video->frames = (int)be32(b + 8);
    }
    at += size;
  }
}

static int copy_file(const char *from, const char *to) {
  FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
  char buf[65536];
  size_t n;
  int ok = out != NULL;
  while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) ok = fwrite(buf, 1, n, out) == n;
  if (in) fclose(in);
  if (out && fclose(out)) ok = 0;
  return ok;
}

/* path of name in the directory of file */
static char *beside(const char *file, const char *name) {
  const char *slash = strrchr(file, '/');
  size_t dir = slash ? (size_t)(slash - file + 1) : 0;
  char *path = malloc(dir + strlen(name) + 1);
  memcpy(path, file, dir);
  strcpy(path + dir, name);
  return path;
}

typedef struct {
  Lansator lansator;
  char *output;
  jobject self;
  int cancelled;
} ProcessorJob;

JNIEXPORT jlong JNICALL Java_beltevik_vislib_LansatorProcessorWrapper_prepareJob(JNIEnv *env, jclass c,
    jobject json, jstring output, jboolean delete_on_success, jboolean delete_on_failure, jboolean hybrid,
    jint zoom_mode, jboolean save_results, jboolean metrics) {
  if (json == NULL || output == NULL) return 0;
  jstring text = (*env)->CallObjectMethod(env, json,
      (*env)->GetMethodID(env, (*env)->GetObjectClass(env, json), "toString", "()Ljava/lang/String;"));
  char *chars = dup_jstring(env, text);
  ProcessorJob *job = calloc(1, sizeof(ProcessorJob));
  int ok = chars != NULL && load_lansator(&job->lansator, chars);
  free(chars);
  if (!ok) {
    free_lansator(&job->lansator);
    free(job);
    return 0;
  }
  job->output = dup_jstring(env, output);
  return J(job);
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorProcessorJob_registerSelf(JNIEnv *env, jclass c, jlong p, jobject self) {
  H(ProcessorJob, p)->self = (*env)->NewGlobalRef(env, self);
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorProcessorJob_cancel(JNIEnv *env, jclass c, jlong p) {
  H(ProcessorJob, p)->cancelled = 1;
}

JNIEXPORT jboolean JNICALL Java_beltevik_vislib_LansatorProcessorJob_startProcessing(JNIEnv *env, jclass c, jlong p) {
  ProcessorJob *job = H(ProcessorJob, p);
  Lansator *l = &job->lansator;
  jclass k = (*env)->GetObjectClass(env, job->self);
  if (job->cancelled) {
    (*env)->CallVoidMethod(env, job->self, (*env)->GetMethodID(env, k, "notifyCancelled", "()V"));
    return JNI_FALSE;
  }
  VideoInfo video = {0, 0, 0};
  char *camera = beside(job->output, l->camera_file ? l->camera_file : "");
  char *slice = beside(job->output, "lansator_h264_0.mp4"), *tween = beside(job->output, "tween.magic");
  FILE *in = l->camera_file && *l->camera_file ? fopen(camera, "rb") : NULL;
  if (in) {
    fseek(in, 0, SEEK_END);
    read_boxes(in, 0, ftell(in), &video);
    fclose(in);
  }
  FILE *out = video.frames > 0 && video.width > 0 && copy_file(camera, slice) ? fopen(tween, "w") : NULL;
  for (int i = 0; out && i < video.frames; i++) fprintf(out, "%d 0 0\n", i);
  int ok = out != NULL && fclose(out) == 0;
  free(camera);
  free(slice);
  free(tween);
  if (!ok) return JNI_FALSE;
  l->processed_frames = l->stabilized_frames = video.frames;
  l->slices = realloc(l->slices, sizeof(Slice));
  l->slices[0].start_frame = 0;
  l->slices[0].end_frame = video.frames - 1;
  l->slice_count = 1;
  l->processed_width = l->camera_width = video.width;
  l->processed_height = l->camera_height = video.height;
  if (!save_lansator(l, job->output)) return JNI_FALSE;
  (*env)->CallVoidMethod(env, job->self, (*env)->GetMethodID(env, k, "setProgress", "(D)V"), 1.0);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorProcessorJob_deleteNative(JNIEnv *env, jclass c, jlong p) {
  ProcessorJob *job = H(ProcessorJob, p);
  if (job->self) (*env)->DeleteGlobalRef(env, job->self);
  free_lansator(&job->lansator);
  free(job->output);
  free(job);
}

/* ---- LansatorDataBundle: keeps the handles it is given and hands them back ---- */
typedef struct {
  jlong lansator, frame_blender;
} DataBundle;

JNIEXPORT jlong JNICALL Java_beltevik_vislib_LansatorDataBundle_new_1LansatorDataBundle(JNIEnv *env, jclass c) {
  return J(calloc(1, sizeof(DataBundle)));
}

JNIEXPORT void JNICALL Java_beltevik_vislib_LansatorDataBundle_delete_1LansatorDataBundle(JNIEnv *env, jclass c, jlong p) {
  free(H(DataBundle, p));
}

/* LansatorContainerType.PROCESSED (1) once its Lansator has processed frames, else RECORDED (0) */
JNIEXPORT jint JNICALL Java_beltevik_vislib_LansatorDataBundle_getContainerType(JNIEnv *env, jclass c, jlong p) {
  jlong l = H(DataBundle, p)->lansator;
  return l && H(Lansator, l)->processed_frames > 0 ? 1 : 0;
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

/* ---- ARAndroidImageSource: the frame's layout and camera values, kept for the Java peer.
 * There is no GL here, so no texture is ever made (id 0, hasTexture false); bytes are copied
 * out of the frame's buffer, resampled to the size asked for (nearest pixel). ---- */
typedef struct {
  jobject parent, data;
  double timestamp, exposure, skew, fov;
  int format, oes, width, height, row_stride, pixel_stride, iso;
  int crop_x, crop_y, crop_w, crop_h;
} ImageSource;

static jlong new_image_source(JNIEnv *env, jobject parent, double ts, int format, int oes, int w, int h,
    int row_stride, int pixel_stride, jobject data, int cx, int cy, int cw, int ch) {
  ImageSource *s = calloc(1, sizeof(ImageSource));
  s->parent = parent ? (*env)->NewGlobalRef(env, parent) : NULL;
  s->data = data ? (*env)->NewGlobalRef(env, data) : NULL;
  s->timestamp = ts;
  s->format = format;
  s->oes = oes;
  s->width = w;
  s->height = h;
  s->row_stride = row_stride;
  s->pixel_stride = pixel_stride;
  s->crop_x = cx;
  s->crop_y = cy;
  s->crop_w = cw;
  s->crop_h = ch;
  return J(s);
}

JNIEXPORT jlong JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_new_1ARAndroidImageSource_1_1SWIG_10(
    JNIEnv *env, jclass c, jobject parent, jdouble ts, jint format, jboolean oes, jint w, jint h, jint rs, jint ps) {
  return new_image_source(env, parent, ts, format, oes, w, h, rs, ps, NULL, 0, 0, w, h);
}

/* RGBA bytes */
JNIEXPORT jlong JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_new_1ARAndroidImageSource_1_1SWIG_11(
    JNIEnv *env, jclass c, jobject parent, jdouble ts, jobject bb, jint w, jint h, jint rs, jint ps) {
  return new_image_source(env, parent, ts, 1 /* PixelFormat.RGBA_8888 */, 0, w, h, rs, ps, bb, 0, 0, w, h);
}

JNIEXPORT jlong JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_new_1ARAndroidImageSource_1_1SWIG_12(
    JNIEnv *env, jclass c, jobject parent, jdouble ts, jint format, jboolean oes, jint w, jint h, jint rs, jobject bb,
    jint cx, jint cy, jint cw, jint ch) {
  return new_image_source(env, parent, ts, format, oes, w, h, rs, 1, bb, cx, cy, cw, ch);
}

JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_delete_1ARAndroidImageSource(
    JNIEnv *env, jclass c, jlong p) {
  ImageSource *s = H(ImageSource, p);
  if (s->parent) (*env)->DeleteGlobalRef(env, s->parent);
  if (s->data) (*env)->DeleteGlobalRef(env, s->data);
  free(s);
}

static jobject new_size(JNIEnv *env, int w, int h) {
  jclass k = (*env)->FindClass(env, "android/util/Size");
  return (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "(II)V"), w, h);
}

static int size_field(JNIEnv *env, jobject size, const char *getter) {
  return (*env)->CallIntMethod(env, size, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, size), getter, "()I"));
}

JNIEXPORT jobject JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1getJavaParent(
    JNIEnv *env, jclass c, jlong p) {
  return H(ImageSource, p)->parent;
}

JNIEXPORT jboolean JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1hasCameraTexture(
    JNIEnv *env, jclass c, jlong p) {
  return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1getCameraTexture(
    JNIEnv *env, jclass c, jlong p) {
  return 0;
}

JNIEXPORT jboolean JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1hasCameraImage(
    JNIEnv *env, jclass c, jlong p) {
  return H(ImageSource, p)->data != NULL;
}

/* plane 0 keeps the size; the chroma planes of a YUV frame are half as wide and high */
JNIEXPORT jobject JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1mapSize(
    JNIEnv *env, jclass c, jlong p, jobject size, jint plane) {
  int w = size_field(env, size, "getWidth"), h = size_field(env, size, "getHeight");
  return plane > 0 ? new_size(env, w / 2, h / 2) : new_size(env, w, h);
}

JNIEXPORT jobject JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1getImageSize(
    JNIEnv *env, jclass c, jlong p) {
  ImageSource *s = H(ImageSource, p);
  return new_size(env, s->crop_w, s->crop_h);
}

JNIEXPORT jobject JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1getTextureSize(
    JNIEnv *env, jclass c, jlong p) {
  ImageSource *s = H(ImageSource, p);
  return new_size(env, s->crop_w, s->crop_h);
}

JNIEXPORT jboolean JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1hasTexture_1_1SWIG_10(
    JNIEnv *env, jclass c, jlong p, jobject size, jint plane, jint internal_format) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1hasTexture_1_1SWIG_11(
    JNIEnv *env, jclass c, jlong p, jobject size, jint plane) {
  return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1getTexture_1_1SWIG_10(
    JNIEnv *env, jclass c, jlong p, jobject size, jint plane, jint internal_format) {
  return 0;
}

JNIEXPORT jint JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1getTexture_1_1SWIG_11(
    JNIEnv *env, jclass c, jlong p, jobject size, jint plane) {
  return 0;
}

/* Copies plane `plane` of the (cropped) frame into out at the size asked for. NV21: plane 0 is
 * Y (1 byte a pixel), plane 1 the interleaved VU pairs at half size; RGBA: 4 bytes a pixel. */
static void copy_bytes(JNIEnv *env, ImageSource *s, jobject out, jobject size, int plane) {
  if (s->data == NULL || out == NULL) return;
  unsigned char *src = (*env)->GetDirectBufferAddress(env, s->data);
  unsigned char *dst = (*env)->GetDirectBufferAddress(env, out);
  jlong src_len = (*env)->GetDirectBufferCapacity(env, s->data), dst_len = (*env)->GetDirectBufferCapacity(env, out);
  if (src == NULL || dst == NULL) return;
  int rgba = s->format == 1;
  int bpp = rgba ? 4 : (plane > 0 ? 2 : 1);
  int div = (!rgba && plane > 0) ? 2 : 1;
  int stride = rgba ? (s->row_stride > 0 ? s->row_stride : s->width * 4) : (s->row_stride > 0 ? s->row_stride : s->width);
  long base = (!rgba && plane > 0) ? (long)stride * s->height : 0;
  int ow = size_field(env, size, "getWidth"), oh = size_field(env, size, "getHeight");
  int sw = s->crop_w / div, sh = s->crop_h / div;
  if (ow <= 0 || oh <= 0 || sw <= 0 || sh <= 0) return;
  for (int y = 0; y < oh; y++) {
    int sy = s->crop_y / div + y * sh / oh;
    for (int x = 0; x < ow; x++) {
      int sx = s->crop_x / div + x * sw / ow;
      long from = base + (long)sy * stride + (long)sx * bpp;
      long to = ((long)y * ow + x) * bpp;
      if (from + bpp <= src_len && to + bpp <= dst_len) memcpy(dst + to, src + from, bpp);
    }
  }
}

JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1getBytes_1_1SWIG_10(
    JNIEnv *env, jclass c, jlong p, jobject out, jobject size, jint plane, jint format) {
  copy_bytes(env, H(ImageSource, p), out, size, plane);
}

JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1getBytes_1_1SWIG_11(
    JNIEnv *env, jclass c, jlong p, jobject out, jobject size, jint plane) {
  copy_bytes(env, H(ImageSource, p), out, size, plane);
}

/* nothing is cached or derived without GL */
JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1releaseCachedResources(
    JNIEnv *env, jclass c, jlong p) {}
JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1releaseDerivedGLResources(
    JNIEnv *env, jclass c, jlong p) {}

JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARAndroidImageSource_1dumpStatistics(
    JNIEnv *env, jclass c, jlong p) {
  ImageSource *s = H(ImageSource, p);
  printf("ARAndroidImageSource %dx%d format %d at %.6f s\n", s->width, s->height, s->format, s->timestamp);
}

#define IMAGE_GET(Name, jtype, field) \
  JNIEXPORT jtype JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARImageSource_1get##Name( \
      JNIEnv *env, jclass c, jlong p) { return H(ImageSource, p)->field; }
#define IMAGE_SET(Name, jtype, field) \
  JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidImageSourceWrapperJNI_ARImageSource_1set##Name( \
      JNIEnv *env, jclass c, jlong p, jtype v) { H(ImageSource, p)->field = v; }
IMAGE_GET(Iso, jint, iso)
IMAGE_SET(Iso, jint, iso)
IMAGE_GET(Exposure, jdouble, exposure)
IMAGE_SET(Exposure, jdouble, exposure)
IMAGE_GET(RollingShutterSkew, jdouble, skew)
IMAGE_SET(RollingShutterSkew, jdouble, skew)
IMAGE_GET(HorizontalFieldOfView, jdouble, fov)
IMAGE_SET(HorizontalFieldOfView, jdouble, fov)
IMAGE_GET(Timestamp, jdouble, timestamp)

/* ---- AREngineGLHelper (capture): a handle only; there is no AR engine to give GL state to ---- */
typedef struct { int initialized; } GLHelper;

JNIEXPORT jlong JNICALL Java_com_beltevik_sdk_ar_impl_AREngineGLHelper_createNative(JNIEnv *env, jobject self) {
  return J(calloc(1, sizeof(GLHelper)));
}
JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_AREngineGLHelper_deleteNative(JNIEnv *env, jclass c, jlong p) {
  free(H(GLHelper, p));
}
JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_AREngineGLHelper_nativeInitialization(JNIEnv *env, jobject self, jlong p) {
  H(GLHelper, p)->initialized = 1;
}
JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_AREngineGLHelper_releaseResources__J(JNIEnv *env, jobject self, jlong p) {
  H(GLHelper, p)->initialized = 0;
}

/* ---- ARAndroidFrameModel: a frame's image source (its Java peer is the source's parent) and IMU source ---- */
typedef struct { jlong image, imu; } FrameModel;

JNIEXPORT jlong JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidFrameModel_createNative(JNIEnv *env, jobject self,
    jlong image, jlong imu) {
  FrameModel *m = calloc(1, sizeof(FrameModel));
  m->image = image;
  m->imu = imu;
  return J(m);
}
JNIEXPORT jobject JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidFrameModel_getImageNative(JNIEnv *env, jobject self, jlong p) {
  FrameModel *m = H(FrameModel, p);
  return m->image ? H(ImageSource, m->image)->parent : NULL;
}
JNIEXPORT jdouble JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidFrameModel_getTimestampNative(JNIEnv *env, jobject self, jlong p) {
  FrameModel *m = H(FrameModel, p);
  return m->image ? H(ImageSource, m->image)->timestamp : 0;
}
JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidFrameModel_setImageNative(JNIEnv *env, jobject self, jlong p,
    jlong image) {
  H(FrameModel, p)->image = image;
}
JNIEXPORT void JNICALL Java_com_beltevik_sdk_ar_impl_ARAndroidFrameModel_deleteNative(JNIEnv *env, jclass c, jlong p) {
  free(H(FrameModel, p));
}

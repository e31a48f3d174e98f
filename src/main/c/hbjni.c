/* JNI glue between com.mohamedrejeb.harfbuzz.core.HbNative and HarfBuzz (calls that 6.0.0 has). */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <hb.h>
#include <hb-ot.h>

#define FN(name) JNICALL Java_com_mohamedrejeb_harfbuzz_core_HbNative_##name
#define PTR(type, v) ((type *) (intptr_t) (v))

static jintArray ints(JNIEnv *env, const jint *values, jsize n) {
    jintArray out = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, out, 0, n, values);
    return out;
}

JNIEXPORT jlong FN(faceCreate)(JNIEnv *env, jclass cls, jbyteArray bytes) {
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    hb_blob_t *blob = hb_blob_create((const char *) data, n, HB_MEMORY_MODE_DUPLICATE, NULL, NULL);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    hb_face_t *face = hb_face_create(blob, 0);
    hb_blob_destroy(blob);
    if (hb_face_get_glyph_count(face) == 0) {
        hb_face_destroy(face);
        return 0;
    }
    return (jlong) (intptr_t) face;
}

JNIEXPORT jint FN(faceUpem)(JNIEnv *env, jclass cls, jlong face) {
    return hb_face_get_upem(PTR(hb_face_t, face));
}

JNIEXPORT jlong FN(fontCreate)(JNIEnv *env, jclass cls, jlong face) {
    return (jlong) (intptr_t) hb_font_create(PTR(hb_face_t, face));
}

JNIEXPORT void FN(fontDestroy)(JNIEnv *env, jclass cls, jlong font) {
    hb_font_destroy(PTR(hb_font_t, font));
}

/* Ascender and descender in font units. */
JNIEXPORT jintArray FN(fontExtents)(JNIEnv *env, jclass cls, jlong font) {
    hb_font_extents_t e;
    hb_font_get_h_extents(PTR(hb_font_t, font), &e);
    jint values[2] = {e.ascender, e.descender};
    return ints(env, values, 2);
}

JNIEXPORT jboolean FN(hasGlyph)(JNIEnv *env, jclass cls, jlong font, jint codePoint) {
    hb_codepoint_t glyph;
    return hb_font_get_nominal_glyph(PTR(hb_font_t, font), codePoint, &glyph);
}

typedef struct { char *s; size_t len, cap; } text_t;

static void put(text_t *t, const char *fmt, int count, const float *v) {
    char tmp[128];
    int n = snprintf(tmp, sizeof tmp, "%s", fmt);
    for (int i = 0; i < count; i++) n += snprintf(tmp + n, sizeof tmp - n, "%s%g", i ? " " : "", v[i]);
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->s = realloc(t->s, t->cap);
    }
    memcpy(t->s + t->len, tmp, n + 1);
    t->len += n;
}

static void move_to(hb_draw_funcs_t *f, void *t, hb_draw_state_t *st, float x, float y, void *u) {
    float v[] = {x, y}; put(t, "M", 2, v);
}
static void line_to(hb_draw_funcs_t *f, void *t, hb_draw_state_t *st, float x, float y, void *u) {
    float v[] = {x, y}; put(t, "L", 2, v);
}
static void quad_to(hb_draw_funcs_t *f, void *t, hb_draw_state_t *st, float cx, float cy, float x, float y, void *u) {
    float v[] = {cx, cy, x, y}; put(t, "Q", 4, v);
}
static void cubic_to(hb_draw_funcs_t *f, void *t, hb_draw_state_t *st,
                     float c1x, float c1y, float c2x, float c2y, float x, float y, void *u) {
    float v[] = {c1x, c1y, c2x, c2y, x, y}; put(t, "C", 6, v);
}
static void close_path(hb_draw_funcs_t *f, void *t, hb_draw_state_t *st, void *u) {
    put(t, "Z", 0, NULL);
}

static hb_draw_funcs_t *funcs;

/* Runs once, when the library loads: the draw funcs are shared by every thread. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    funcs = hb_draw_funcs_create();
    hb_draw_funcs_set_move_to_func(funcs, move_to, NULL, NULL);
    hb_draw_funcs_set_line_to_func(funcs, line_to, NULL, NULL);
    hb_draw_funcs_set_quadratic_to_func(funcs, quad_to, NULL, NULL);
    hb_draw_funcs_set_cubic_to_func(funcs, cubic_to, NULL, NULL);
    hb_draw_funcs_set_close_path_func(funcs, close_path, NULL, NULL);
    hb_draw_funcs_make_immutable(funcs);
    return JNI_VERSION_1_6;
}

/* The glyph's outline as SVG path data (M, L, Q, C, Z) in font units, y up. */
JNIEXPORT jstring FN(glyphPath)(JNIEnv *env, jclass cls, jlong font, jint glyph) {
    text_t t = {calloc(1, 1), 0, 1};
    hb_font_get_glyph_shape(PTR(hb_font_t, font), glyph, funcs, &t);
    jstring out = (*env)->NewStringUTF(env, t.s);
    free(t.s);
    return out;
}

/* Shapes text[offset, offset + length) in the context of the whole text, so clusters are UTF-16 indices of
 * the whole text. Returns glyph id, cluster, x advance, y advance, x offset, y offset per glyph, in font units. */
JNIEXPORT jintArray FN(shape)(JNIEnv *env, jclass cls, jlong font, jstring text, jint offset, jint length,
                              jboolean rtl, jstring language, jobjectArray tags, jintArray values) {
    hb_buffer_t *buf = hb_buffer_create();
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    hb_buffer_add_utf16(buf, (const uint16_t *) chars, (*env)->GetStringLength(env, text), offset, length);
    (*env)->ReleaseStringChars(env, text, chars);
    hb_buffer_set_direction(buf, rtl ? HB_DIRECTION_RTL : HB_DIRECTION_LTR);
    if (language) {
        const char *lang = (*env)->GetStringUTFChars(env, language, NULL);
        hb_buffer_set_language(buf, hb_language_from_string(lang, -1));
        (*env)->ReleaseStringUTFChars(env, language, lang);
    }
    hb_buffer_guess_segment_properties(buf);
    jsize nf = (*env)->GetArrayLength(env, tags);
    hb_feature_t *features = calloc(nf ? nf : 1, sizeof(hb_feature_t));
    jint *vals = (*env)->GetIntArrayElements(env, values, NULL);
    for (jsize i = 0; i < nf; i++) {
        jstring tag = (*env)->GetObjectArrayElement(env, tags, i);
        const char *s = (*env)->GetStringUTFChars(env, tag, NULL);
        features[i] = (hb_feature_t) {hb_tag_from_string(s, -1), vals[i], HB_FEATURE_GLOBAL_START, HB_FEATURE_GLOBAL_END};
        (*env)->ReleaseStringUTFChars(env, tag, s);
    }
    (*env)->ReleaseIntArrayElements(env, values, vals, JNI_ABORT);
    hb_shape(PTR(hb_font_t, font), buf, features, nf);
    free(features);
    unsigned int n;
    hb_glyph_info_t *info = hb_buffer_get_glyph_infos(buf, &n);
    hb_glyph_position_t *pos = hb_buffer_get_glyph_positions(buf, NULL);
    jint *out = malloc(sizeof(jint) * 6 * (n ? n : 1));
    for (unsigned int i = 0; i < n; i++) {
        jint *g = out + 6 * i;
        g[0] = info[i].codepoint; g[1] = info[i].cluster;
        g[2] = pos[i].x_advance; g[3] = pos[i].y_advance; g[4] = pos[i].x_offset; g[5] = pos[i].y_offset;
    }
    jintArray result = ints(env, out, 6 * n);
    free(out);
    hb_buffer_destroy(buf);
    return result;
}

/* The OT-SVG document that holds the glyph, or null. */
JNIEXPORT jbyteArray FN(svgDocument)(JNIEnv *env, jclass cls, jlong face, jint glyph) {
    hb_blob_t *blob = hb_ot_color_glyph_reference_svg(PTR(hb_face_t, face), glyph);
    unsigned int n;
    const char *data = hb_blob_get_data(blob, &n);
    jbyteArray out = NULL;
    if (n) {
        out = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) data);
    }
    hb_blob_destroy(blob);
    return out;
}

/* The glyph's COLR v0 layers: layer glyph id and CPAL colour index, pairwise. */
JNIEXPORT jintArray FN(colorLayers)(JNIEnv *env, jclass cls, jlong face, jint glyph) {
    unsigned int n = hb_ot_color_glyph_get_layers(PTR(hb_face_t, face), glyph, 0, NULL, NULL);
    hb_ot_color_layer_t *layers = calloc(n ? n : 1, sizeof(hb_ot_color_layer_t));
    hb_ot_color_glyph_get_layers(PTR(hb_face_t, face), glyph, 0, &n, layers);
    jint *out = malloc(sizeof(jint) * 2 * (n ? n : 1));
    for (unsigned int i = 0; i < n; i++) {
        out[2 * i] = layers[i].glyph;
        out[2 * i + 1] = layers[i].color_index;
    }
    jintArray result = ints(env, out, 2 * n);
    free(out);
    free(layers);
    return result;
}

/* The colours of CPAL palette 0 as ARGB. */
JNIEXPORT jintArray FN(paletteColors)(JNIEnv *env, jclass cls, jlong face) {
    unsigned int n = hb_ot_color_palette_get_colors(PTR(hb_face_t, face), 0, 0, NULL, NULL);
    hb_color_t *colors = calloc(n ? n : 1, sizeof(hb_color_t));
    hb_ot_color_palette_get_colors(PTR(hb_face_t, face), 0, 0, &n, colors);
    jint *out = malloc(sizeof(jint) * (n ? n : 1));
    for (unsigned int i = 0; i < n; i++) {
        hb_color_t c = colors[i];
        out[i] = (jint) ((uint32_t) hb_color_get_alpha(c) << 24 | (uint32_t) hb_color_get_red(c) << 16 |
                         (uint32_t) hb_color_get_green(c) << 8 | hb_color_get_blue(c));
    }
    jintArray result = ints(env, out, n);
    free(out);
    free(colors);
    return result;
}

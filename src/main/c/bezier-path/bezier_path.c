/*
 * bezier-path: the native side of com.renlenex.draw.util.math.bezier.Path.
 * A path is kept flattened, as a polyline with the distance along the path at each point, so its
 * length, the position and tangent at a distance, and the y for an x are quick to find.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    float x, y, d; /* d: distance along the path from its start */
} Point;

typedef struct {
    Point *pts;
    int n, cap;
    float cx, cy;    /* current point */
    int has_segment; /* a line or curve was added */
} BezierPath;

static void add_point(BezierPath *p, float x, float y, float d) {
    if (p->n == p->cap) {
        p->cap = p->cap ? p->cap * 2 : 64;
        p->pts = realloc(p->pts, sizeof(Point) * p->cap);
    }
    p->pts[p->n].x = x;
    p->pts[p->n].y = y;
    p->pts[p->n].d = d;
    p->n++;
}

static float last_distance(const BezierPath *p) {
    return p->n ? p->pts[p->n - 1].d : 0.f;
}

/* Adds a line from the current point, starting the polyline there if it is empty. */
static void line_to(BezierPath *p, float x, float y) {
    if (p->n == 0) add_point(p, p->cx, p->cy, 0.f);
    const Point *last = &p->pts[p->n - 1];
    add_point(p, x, y, last->d + hypotf(x - last->x, y - last->y));
    p->cx = x;
    p->cy = y;
}

JNIEXPORT jlong JNICALL
Java_com_renlenex_draw_util_math_bezier_Path_createPath(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(BezierPath));
}

JNIEXPORT jboolean JNICALL
Java_com_renlenex_draw_util_math_bezier_Path_nativeIsEmpty(JNIEnv *env, jobject obj, jlong handle) {
    return ((BezierPath *) (intptr_t) handle)->has_segment ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jfloat JNICALL
Java_com_renlenex_draw_util_math_bezier_Path_nativeGetLength(JNIEnv *env, jobject obj, jlong handle) {
    return last_distance((BezierPath *) (intptr_t) handle);
}

JNIEXPORT void JNICALL
Java_com_renlenex_draw_util_math_bezier_Path_nativeMoveTo(JNIEnv *env, jobject obj, jlong handle, jfloat x, jfloat y) {
    BezierPath *p = (BezierPath *) (intptr_t) handle;
    /* A later move joins the polyline with no length added. */
    add_point(p, x, y, last_distance(p));
    p->cx = x;
    p->cy = y;
}

JNIEXPORT void JNICALL
Java_com_renlenex_draw_util_math_bezier_Path_nativeLineTo(JNIEnv *env, jobject obj, jlong handle, jfloat x, jfloat y) {
    BezierPath *p = (BezierPath *) (intptr_t) handle;
    line_to(p, x, y);
    p->has_segment = 1;
}

JNIEXPORT void JNICALL
Java_com_renlenex_draw_util_math_bezier_Path_nativeQuadTo(JNIEnv *env, jobject obj, jlong handle,
                                                          jfloat qx, jfloat qy, jfloat x, jfloat y) {
    BezierPath *p = (BezierPath *) (intptr_t) handle;
    float x0 = p->cx, y0 = p->cy;
    /* One step per two pixels of the control polygon. */
    float hull = hypotf(qx - x0, qy - y0) + hypotf(x - qx, y - qy);
    int steps = (int) ceilf(hull / 2.f);
    if (steps < 2) steps = 2;
    if (steps > 256) steps = 256;
    for (int i = 1; i <= steps; i++) {
        float t = (float) i / steps, u = 1.f - t;
        line_to(p, u * u * x0 + 2 * u * t * qx + t * t * x, u * u * y0 + 2 * u * t * qy + t * t * y);
    }
    p->has_segment = 1;
}

JNIEXPORT void JNICALL
Java_com_renlenex_draw_util_math_bezier_Path_nativeComputePositionAndTangentAtDistance(
        JNIEnv *env, jobject obj, jlong handle, jfloatArray position, jfloatArray tangent, jfloat distance) {
    BezierPath *p = (BezierPath *) (intptr_t) handle;
    float pos[2] = {p->cx, p->cy}, tan[2] = {1.f, 0.f};
    if (p->n > 0) {
        float length = last_distance(p);
        float d = distance < 0 ? 0 : (distance > length ? length : distance);
        pos[0] = p->pts[0].x;
        pos[1] = p->pts[0].y;
        for (int i = 1; i < p->n; i++) {
            const Point *a = &p->pts[i - 1], *b = &p->pts[i];
            float seg = b->d - a->d;
            if (seg <= 0) continue;
            float t = (d - a->d) / seg;
            tan[0] = (b->x - a->x) / seg;
            tan[1] = (b->y - a->y) / seg;
            if (t <= 1.f) {
                pos[0] = a->x + (b->x - a->x) * t;
                pos[1] = a->y + (b->y - a->y) * t;
                break;
            }
            pos[0] = b->x;
            pos[1] = b->y;
        }
    }
    if (position) (*env)->SetFloatArrayRegion(env, position, 0, 2, pos);
    if (tangent) (*env)->SetFloatArrayRegion(env, tangent, 0, 2, tan);
}

JNIEXPORT jfloat JNICALL
Java_com_renlenex_draw_util_math_bezier_Path_nativeComputeYForX(JNIEnv *env, jobject obj, jlong handle, jfloat x) {
    BezierPath *p = (BezierPath *) (intptr_t) handle;
    if (p->n == 0) return 0.f;
    if (x <= p->pts[0].x) return p->pts[0].y;
    for (int i = 1; i < p->n; i++) {
        const Point *a = &p->pts[i - 1], *b = &p->pts[i];
        if (x <= b->x && b->x > a->x) {
            return a->y + (b->y - a->y) * (x - a->x) / (b->x - a->x);
        }
    }
    return p->pts[p->n - 1].y;
}

JNIEXPORT void JNICALL
Java_com_renlenex_draw_util_math_bezier_Path_nativeReset(JNIEnv *env, jobject obj, jlong handle) {
    BezierPath *p = (BezierPath *) (intptr_t) handle;
    free(p->pts);
    p->pts = NULL;
    p->n = p->cap = 0;
    p->cx = p->cy = 0.f;
    p->has_segment = 0;
}

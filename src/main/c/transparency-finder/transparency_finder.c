/*
 * transparency-finder: the native side of com.renlenex.draw.util.TransparencyFinder.
 * nativeTransparencyFinder(bitmap, width, height) looks at the bitmap's area from its top left
 * corner of the given width and height (the caller passes the bitmap's own size) and returns 1
 * when a pixel there is not fully opaque, else 0. LayerStack then hides the white background so
 * that the imported image's transparent parts stay transparent.
 * Pixels are read through Bitmap.getPixels, one row at a time.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_renlenex_draw_util_TransparencyFinder_nativeTransparencyFinder(JNIEnv *env, jclass cls, jobject bitmap,
                                                                        jint width, jint height) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jint w = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (width < w) w = width;
    if (height < h) h = height;
    if (w <= 0 || h <= 0) return 0;

    jintArray row = (*env)->NewIntArray(env, w);
    jint found = 0;
    for (jint y = 0; y < h && !found; y++) {
        (*env)->CallVoidMethod(env, bitmap, getPixels, row, 0, w, 0, y, w, 1);
        if ((*env)->ExceptionCheck(env)) break;
        jint *pixels = (*env)->GetIntArrayElements(env, row, NULL);
        for (jint x = 0; x < w; x++) {
            if (((unsigned int) pixels[x] >> 24) != 0xff) {
                found = 1;
                break;
            }
        }
        (*env)->ReleaseIntArrayElements(env, row, pixels, JNI_ABORT);
    }
    (*env)->DeleteLocalRef(env, row);
    return found;
}

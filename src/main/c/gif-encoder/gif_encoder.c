/*
 * gif-encoder: the native side of com.renlenex.draw.engine.gifencoder.GifEncoder.
 * Writes an animated GIF89a that loops forever: one global palette (6 red x 7 green x 6 blue
 * levels), each frame LZW-compressed with its own delay. One GIF is written at a time.
 *
 * init(path, width, height, transparentColor, transparentThreshold, delay): the sixth value is the
 * frame delay in hundredths of a second, as GifExportFragment passes it. A transparentColor from 0
 * to 255 is the palette index written for pixels whose alpha is below transparentThreshold; any
 * other value writes every pixel opaque. Returns 0, or -1 when the file cannot be opened.
 * addFrame(argb): one frame of width x height pixels; returns 0, or -1 when not ready.
 * close(): ends the file.
 * convertToYUV21 / getBitmapInYUV: ARGB pixels to NV21 (full-size Y, then interleaved V and U at
 * half size).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HASH_SIZE 8192
#define MAX_CODE 4095

static struct {
    FILE *file;
    int width, height;
    int transparent_index; /* -1: none */
    int transparent_threshold;
    int delay;
    unsigned char *indexes;
} gif;

/* ---- output of LZW codes as bits in 255-byte sub-blocks ---- */
typedef struct {
    FILE *file;
    unsigned char block[255];
    int block_len;
    unsigned long bits;
    int bit_count;
} BitWriter;

static void flush_block(BitWriter *w) {
    if (w->block_len > 0) {
        fputc(w->block_len, w->file);
        fwrite(w->block, 1, w->block_len, w->file);
        w->block_len = 0;
    }
}

static void write_code(BitWriter *w, int code, int size) {
    w->bits |= (unsigned long) code << w->bit_count;
    w->bit_count += size;
    while (w->bit_count >= 8) {
        w->block[w->block_len++] = (unsigned char) (w->bits & 0xff);
        w->bits >>= 8;
        w->bit_count -= 8;
        if (w->block_len == 255) flush_block(w);
    }
}

static void lzw_encode(FILE *file, const unsigned char *data, int count) {
    static int keys[HASH_SIZE];
    static short codes[HASH_SIZE];
    const int clear = 256, end = 257;
    BitWriter w = {file, {0}, 0, 0, 0};
    int size = 9, next = 258;

    fputc(8, file); /* minimum code size */
    memset(keys, -1, sizeof(keys));
    write_code(&w, clear, size);
    int prefix = data[0];
    for (int i = 1; i < count; i++) {
        int c = data[i];
        int key = (prefix << 8) | c;
        int h = (key * 2654435761u) >> 19 & (HASH_SIZE - 1);
        while (keys[h] != -1 && keys[h] != key) h = (h + 1) & (HASH_SIZE - 1);
        if (keys[h] == key) {
            prefix = codes[h];
            continue;
        }
        write_code(&w, prefix, size);
        if (next <= MAX_CODE) {
            keys[h] = key;
            codes[h] = (short) next;
            if (next == (1 << size) && size < 12) size++;
            next++;
        } else {
            write_code(&w, clear, size);
            memset(keys, -1, sizeof(keys));
            size = 9;
            next = 258;
        }
        prefix = c;
    }
    write_code(&w, prefix, size);
    if (next == (1 << size) && size < 12) size++;
    write_code(&w, end, size);
    if (w.bit_count > 0) write_code(&w, 0, 8 - w.bit_count);
    flush_block(&w);
    fputc(0, file); /* block terminator */
}

static void write_short(int value) {
    fputc(value & 0xff, gif.file);
    fputc((value >> 8) & 0xff, gif.file);
}

static int palette_index(unsigned int argb) {
    int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
    return ((r * 5 + 127) / 255) * 42 + ((g * 6 + 127) / 255) * 6 + (b * 5 + 127) / 255;
}

JNIEXPORT jint JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_init(JNIEnv *env, jobject obj, jstring path, jint width,
                                                         jint height, jint transparentColor,
                                                         jint transparentThreshold, jint delay) {
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(file_path, "wb");
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    if (!file || width <= 0 || height <= 0) {
        if (file) fclose(file);
        return -1;
    }
    if (gif.file) fclose(gif.file);
    free(gif.indexes);
    gif.file = file;
    gif.width = width;
    gif.height = height;
    gif.transparent_index = transparentColor >= 0 && transparentColor <= 255 ? transparentColor : -1;
    gif.transparent_threshold = transparentThreshold;
    gif.delay = delay;
    gif.indexes = malloc((size_t) width * height);

    fwrite("GIF89a", 1, 6, file);
    write_short(width);
    write_short(height);
    fputc(0xf7, file); /* global colour table of 256 entries */
    fputc(0, file);
    fputc(0, file);
    for (int i = 0; i < 256; i++) {
        int r = 0, g = 0, b = 0;
        if (i < 252) {
            r = (i / 42) * 51;
            g = ((i / 6) % 7) * 255 / 6;
            b = (i % 6) * 51;
        }
        fputc(r, file);
        fputc(g, file);
        fputc(b, file);
    }
    /* loop forever */
    fwrite("\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00", 1, 19, file);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_addFrame(JNIEnv *env, jobject obj, jintArray frame) {
    int count = gif.width * gif.height;
    if (!gif.file || (*env)->GetArrayLength(env, frame) < count) return -1;
    jint *pixels = (*env)->GetIntArrayElements(env, frame, NULL);
    for (int i = 0; i < count; i++) {
        unsigned int argb = (unsigned int) pixels[i];
        int transparent = gif.transparent_index >= 0 && (int) (argb >> 24) < gif.transparent_threshold;
        gif.indexes[i] = (unsigned char) (transparent ? gif.transparent_index : palette_index(argb));
    }
    (*env)->ReleaseIntArrayElements(env, frame, pixels, JNI_ABORT);

    /* graphic control extension: delay and transparency */
    fputc(0x21, gif.file);
    fputc(0xf9, gif.file);
    fputc(4, gif.file);
    fputc(gif.transparent_index >= 0 ? 0x09 : 0x04, gif.file);
    write_short(gif.delay);
    fputc(gif.transparent_index >= 0 ? gif.transparent_index : 0, gif.file);
    fputc(0, gif.file);
    /* image descriptor */
    fputc(0x2c, gif.file);
    write_short(0);
    write_short(0);
    write_short(gif.width);
    write_short(gif.height);
    fputc(0, gif.file);
    lzw_encode(gif.file, gif.indexes, count);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_close(JNIEnv *env, jobject obj) {
    if (gif.file) {
        fputc(0x3b, gif.file);
        fclose(gif.file);
        gif.file = NULL;
    }
    free(gif.indexes);
    gif.indexes = NULL;
}

static void argb_to_nv21(const jint *argb, unsigned char *yuv, int width, int height) {
    unsigned char *vu = yuv + width * height;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            unsigned int p = (unsigned int) argb[y * width + x];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            int Y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
            yuv[y * width + x] = (unsigned char) (Y > 255 ? 255 : Y);
            if ((y & 1) == 0 && (x & 1) == 0) {
                int U = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int V = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                int at = (y / 2) * width + (x & ~1);
                vu[at] = (unsigned char) (V < 0 ? 0 : V > 255 ? 255 : V);
                vu[at + 1] = (unsigned char) (U < 0 ? 0 : U > 255 ? 255 : U);
            }
        }
    }
}

JNIEXPORT void JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_convertToYUV21(JNIEnv *env, jclass cls, jintArray argbData,
                                                                   jbyteArray yuvData, jint width, jint height) {
    jint *argb = (*env)->GetIntArrayElements(env, argbData, NULL);
    jbyte *yuv = (*env)->GetByteArrayElements(env, yuvData, NULL);
    argb_to_nv21(argb, (unsigned char *) yuv, width, height);
    (*env)->ReleaseByteArrayElements(env, yuvData, yuv, 0);
    (*env)->ReleaseIntArrayElements(env, argbData, argb, JNI_ABORT);
}

JNIEXPORT jobject JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_getBitmapInYUV(JNIEnv *env, jclass cls, jobject bitmap) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    jclass bufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject buffer = (*env)->CallStaticObjectMethod(env, bufferClass,
            (*env)->GetStaticMethodID(env, bufferClass, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"),
            width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2));
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    argb_to_nv21(argb, (*env)->GetDirectBufferAddress(env, buffer), width, height);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    return buffer;
}

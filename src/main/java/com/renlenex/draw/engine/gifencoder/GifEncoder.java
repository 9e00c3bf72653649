package com.renlenex.draw.engine.gifencoder;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class GifEncoder {

    public native int init(String filePath, int width, int height, int transparentColor, int transparentThreshold, int repeat);

    public native int addFrame(int[] frame);

    public native void close();

    public static native void convertToYUV21(int[] argbData, byte[] yuvData, int width, int height);

    public static native ByteBuffer getBitmapInYUV(Bitmap bitmap);

    static {
        // Loads the native library behind every native method here; this runs once, when the class
        // is first initialized.
        System.loadLibrary("gif-encoder");
    }
}

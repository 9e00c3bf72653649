package com.renlenex.draw.engine.gifencoder;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class GifEncoder {

    /**
     * What the engine tells the screen while it turns a drawing's history into GIF frames.
     */
    public abstract static class GifOptions {
        /** The frames go to the folder, and count frames are to come. */
        public abstract void onStarted(int count, java.io.File framesFolder);

        public abstract void onFrameAdded();

        /** The frame files, the end code (-1 when every action ran, 0 when one failed), and the frames' width and height. */
        public abstract void onFinished(java.util.ArrayList<String> framePaths, int errorCode, int actionCount, int actionsPerFrame);
    }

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

/*
 * Wraps a native path, identified by a long handle, and logs every command sent to it so the path
 * can travel through a Parcel. Each mutating call appends an opcode byte (0 moveTo, 1 lineTo, 2
 * quadTo, 3 reset) and its floats to the log, then forwards the call to native code; queries go
 * straight to native code. Unparceling replays the log into a fresh native path, so the copy both
 * draws and parcels like the original.
 */
package com.renlenex.draw.util.math.bezier;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Path implements Parcelable {

    /**
     * Field initializers run before this body, so nativePath already exists when the replay calls
     * native methods. dataStream is attached only after the old log is copied in, so new commands
     * append after it.
     */
    protected Path(Parcel in) {
        int size = in.readInt();
        byte[] bytes = new byte[size];
        in.readByteArray(bytes);
        byteStream = new ByteArrayOutputStream(bytes.length);
        try {
            byteStream.write(bytes);
            DataInputStream replay = new DataInputStream(new ByteArrayInputStream(bytes));
            // Each record is an opcode byte plus its floats: 8 bytes for move and line, 16 for
            // quad, none for reset.
            while (replay.available() > 0) {
                switch (replay.readByte()) {
                    case 0:
                        nativeMoveTo(nativePath, replay.readFloat(), replay.readFloat());
                        break;
                    case 1:
                        nativeLineTo(nativePath, replay.readFloat(), replay.readFloat());
                        break;
                    case 2:
                        nativeQuadTo(nativePath, replay.readFloat(), replay.readFloat(), replay.readFloat(), replay.readFloat());
                        break;
                    case 3:
                        nativeReset(nativePath);
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        dataStream = new DataOutputStream(byteStream);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] bytes = byteStream.toByteArray();
        // The length goes first because the reading constructor sizes its array from it before
        // readByteArray.
        dest.writeInt(bytes.length);
        dest.writeByteArray(bytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Path> CREATOR = new Creator<Path>() {
        @Override
        public Path createFromParcel(Parcel in) {
            return new Path(in);
        }

        @Override
        public Path[] newArray(int size) {
            return new Path[size];
        }
    };

    static {
        // Runs at class initialization, so the library is loaded before any instance calls
        // createPath.
        System.loadLibrary("bezier-path");
    }

    /**
     * Created per instance; every native method takes it as its first argument.
     */
    private final long nativePath = createPath();

    private ByteArrayOutputStream byteStream;
    private DataOutputStream dataStream;

    public Path() {
        this.byteStream = new ByteArrayOutputStream();
        this.dataStream = new DataOutputStream(byteStream);
    }

    public float getLength() {
        return nativeGetLength(nativePath);
    }

    public boolean isEmpty() {
        return nativeIsEmpty(nativePath);
    }

    /**
     * Logging before the native call keeps the log in the same order as the native path's
     * commands.
     */
    public void moveTo(final float x, final float y) {
        try {
            dataStream.writeByte(0);
            dataStream.writeFloat(x);
            dataStream.writeFloat(y);
        } catch (IOException e) {
            e.printStackTrace();
        }
        nativeMoveTo(nativePath, x, y);
    }

    public void lineTo(final float x, final float y) {
        try {
            dataStream.writeByte(1);
            dataStream.writeFloat(x);
            dataStream.writeFloat(y);
        } catch (IOException e) {
            e.printStackTrace();
        }
        nativeLineTo(nativePath, x, y);
    }

    public void quadTo(final float cx, final float cy, final float x, final float y) {
        try {
            dataStream.writeByte(2);
            dataStream.writeFloat(cx);
            dataStream.writeFloat(cy);
            dataStream.writeFloat(x);
            dataStream.writeFloat(y);
        } catch (IOException e) {
            e.printStackTrace();
        }
        nativeQuadTo(nativePath, cx, cy, x, y);
    }

    public void computePositionAndTangentAtDistance(float[] position, float[] tangent, float distance) {
        nativeComputePositionAndTangentAtDistance(nativePath, position, tangent, distance);
    }

    /**
     * Evaluates the path as a function of x; BezierCurve puts arc length on the x axis to read
     * handle values.
     */
    public float computeYForX(float x) {
        return nativeComputeYForX(nativePath, x);
    }

    /**
     * Reset is logged too, so replay clears the native path at the same point, while earlier
     * commands stay in the log.
     */
    public void reset() {
        try {
            dataStream.writeByte(3);
        } catch (IOException e) {
            e.printStackTrace();
        }
        nativeReset(nativePath);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeReset(nativePath);
    }

    private native static long createPath();
    private native boolean nativeIsEmpty(long nativePath);
    private native float nativeGetLength(long nativePath);
    private native void nativeMoveTo(long nativePath, float x, float y);
    private native void nativeLineTo(long nativePath, float x, float y);
    private native void nativeQuadTo(long nativePath, float cx, float cy, float x, float y);
    private native void nativeComputePositionAndTangentAtDistance(long nativePath, float[] position, float[] tangent, float distance);
    private native float nativeComputeYForX(long nativePath, float x);
    private native void nativeReset(long nativePath);

}

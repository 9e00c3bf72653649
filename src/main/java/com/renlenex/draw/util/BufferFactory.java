/*
 * Allocates direct NIO buffers in the device's native byte order, sized by element count.
 */
package com.renlenex.draw.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class BufferFactory {

    public static FloatBuffer createFloatBuffer(final int size) {
        // Size counts floats at four bytes each, so 6 floats take 24 bytes; native order makes
        // native code read the values as written.
        ByteBuffer vbb = ByteBuffer.allocateDirect(size * 4);
        vbb.order(ByteOrder.nativeOrder());
        return vbb.asFloatBuffer();
    }

    public static ShortBuffer createShortBuffer(final int size) {
        ByteBuffer vbb = ByteBuffer.allocateDirect(size * 2);
        vbb.order(ByteOrder.nativeOrder());
        return vbb.asShortBuffer();
    }

    public static IntBuffer createIntBuffer(final int size) {
        ByteBuffer vbb = ByteBuffer.allocateDirect(size * 4);
        vbb.order(ByteOrder.nativeOrder());
        return vbb.asIntBuffer();
    }
}

/*
 * Keeps up to ten direct, native-order byte buffers in static shared state, for reuse across
 * calls.
 */
package com.renlenex.draw.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ByteBufferPool {

    private static final List<ByteBuffer> pool = new CopyOnWriteArrayList<>();

    public static synchronized ByteBuffer acquire(int capacity) {

        ByteBuffer result;

        // Only the first pooled buffer is checked. After rewind, its remaining bytes must equal
        // the requested capacity; otherwise a new buffer is allocated and the pooled one stays in
        // the pool.
        if (pool.size() > 0) {
            result = pool.get(0);
            ((Buffer) result).rewind();

            if (result.remaining() != capacity) {
                result = allocate(capacity);
            } else {
                pool.remove(0);
            }
        } else {
            result = allocate(capacity);
        }

        return result;
    }

    public static void release(ByteBuffer buffer) {

        if (pool.size() < 10) {
            pool.add(buffer);
        }
    }

    private static ByteBuffer allocate(int capacity) {
        return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }
}

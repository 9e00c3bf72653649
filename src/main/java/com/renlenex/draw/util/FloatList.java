/*
 * Keeps floats in a doubling array without boxing, and writes or reads them on object streams as
 * an int count followed by that many floats, so write and the stream constructor undo each other.
 */
package com.renlenex.draw.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * A growable list of primitive floats, stored as its count followed by the values.
 */
public class FloatList {
    private float[] values = new float[16];
    private int size;

    public FloatList() {
    }

    public FloatList(ObjectInputStream stream) throws IOException {
        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            add(stream.readFloat());
        }
    }

    /**
     * Doubles capacity when full, so the 17th add grows 16 slots to 32; starting at 16 keeps size
     * * 2 above zero.
     */
    public void add(float value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public float get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[index];
    }

    public int size() {
        return size;
    }

    public void write(ObjectOutputStream stream) throws IOException {
        stream.writeInt(size);
        for (int i = 0; i < size; i++) {
            stream.writeFloat(values[i]);
        }
    }
}

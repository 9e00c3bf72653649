package com.renlenex.draw.util.math;

public final class ColorMath {
    private ColorMath() {
    }

    /**
     * Packs an ARGB colour into one float whose four bytes are R, G, B, A in memory order, as a
     * GL_UNSIGNED_BYTE vec4 attribute reads them from a little-endian vertex buffer.
     */
    public static float toComponents(int argb) {
        int a = argb >>> 24;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        return Float.intBitsToFloat((a << 24) | (b << 16) | (g << 8) | r);
    }
}

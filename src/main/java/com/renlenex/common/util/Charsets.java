/*
 * Holds the UTF-8 charset as one shared constant; the class is never instantiated.
 */
package com.renlenex.common.util;

import java.nio.charset.Charset;

public final class Charsets {
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    private Charsets() {
    }
}

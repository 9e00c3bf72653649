/*
 * Generic single-method callback that receives one value of type T.
 */
package com.renlenex.draw.util;

public interface Callback2<T> {

    void accept(T value);
}

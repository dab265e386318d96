/*
 * Callback that receives an integer result code and an object of type T.
 */
package com.evvalor.tools;

public interface ResultCallback<T> {
    void onResult(int code, T object);
}

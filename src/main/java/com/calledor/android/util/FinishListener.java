/*
 * Callback carrying a result code, a message and typed data; Image uses code 0 for success.
 */
package com.calledor.android.util;

public interface FinishListener<T> {
    void onFinish(int code, String msg, T data);
}

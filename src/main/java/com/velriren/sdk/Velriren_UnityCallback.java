/*
 * Single-method callback reporting a result code, message and string data.
 */
package com.velriren.sdk;

public interface Velriren_UnityCallback {
    void onFinish(int code, String msg, String data);
}

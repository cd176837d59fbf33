package com.valrorel.nativecrashcatching.capi;

/**
 * C回调类
 */
public interface ICCallback {
    /**
     * 回调生成栈的信息
     */
    void onFinished(int code, String msg, String data);
}

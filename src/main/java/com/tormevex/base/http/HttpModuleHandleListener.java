package com.tormevex.base.http;

/**
 * Result of a request made through SuperDataMan. Both calls run on the main thread; request is the
 * parameter object the caller passed to handle.
 */
public interface HttpModuleHandleListener {
    void onComplete(Object request, Object datas);

    void onFail(Object request, String errMsg);
}

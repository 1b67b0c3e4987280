/*
 * One-method callback through which the library's asynchronous calls hand back either an exception
 * or a result.
 */
package com.velraria.lib;

/**
 * 异步结果回调
 */
public interface Callback<T> {
    void onCompleted(Exception e, T result);
}

/*
 * Reports a failed asynchronous GET by calling the callback's onFailure and then onComplete; the
 * status code, task and exception play no part in this.
 */
package com.belrozo.android.utils;

final class AsyncGetFailure implements Runnable {
    private final HttpCallback callback;
    private final int statusCode;

    AsyncGetFailure(AsyncGetTask task, HttpCallback callback, int statusCode, Exception exception) {
        this.callback = callback;
        this.statusCode = statusCode;
    }

    @Override
    public void run() {
        callback.onFailure();
        callback.onComplete();
    }
}

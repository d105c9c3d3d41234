/*
 * Delivers a finished GET to its callback according to status: 200–299 calls onSuccess, and
 * anything else (say 404) calls onFailure. onComplete follows either way, and the stored body is
 * not passed to the callback.
 */
package com.belrozo.android.utils;

final class AsyncGetSuccess implements Runnable {
    private final int statusCode;
    private final HttpCallback callback;
    private final String content;

    AsyncGetSuccess(AsyncGetTask task, int statusCode, HttpCallback callback, String content) {
        this.statusCode = statusCode;
        this.callback = callback;
        this.content = content;
    }

    @Override
    public void run() {
        if (statusCode >= 200 && statusCode < 300) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
        callback.onComplete();

    }
}

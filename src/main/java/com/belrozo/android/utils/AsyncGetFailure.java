package com.belrozo.android.utils;

final class AsyncGetFailure implements Runnable {
    private final HttpCallback callback;
    private final int statusCode;
    private final Exception exception;

    AsyncGetFailure(AsyncGetTask task, HttpCallback callback, int statusCode, Exception exception) {
        this.callback = callback;
        this.statusCode = statusCode;
        this.exception = exception;
    }

    @Override
    public void run() {
        callback.onFailure();
        callback.onComplete();
    }
}

/*
 * Performs one GET with the shared HttpUtil client, run through HttpUtil's executor, and hands the
 * result to MainActivityHolder.ACTIVITY.runOnGLThread as a Runnable. Any response, whatever its
 * status, becomes an AsyncGetSuccess, which separates 2xx from the rest. Only an exception, thrown
 * while sending or while reading the body, becomes an AsyncGetFailure.
 */
package com.belrozo.android.utils;

import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.belrozo.android.MainActivityHolder;

final class AsyncGetTask implements Runnable {

    private final String url;
    private final HttpCallback callback;

    AsyncGetTask(String url, HttpCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpClient client = HttpUtil.getHttpClient();
        HttpGet request = new HttpGet(this.url);
        // The status stays 0 if execute throws, so the failure runnable then carries status 0.
        var statusCode = 0;
        var content = "";
        try {
            var response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 204) {
                // no content
            } else {
                content = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            MainActivityHolder.ACTIVITY.runOnGLThread(
                    new AsyncGetSuccess(this, statusCode, callback, content));
        } catch (Exception e) {
            MainActivityHolder.ACTIVITY.runOnGLThread(
                    new AsyncGetFailure(this, callback, statusCode, e));
        }
    }
}

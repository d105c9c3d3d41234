/*
 * Performs one form POST, run through HttpUtil's executor, and hands the outcome to
 * MainActivityHolder.ACTIVITY.runOnGLThread. Any response that arrives becomes an
 * AsyncPostSuccess, which tests for 2xx. Any exception becomes an AsyncPostFailure carrying the
 * status seen so far, or 0 if no response arrived.
 */
package com.belrozo.android.utils;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.belrozo.android.MainActivityHolder;

import java.util.Arrays;

final class AsyncPostTask implements Runnable {

    private final String url;
    private final NameValuePair[] params;
    private final HttpCallback callback;

    AsyncPostTask(String url, NameValuePair[] params, HttpCallback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        var client = HttpUtil.getHttpClient();
        // This sets the parameter on the shared client from getHttpClient, so it applies to every
        // later request through that client, not only this one.
        client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        var request = new HttpPost(url);
        var statusCode = 0;
        var content = "";
        try {
            // Each pair is URL-encoded as UTF-8, so the value "a b" is sent as a+b; an empty
            // params array gives an empty body.
            var uef = new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8");
            request.setEntity(uef);
            var response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 204) {
                // no content
            } else {
                content = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            MainActivityHolder.ACTIVITY.runOnGLThread(new AsyncPostSuccess(this, statusCode,
                    callback, content));
        } catch (Exception e) {
            MainActivityHolder.ACTIVITY.runOnGLThread(new AsyncPostFailure(this, callback,
                    statusCode, e));
        }
    }

}

/*
 * Sends a GET to one URL and retries on failure, making up to DcSender.maxRetries attempts. It
 * stops at the first success and sleeps DcSender.timeoutMillis after each failed attempt, the last
 * one included.
 */
package com.belrozo.android;

import android.util.Log;

import com.belrozo.android.utils.HttpUtil;

final class DcSendRetry implements Runnable {
    
    private final String url;
    
    DcSendRetry(String url) {
        this.url = url;
    }
    
    @Override
    public void run() {
        // With a maxRetries of 0 or less, no request is made.
        for (int i = 0; i < DcSender.maxRetries; i++) {
            try {
                HttpUtil.get(url);
                Log.v("DcSender", "Success to send to dc: " + url);
                break;
            } catch (Exception e) {
                Log.e("DcSender", "Unable to send to dc: " + url, e);
                try {
                    Thread.sleep(DcSender.timeoutMillis);
                } catch (InterruptedException ie) {}
            }
        }
    }
}

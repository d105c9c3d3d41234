/*
 * Downloads a file from a URL to a local path off the UI thread, then acts on the outcome.
 * doInBackground calls HttpUtil.download and turns any exception into false. onPostExecute, which
 * AsyncTask runs on the UI thread, casts that result back to Boolean. It then either opens the
 * saved file with an ACTION_VIEW intent typed as an Android package archive or shows a failure
 * dialog through CIServiceHelper.showDialog. Arguments passed to execute are ignored.
 */
package com.belrozo.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.belrozo.android.utils.HttpUtil;

import java.io.File;

final class ApkDownloadTask extends AsyncTask {

    private Context context;
    private String url;
    private String filePath;
    
    public ApkDownloadTask(Context context, String url, String filePath) {
        this.context = context;
        this.url = url;
        this.filePath = filePath;
    }
    
    private Boolean download() {
        try {
            HttpUtil.download(url, filePath);
            return true;
        } catch (Exception e) {
            Log.e(CIServiceHelper.TAG, "Unable to download latest version apk", e);
            return false;
        }
    }
    
    private void handleResult(Boolean success) {
        if (success) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else {
            CIServiceHelper.showDialog(context, "New version download failure", 
                    "Unable to download apk from " + url);
        }
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        return download();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // do nothing
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Boolean) result);
    }
}

/*
 * Runs a background reporting loop against a CI server at baseUrl. startService spawns a daemon
 * thread that sends device info once and uploads recent logcat output and crash logs. It then
 * polls every pollIntervalMillis for the latest APK version until stopService sets the volatile
 * stopped flag. A new version is passed to the Handler created in the constructor, which shows the
 * download dialog on the thread that built the instance. init keeps one shared instance.
 */
package com.belrozo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.belrozo.android.utils.FileHelper;
import com.belrozo.android.utils.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class CIServiceHelper implements Runnable {
    static final String TAG = CIServiceHelper.class.getName();
    private static CIServiceHelper instance;
    /**
     * Ten seconds between version checks; the same amount is added to elapsedMillis after each
     * sleep.
     */
    private static int pollIntervalMillis = 10000;
    private String baseUrl;
    Context context;
    /**
     * Running time of the polling loop, sent in whole seconds as the time parameter.
     */
    private int elapsedMillis;
    private Handler handler;
    /**
     * Last version a dialog was posted for, so each version prompts at most once per run; run
     * resets it to null.
     */
    private String notifiedVersion;
    private String sessionId;
    /**
     * Volatile so the polling thread sees a write made by stopService from another thread.
     */
    private volatile boolean stopped;

    private CIServiceHelper(Context context, String baseUrl) {
        this.context = context;
        this.elapsedMillis = 0;
        this.baseUrl = baseUrl;
        // The random UUID is upper-cased and identifies this instance in every version query.
        this.sessionId = UUID.randomUUID().toString().toUpperCase(Locale.getDefault());
        // A Handler built with no arguments binds to the calling thread's Looper, so init must be
        // called on a thread that has one.
        this.handler = new Handler();
        // Starts stopped; only startService clears the flag.
        this.stopped = true;
    }

    public static CIServiceHelper getInstance() {
        return instance;
    }

    private String getDownloadFolderPath() {
        return MetaInfo.getFilesDir() + "/tmp/poseidon";
    }

    /**
     * Returns null unless external storage is mounted.
     */
    public static String getSDCardRoot() {
        return Environment.getExternalStorageState().equals("mounted") ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
    }

    /**
     * The first call wins: later calls return the existing instance and ignore their context and
     * url.
     */
    public static CIServiceHelper init(Context context, String baseUrl) {
        if (instance == null) {
            instance = new CIServiceHelper(context, baseUrl);
        }
        return instance;
    }

    /**
     * Downloads baseUrl/projects/<package>/<version>/<package>.apk into
     * <filesDir>/tmp/poseidon/<package>.apk; version 1.2, for example, gives a url path segment of
     * 1.2. A dialog is shown only when the folder cannot be created.
     */
    final void openIntentToDownload(String version) {
        File cacheFolder = new File(getDownloadFolderPath());
        if (cacheFolder.exists() || cacheFolder.mkdirs()) {
            String packageLocalPath = getDownloadFolderPath() + "/" + MetaInfo.getPackageName() + ".apk";
            String url = this.baseUrl + "/projects/" + MetaInfo.getPackageName() + "/" + version + "/" + MetaInfo.getPackageName() + ".apk";
            try {
                new ApkDownloadTask(this.context, url, packageLocalPath).execute(new String[0]);
                return;
            } catch (Exception e) {
                Log.e(TAG, "Unable to download version apk file from " + url, e);
                return;
            }
        }
        showDialog(this.context, "New version download failure", "Unable to mkdir temp folders for downloading");
    }

    private void processApkVersionUpdate() {
        String latestVersion = getLatestVersion();
        // A failed request returns null and an empty body is treated the same way; both skip this
        // round.
        boolean invalidVersion = latestVersion == null || latestVersion.length() == 0;
        if (invalidVersion) {
            return;
        }
        // Neither the installed version nor the one already announced triggers a dialog.
        if (!latestVersion.equals(MetaInfo.getApkVersion()) && !latestVersion.equals(this.notifiedVersion)) {
            this.notifiedVersion = latestVersion;
            Log.d(TAG, "New version coming:" + latestVersion);
            showDownloadDialogInBackground(latestVersion);
            Log.d(TAG, "after pop new version dialog:" + latestVersion);
        }
    }

    /**
     * Builds and shows a one-button alert at once, on the calling thread.
     */
    static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).setPositiveButton("Yes", new NoOpClickListener()).show();
    }

    /**
     * Posts through the handler instead of showing the dialog directly, because the polling loop
     * runs on a background thread.
     */
    private void showDownloadDialogInBackground(String version) {
        this.handler.post(new UpdateDialogRunnable(this, version));
    }

    private void submitCrashLog() {
        submitJavaCrashLog();
        submitNativeCrashLog();
    }

    private void submitJavaCrashLog() {
        // Each Java stack trace file picked by StacktraceFilter is posted under a name built from
        // its md5, and is deleted only after a successful post, so failed uploads are tried again
        // on a later run.
        for (File stacktraceFile : new File(MetaInfo.getFilesDir()).listFiles(new StacktraceFilter(this))) {
            try {
                String mac = MetaInfo.getMacAddress();
                String url = this.baseUrl + "/log_java_crash.php?file=java.crash." + FileHelper.computeMd5(stacktraceFile) + ".log&mac=" + mac + "&project=" + MetaInfo.getPackageName();
                HttpUtil.post(url, FileUtils.readFileToByteArray(stacktraceFile));
                Log.d(TAG, "Success to send trace log to url [BUNDLE HELPER]");
                stacktraceFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "Unable to handle stacktrace file:" + stacktraceFile.getName(), e);
            }
        }
    }

    private void submitLogcatInfo() {
        byte[] logData = null;
        try {
            // Dumps the most recent 2000 logcat lines with timestamps, then exits instead of
            // following the log.
            String[] command = new String[]{"logcat", "-t", "2000", "-v", "time"};
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Process process = Runtime.getRuntime().exec(command);
            InputStream in = process.getInputStream();
            byte[] buf = new byte[4096];
            try {
                while (true) {
                    int n = in.read(buf);
                    // read returns -1 at end of stream; a result of 0 also ends the loop here.
                    if (n <= 0) {
                        break;
                    }
                    baos.write(buf, 0, n);
                }
            } finally {
                // destroy runs even when reading fails, so the logcat process is not left behind.
                process.destroy();
            }
            logData = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            Log.e(TAG, "Unable to get logcat info", e);
        }
        if (logData != null && logData.length != 0) {
            // Seconds since the epoch name the upload; for example, 1234567 gives
            // helog.1234567.log.
            long nowInSeconds = System.currentTimeMillis() / 1000;
            String logUrl = this.baseUrl + "/log.php?project=" + MetaInfo.getPackageName() + "&mac=" + MetaInfo.getMacAddress() + "&version=" + MetaInfo.getApkVersion() + "&file=helog." + nowInSeconds + ".log";
            try {
                HttpUtil.post(logUrl, logData);
            } catch (Exception e2) {
                Log.e(TAG, "Unable to post logcat info to " + logUrl, e2);
            }
        }
    }

    private void submitNativeCrashLog() {
        // listFiles returns null when the crash directory is missing or unreadable, which skips
        // native uploads entirely.
        File[] files = new File(MetaInfo.getCrashLogDir()).listFiles();
        if (files != null) {
            for (File f : files) {
                // The file's modification time in seconds names the upload, and each file is
                // deleted only after its post succeeds.
                long modifiedInSeconds = f.lastModified() / 1000;
                String url = this.baseUrl + "/log.php?project=" + MetaInfo.getPackageName() + "&mac=" + MetaInfo.getMacAddress() + "&version=" + MetaInfo.getApkVersion() + "&file=android.crash." + modifiedInSeconds + ".log&cpuabi=" + MetaInfo.getCpuAbi();
                try {
                    HttpUtil.post(url, FileUtils.readFileToByteArray(f));
                    f.delete();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to upload crash dump to " + url, e);
                }
            }
        }
    }

    /**
     * Returns an empty string when encoding fails, so that parameter is sent empty instead of
     * aborting the request.
     */
    static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
            return "";
        }
    }

    public String getLatestVersion() {
        String result = null;
        // Integer division turns elapsedMillis into whole seconds; after two polls, for example,
        // 20000 is sent as 20.
        String latestVersionUrl = this.baseUrl + "/latestversion_session.php?project=" + MetaInfo.getPackageName() + "&session=" + this.sessionId + "&mac=" + MetaInfo.getMacAddress() + "&version=" + MetaInfo.getApkVersion() + "&time=" + this.elapsedMillis / 1000;
        try {
            result = HttpUtil.get(latestVersionUrl);
        } catch (Exception e) {
            Log.e(TAG, "Unable to download latest version from " + latestVersionUrl, e);
        }
        return result;
    }

    public boolean isServiceStop() {
        return this.stopped;
    }

    @Override
    public void run() {
        // The one-time reports run on the service thread before polling starts, so the first
        // version check waits until they finish.
        sendLoginInfo();
        submitLogcatInfo();
        submitCrashLog();
        this.notifiedVersion = null;
        while (!this.stopped) {
            processApkVersionUpdate();
            try {
                // Any exception from sleep, including interruption, is ignored; the loop ends only
                // through stopped.
                Thread.sleep(pollIntervalMillis);
            } catch (Exception e) {
            }
            this.elapsedMillis += pollIntervalMillis;
        }
    }

    public void sendLoginInfo() {
        String url = this.baseUrl + "/create_udid.php?project=" + MetaInfo.getPackageName() + "&mac=" + MetaInfo.getMacAddress() + "&version=" + MetaInfo.getApkVersion() + "&hw.udid=" + MetaInfo.getMacAddress() + "&os.language=" + MetaInfo.getLanguage() + "&hw.machine=" + urlEncode(MetaInfo.getMachineType()) + "&user.deviceName=" + urlEncode(MetaInfo.getDeviceName()) + "&os.version=" + MetaInfo.getOsVersion() + "&os.isJailbreak=" + (MetaInfo.isJailbreak() ? 1 : 0) + "&hw.model=" + urlEncode(MetaInfo.getDeviceModel()) + "&os.countrycode=" + MetaInfo.getCountry();
        try {
            HttpUtil.get(url);
        } catch (IOException e) {
            Log.e(TAG, "Unable to sendLoginInfo to " + url, e);
        }
    }

    public void startService() {
        // A null or empty url leaves the service stopped and starts no thread.
        if (this.baseUrl == null || this.baseUrl.length() <= 0) {
            Log.d(TAG, "Bundle Helper can't be started because no url setting in config");
            return;
        }
        Log.d(TAG, "Starting Bundle Helper, baseUrl=" + this.baseUrl);
        this.stopped = false;
        Thread t = new Thread(this);
        // A daemon thread does not keep the JVM alive on its own.
        t.setDaemon(true);
        t.start();
    }

    public void stopService() {
        // The loop sees this only after its current version check and sleep finish, up to roughly
        // one poll interval later.
        this.stopped = true;
    }
}

/*
 * Unpacks what the app needs from its own APK into the app's data directory, and loads the native
 * game library. handleApkUUid compares the apk_uuid asset with a stored copy and, when they
 * differ, re-extracts the native library and StartupConfig.plist. handleBundleVersion does the
 * same keyed on the bundleVersion asset: it copies selected assets into Assets, unpacks the Lua
 * source zip into Caches and writes the flag files. Each method writes its marker file last, so an
 * interrupted run repeats at the next launch. loadLibrary depends on handleApkUUid having placed
 * the library when isExternalLib is true.
 */
package com.belrozo.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import com.belrozo.android.utils.FileHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ApplicationHelper {
    public static final String APP_ASSETS_FOLDER = "Assets";
    public static final String BUNDLE_VERSION_FILENAME = "bundleVersion";
    public static final String LUA_FLAG_FILENAME = "luaflag.md5";
    public static final String RES_CACHE_FOLDER = "Caches";
    public static final String SO_NAME = "libskygame.so";
    public static final String STATIC_CONFIG_FLAG_FILENAME = "static_config.md5";
    static final String TAG = ApplicationHelper.class.getName();
    /**
     * When true, handleBundleVersion insists on finding the source zip, unpacks it into Caches and
     * writes the Lua flag file; when false, both are skipped.
     */
    public static boolean isLuaZipMode = true;
    /**
     * When true, the library is copied out of the APK into external_lib and loaded by absolute
     * path; when false, loadLibrary uses the normal lookup by library name.
     */
    public static boolean isExternalLib = true;

    /**
     * Kills the current process at once, so no further activity lifecycle callbacks or pending
     * work run after the log line.
     */
    public static void exit() {
        int pid = Process.myPid();
        Log.i(TAG, "exit ..., pid: " + pid);
        Process.killProcess(pid);
    }

    /**
     * Reads a whole asset into a string and closes the stream even if reading fails;
     * IOUtils.toString without a charset decodes with the platform default encoding.
     */
    static String extractAssetsToString(AssetManager assetManager, String assetFileName) throws IOException {
        InputStream inputStream = assetManager.open(assetFileName);
        try {
            return IOUtils.toString(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * The caller must pass a path ending in .zip, since the last four characters of the name are
     * dropped; for example, /a/src.X.zip is unpacked into destFolder/src.X.
     */
    static void extractLuaZip(String zipPath, String destFolder) throws IOException {
        File zip = new File(zipPath);
        // target folder is the zip name without its ".zip" suffix
        String zipFolder = destFolder + File.separator + zip.getName().substring(0, zip.getName().length() - 4);
        File zipFolderFile = new File(zipFolder);
        if (!zipFolderFile.exists()) {
            zipFolderFile.mkdirs();
        }
        ZipExtractor zipExtractor = new ZipExtractor(zip);
        Enumeration entries = zipExtractor.zipFile.entries();
        try {
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                File outputFile = new File(zipFolder + File.separator + entry.getName());
                // Entries can sit in subfolders, so each entry's parent directory is created
                // before it is written.
                FileHelper.ensureDirectory(outputFile.getParentFile());
                zipExtractor.extractEntry(entry, outputFile.getAbsolutePath());
            }
        } finally {
            // Closes the archive even when an entry fails; the exception still reaches the caller.
            zipExtractor.close();
        }
    }

    /**
     * Uses the assets/apk_uuid entry as a fingerprint of the installed APK. Extraction runs when
     * the stored copy is missing or differs, or when the APK has no such entry. Every exception is
     * logged rather than thrown, so startup goes on with whatever files are already on disk.
     */
    public static void handleApkUUid(Context context) {
        File apkUUidFile = new File(context.getFilesDir(), "apk_uuid");
        String apkUUid = null;
        boolean isUpToDate = true;
        ZipExtractor zipExtractor = null;
        try {
            zipExtractor = new ZipExtractor(context.getApplicationInfo().sourceDir);
            if (zipExtractor.hasEntry("assets/apk_uuid")) {
                apkUUid = zipExtractor.readEntry("assets/apk_uuid");
            }
            // A null apkUUid forces extraction on every call, because nothing is written back to
            // compare against later.
            if (!apkUUidFile.exists() || apkUUid == null || !FileUtils.readFileToString(apkUUidFile).equals(apkUUid)) {
                isUpToDate = false;
            }
            if (!isUpToDate) {
                if (isExternalLib) {
                    Log.i(TAG, "extracting so file");
                    // external_lib sits beside the files dir in the app's data directory, the same
                    // path loadLibrary loads from.
                    File libFolder = new File(context.getFilesDir().getParentFile(), "external_lib");
                    File libFile = new File(libFolder, SO_NAME);
                    String libFilePath = libFile.getAbsolutePath();
                    // mkdir does not create parent directories, so the data directory itself must
                    // already exist.
                    if (!libFolder.exists() && !libFolder.mkdir()) {
                        throw new IOException("Error when make folder '" + libFolder.getPath() + "'");
                    }
                    // For example, if getCpuAbi returns arm64-v8a, this gives
                    // lib/arm64-v8a/libskygame.so.
                    String libEntry = "lib/" + MetaInfo.getCpuAbi() + "/" + SO_NAME;
                    // fall back to the armeabi build when the apk has no library for this ABI
                    if (!zipExtractor.hasEntry(libEntry)) {
                        libEntry = "lib/armeabi/" + SO_NAME;
                    }
                    zipExtractor.extractTo(libEntry, libFilePath);
                }
                String filename = "StartupConfig.plist";
                Log.i(TAG, "extracting " + filename);
                zipExtractor.extractTo("assets/" + filename, new File(context.getFilesDir(), filename).getAbsolutePath());
                // The uuid is recorded only after both extractions succeed, so any failure above
                // keeps the check failing and extraction repeats at the next launch.
                if (apkUUid != null) {
                    FileHelper.writeStringAtomically(apkUUidFile, apkUUid);
                }
            }
        } catch (Exception extractEx) {
            Log.e(TAG, "Unable to extract files from apk", extractEx);
        } finally {
            if (zipExtractor != null) {
                try {
                    zipExtractor.zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip extractor error", e);
                }
            }
        }
    }

    /**
     * Redeploys bundled assets when the APK's bundleVersion differs from the copy stored in
     * Caches, or when no copy is stored; an unreadable stored copy also counts as different. Only
     * IOException is caught here, so other runtime exceptions reach the caller once the finally
     * block has closed the zip.
     */
    public static void handleBundleVersion(Context context) {
        File saveFolderFile = new File(context.getFilesDir().getParentFile(), APP_ASSETS_FOLDER);
        String saveFolder = saveFolderFile.getAbsolutePath();
        // Assets and Caches are both siblings of the files dir, for example <data>/Assets and
        // <data>/Caches.
        String cacheFolder = context.getFilesDir().getParentFile().getAbsolutePath() + File.separator + RES_CACHE_FOLDER;
        ZipExtractor zipExtractor = null;
        AssetManager assetsManager = context.getAssets();
        try {
            // Both versions are trimmed, so a trailing newline in either copy does not force a
            // redeploy.
            String currentVersion = extractAssetsToString(assetsManager, BUNDLE_VERSION_FILENAME).trim();
            File bundleVersionFile = new File(cacheFolder, BUNDLE_VERSION_FILENAME);
            boolean needUpdate = true;
            if (!bundleVersionFile.exists()) {
                Log.i(TAG, "First deploy, extracting bundle");
            } else {
                try {
                    if (currentVersion.equals(FileUtils.readFileToString(bundleVersionFile).trim())) {
                        needUpdate = false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to open bundle_version file", e);
                }
                if (needUpdate) {
                    Log.i(TAG, "Bundle exists, need upgrading");
                } else {
                    // Versions match, so nothing is extracted, the APK is never opened and
                    // zipExtractor stays null for the finally block.
                    return;
                }
            }
            String sourceDir = context.getApplicationInfo().sourceDir;
            Log.i(TAG, "apkPath is " + sourceDir);
            zipExtractor = new ZipExtractor(sourceDir);
            Enumeration enumeration = zipExtractor.zipFile.entries();
            String srcZipPath = null;
            // matches() needs the whole entry name to fit, so only entries whose path under
            // assets/ starts with one of these five words are copied.
            Pattern pattern = Pattern.compile("assets/(resource|embed|src|static_config|bundleVersion).*");
            String configMd5Prefix = "assets/static_config.";
            String srcZipPrefix = "assets/src.";
            String staticConfigFilePath = null;
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enumeration.nextElement();
                if (pattern.matcher(entry.getName()).matches()) {
                    // The output keeps the entry's path minus the assets/ prefix, so
                    // assets/resource/a.png is written to Assets/resource/a.png.
                    File outputFile = new File(saveFolder + File.separator + entry.getName().substring("assets/".length()));
                    String outputFileName = outputFile.getName();
                    // The double negation reads as: the name starts with assets/src., ends in .zip
                    // and is exactly 40 characters, for example src. (4) + 32 characters + .zip
                    // (4). If several entries match, the last one seen wins.
                    if (!(!entry.getName().startsWith(srcZipPrefix) || !outputFileName.endsWith(".zip") || outputFileName.length() != 40)) {
                        srcZipPath = outputFile.getAbsolutePath();
                    }
                    // Same test for the config file: static_config. is 14 characters, and 14 + 32
                    // + .xml (4) gives 50.
                    if (!(!entry.getName().startsWith(configMd5Prefix) || !outputFileName.endsWith(".xml") || outputFileName.length() != 50)) {
                        staticConfigFilePath = outputFile.getAbsolutePath();
                    }
                    // A matching entry is extracted whether or not it was chosen as the source zip
                    // or the config file.
                    FileHelper.ensureDirectory(outputFile.getParentFile());
                    zipExtractor.extractEntry(entry, outputFile.getAbsolutePath());
                }
            }
            // Returning here skips writing bundleVersion, so the next call repeats the full
            // extraction.
            if (staticConfigFilePath == null) {
                Log.e(TAG, "can not find static config file!");
                return;
            }
            // the flag files store the 32-character md5 embedded before the 4-character extension
            if (isLuaZipMode) {
                if (srcZipPath == null) {
                    Log.e(TAG, "can not find lua source zip file!");
                    return;
                }
                extractLuaZip(srcZipPath, cacheFolder);
                // For a path ending in src.X.zip, where X is 32 characters, the span from
                // length-36 to length-4 is exactly X.
                FileHelper.writeStringAtomically(new File(cacheFolder, LUA_FLAG_FILENAME), srcZipPath.substring(srcZipPath.length() - 36, srcZipPath.length() - 4));
            }
            FileHelper.writeStringAtomically(new File(cacheFolder, STATIC_CONFIG_FLAG_FILENAME), staticConfigFilePath.substring(staticConfigFilePath.length() - 36, staticConfigFilePath.length() - 4));
            // Written last, so a failure in any earlier step leaves the old version, or none, on
            // disk and triggers extraction again.
            FileHelper.writeStringAtomically(bundleVersionFile, currentVersion);
        } catch (IOException ioEx) {
            // Files written before the failure stay in place; they are overwritten by the next
            // attempt.
            Log.e(TAG, "Unable to extract assets from apk", ioEx);
        } finally {
            if (zipExtractor != null) {
                try {
                    zipExtractor.zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip extractor error", e);
                }
            }
        }
    }

    /**
     * Replaces the process-wide default handler, which the JVM uses for uncaught exceptions on any
     * thread that has no handler of its own.
     */
    public static void initJavaCrashHandler(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(context));
    }

    /**
     * When isExternalLib is true, this must run after handleApkUUid has extracted the library,
     * because System.load needs an absolute path to an existing file. Otherwise the name skygame
     * is resolved to libskygame.so by the standard library search.
     */
    public static void loadLibrary(Context context) {
        if (isExternalLib) {
            System.load(new File(new File(context.getFilesDir().getParentFile(), "external_lib"), SO_NAME).getAbsolutePath());
        } else {
            System.loadLibrary("skygame");
        }
    }

    /**
     * Relies on MainActivityHolder.ACTIVITY, which BaseActivity.onCreate sets; the restart work is
     * posted to that activity's UI thread.
     */
    public static void restart() {
        Log.i(TAG, "restart ...");
        Activity activity = MainActivityHolder.ACTIVITY;
        activity.runOnUiThread(new RestartAppRunnable(activity));
    }

    /**
     * Any exception from creating or starting the service is logged and dropped, so the caller's
     * startup continues.
     */
    public static void startCiService(Context context, String url) {
        try {
            CIServiceHelper.init(context, url).startService();
        } catch (Exception e) {
            Log.e(TAG, "Unable to initialize ci service", e);
        }
    }
}

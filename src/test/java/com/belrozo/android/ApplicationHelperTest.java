/*
 * Robolectric tests of ApplicationHelper. They check that the crash handler writes a log and kills
 * the process, that restart relaunches JniTestHelper, and that apk unpacking runs once per apk
 * uuid and once per bundle version. They also check that ZipExtractor reads long UTF-8 entries
 * whole. makeApk builds a small apk in a temporary folder, and the install test points the app at
 * it by swapping sourceDir, which the finally block restores.
 */
package com.belrozo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.belrobex.leuu.tenxun.AppStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import talravo.smsPack.JniTestHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationHelperTest {
    /**
     * These two values appear only inside entry names; the install step must keep them in the
     * copied file names and write them to the .md5 files.
     */
    private static final String CONFIG_MD5 = "0123456789abcdef0123456789abcdef";
    private static final String LUA_MD5 = "fedcba9876543210fedcba9876543210";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void uncaughtExceptionWritesCrashLogThenExits() throws Exception {
        // Measured in seconds, because the filter below reads the digits in a log name as a time
        // in seconds and ignores logs older than this test.
        long start = System.currentTimeMillis() / 1000;
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        // The log folder is a fixed absolute path, so the finally block deletes the logs and both
        // folders to leave nothing for later runs.
        File logDir = new File("/data/data/" + app.getPackageName() + "/errorlogs");
        // replaceAll strips every non-digit, so ANDROID_JAVA_42.crash gives 42, and that number is
        // compared with start.
        File[] logs = logDir.listFiles((dir, name) -> name.matches("ANDROID_JAVA_\\d+\\.crash")
                && Long.parseLong(name.replaceAll("\\D", "")) >= start);
        try {
            assertEquals(1, logs.length);
            String log = Files.readString(logs[0].toPath());
            assertTrue(log.startsWith("worker crashed\n"));
            assertTrue(log.contains("java.lang.IllegalStateException: boom"));
            // Robolectric records the kill instead of ending the test JVM, so the test can go on
            // and assert it.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            for (File log : logs) {
                log.delete();
            }
            logDir.delete();
            logDir.getParentFile().delete();
        }
    }

    @Test
    public void restartStartsTheLauncherThenExits() throws Exception {
        Activity screen = AppStart.launch();
        ApplicationHelper.restart();
        // getNextStartedActivity on the launched screen's shadow returns the intent that restart
        // started.
        Intent launch = shadowOf(screen).getNextStartedActivity();
        assertEquals(JniTestHelper.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void apkFilesAreExtractedOncePerVersion() throws Exception {
        File data = app.getFilesDir().getParentFile();
        File caches = new File(data, "Caches");
        // the start extracted its own apk's bundle; an older version there is upgraded
        Files.writeString(new File(caches, "bundleVersion").toPath(), "1.4");

        // The real sourceDir is saved here so the finally block can point the app back at its own
        // apk.
        String sourceDir = app.getApplicationInfo().sourceDir;
        app.getApplicationInfo().sourceDir = makeApk().getPath();
        // With this static flag on, the native library is expected under external_lib; the flag is
        // reset in finally because other tests expect it off.
        ApplicationHelper.isExternalLib = true;
        try {
            ApplicationHelper.handleApkUUid(app);
            assertEquals("ELF", read(new File(data, "external_lib/libskygame.so")));
            File plist = new File(app.getFilesDir(), "StartupConfig.plist");
            assertEquals("<plist/>", read(plist));
            // The plist is deleted and the same apk_uuid is handled again; the plist staying
            // absent shows that the second call copied nothing.
            plist.delete();
            ApplicationHelper.handleApkUUid(app);
            assertFalse(plist.exists());

            // bundleVersion is 1.4 and the app is 1.5, so this call unpacks: assets go under
            // Assets, the nested src zip goes into a src.<md5> folder in Caches, and both MD5s and
            // the new version are written to Caches.
            ApplicationHelper.handleBundleVersion(app);
            File image = new File(data, "Assets/resource/ui/a.png");
            assertEquals("png", read(image));
            assertTrue(new File(data, "Assets/static_config." + CONFIG_MD5 + ".xml").exists());
            assertEquals("print(1)", read(new File(caches, "src." + LUA_MD5 + "/main.lua")));
            assertEquals(LUA_MD5, read(new File(caches, "luaflag.md5")));
            assertEquals(CONFIG_MD5, read(new File(caches, "static_config.md5")));
            assertEquals("1.5", read(new File(caches, "bundleVersion")));
            // bundleVersion now reads 1.5, so the second call must not restore the deleted image.
            image.delete();
            ApplicationHelper.handleBundleVersion(app);
            assertFalse(image.exists());
        } finally {
            ApplicationHelper.isExternalLib = false;
            app.getApplicationInfo().sourceDir = sourceDir;
        }
    }

    @Test
    public void readEntryKeepsMultibyteTextWhole() throws Exception {
        // "uuid-" is 5 bytes and each 中 is 3 bytes in UTF-8, so the entry is 6005 bytes; a reader
        // that decodes in fixed-size pieces could split a character.
        String text = "uuid-" + "中".repeat(2000);
        File zipFile = temp.newFile("text.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            put(zip, "apk_uuid", text.getBytes(StandardCharsets.UTF_8));
        }
        ZipExtractor extractor = new ZipExtractor(zipFile);
        try {
            assertEquals(text, extractor.readEntry("apk_uuid"));
        } finally {
            extractor.close();
        }
    }

    private File makeApk() throws IOException {
        ByteArrayOutputStream lua = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(lua)) {
            put(zip, "main.lua", "print(1)".getBytes(StandardCharsets.UTF_8));
        }
        File apk = temp.newFile("game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            put(zip, "assets/apk_uuid", "uuid-1".getBytes(StandardCharsets.UTF_8));
            put(zip, "assets/StartupConfig.plist", "<plist/>".getBytes(StandardCharsets.UTF_8));
            put(zip, "lib/armeabi/libskygame.so", "ELF".getBytes(StandardCharsets.UTF_8));
            put(zip, "assets/static_config." + CONFIG_MD5 + ".xml", "<config/>".getBytes(StandardCharsets.UTF_8));
            // The Lua bundle is itself a zip holding main.lua, stored inside the apk under a name
            // that carries LUA_MD5.
            put(zip, "assets/src." + LUA_MD5 + ".zip", lua.toByteArray());
            put(zip, "assets/resource/ui/a.png", "png".getBytes(StandardCharsets.UTF_8));
        }
        return apk;
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        // Entries are never closed here; putNextEntry closes the previous entry, and closing the
        // stream finishes the last one.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}

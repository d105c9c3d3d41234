/*
 * Robolectric tests of the application start. The first test checks what the start left behind:
 * the crash handler, metadata, the startup plist and the Lua bundle unpacked into Caches. The
 * second test runs onCreate again with a different SIM operator and checks through the log that
 * the other SDK branch ran.
 */
package com.belrobex.leuu.tenxun;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belrozo.android.ApplicationHelper;
import com.belrozo.android.MetaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import talravo.smsPack.StartupConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    /**
     * Robolectric creates the application and runs its onCreate before each test, so the tests
     * only read the results.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startRunsEveryStep() throws Exception {
        assertEquals("com.belrozo.android.CrashLogHandler",
                Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        assertEquals(app.getPackageName(), MetaInfo.getPackageName());
        assertEquals("1.5", MetaInfo.getApkVersion());
        assertTrue(StartupConfig.isLuaZipMode());
        assertFalse(ApplicationHelper.isExternalLib);
        assertTrue(new File(app.getFilesDir(), "StartupConfig.plist").exists());
        File caches = new File(app.getFilesDir().getParentFile(), "Caches");
        assertEquals(asset("bundleVersion").trim(), read(new File(caches, "bundleVersion")));
        // The Lua bundle is the first asset whose name starts with "src."; its MD5 must match
        // luaflag.md5 and must also name the folder it was unpacked into.
        String luaZip = Arrays.stream(app.getAssets().list("")).filter(name -> name.startsWith("src.")).findFirst().get();
        // %032x pads with leading zeros, so a digest that starts with zero bytes still gives all
        // 32 hex digits.
        String luaMd5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(app.getAssets().open(luaZip).readAllBytes())));
        assertEquals(luaMd5, read(new File(caches, "luaflag.md5")));
        assertTrue(new File(caches, "src." + luaMd5 + "/main.lua").isFile());
        // With the default SIM operator, the start must not log the UnicomUtils initialisation.
        assertFalse(unicomInitialised());
    }

    @Test
    public void unicomSimInitialisesUnicomSdk() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator is set before onCreate runs again, because onCreate is where it is read.
        shadowOf(telephony).setSimOperator("46001");
        app.onCreate();
        assertTrue(unicomInitialised());
    }

    private String asset(String name) throws IOException {
        return new String(app.getAssets().open(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private boolean unicomInitialised() {
        // The branch is detected by its log line under tag UnicomUtils, which names the
        // application class.
        return ShadowLog.getLogsForTag("UnicomUtils").stream()
                .anyMatch(log -> log.msg.equals("initSDK " + MainApplication.class.getName()));
    }
}

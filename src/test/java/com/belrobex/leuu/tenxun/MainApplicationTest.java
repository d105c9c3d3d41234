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

import talravo.smsPack.StartupConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startRunsEveryStep() {
        assertEquals("com.belrozo.android.CrashLogHandler",
                Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        assertEquals(app.getPackageName(), MetaInfo.getPackageName());
        assertEquals("1.5", MetaInfo.getApkVersion());
        assertTrue(StartupConfig.isLuaZipMode());
        assertFalse(ApplicationHelper.isExternalLib);
        assertTrue(new File(app.getFilesDir(), "StartupConfig.plist").exists());
        assertTrue(new File(app.getFilesDir().getParentFile(), "Assets/bundleVersion").exists());
        assertFalse(unicomInitialised());
    }

    @Test
    public void unicomSimInitialisesUnicomSdk() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("46001");
        app.onCreate();
        assertTrue(unicomInitialised());
    }

    private boolean unicomInitialised() {
        return ShadowLog.getLogsForTag("UnicomUtils").stream()
                .anyMatch(log -> log.msg.equals("initSDK " + MainApplication.class.getName()));
    }
}

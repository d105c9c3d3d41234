/*
 * Tests MetaInfo on Robolectric's device. It covers the values init reads at start, the install
 * key that must survive a second init, the UUID built from the model, serial and device id, and
 * the Beijing time string.
 */
package com.belrozo.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetaInfoTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void initReadsTheDeviceAndKeepsTheInstallKey() {
        assertEquals(10506, MetaInfo.getApkVersionCode());
        assertEquals(app.getFilesDir().getAbsolutePath() + "/crashlog-1.5", MetaInfo.getCrashLogDir());
        assertEquals(Locale.getDefault().getLanguage(), MetaInfo.getLanguage());
        // Width is expected to be the longer side of the screen.
        assertTrue(MetaInfo.getResolutionWidth() >= MetaInfo.getResolutionHeight());
        assertFalse(MetaInfo.isRoot());
        // The first init after install reports a new install; the second init below must report
        // false and still keep the same install key.
        assertTrue(MetaInfo.isNewInstalled());
        String installKey = MetaInfo.getInstallKey();

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:0f");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MetaInfo.init(app);
        // The MAC is reported in upper case with the colons removed: aa:bb:cc:dd:ee:0f becomes
        // AABBCCDDEE0F.
        assertEquals("AABBCCDDEE0F", MetaInfo.getMacAddress());
        assertFalse(MetaInfo.isNewInstalled());
        assertEquals(installKey, MetaInfo.getInstallKey());
    }

    @Test
    public void uuidFollowsTheSerialAndImeiRules() throws Exception {
        ShadowBuild.setModel("X");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("123");
        ShadowSystemProperties.override("ro.serialno", "S1");
        MetaInfo.init(app);
        // With model X, serial S1 and device id 123, the id is "X." followed by serial and device
        // id, giving X.S1123.
        assertEquals(uuidOf("X.S1123"), MetaInfo.getUuid());

        // A serial of "Unknown" is left out, so the id becomes X.123.
        ShadowSystemProperties.override("ro.serialno", "Unknown");
        MetaInfo.init(app);
        assertEquals(uuidOf("X.123"), MetaInfo.getUuid());

        // A device id of all zeros gives the all-zero UUID instead of a hashed one.
        shadowOf(telephony).setDeviceId("000000000000000");
        MetaInfo.init(app);
        assertEquals("00000000-0000-0000-0000-000000000000", MetaInfo.getUuid());
    }

    private static String uuidOf(String id) throws Exception {
        // Takes the MD5 of the UTF-8 id, then applies nameUUIDFromBytes, which hashes again with
        // MD5 and sets the version 3 bits, and finally upper-cases the result.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
        return UUID.nameUUIDFromBytes(md5).toString().toUpperCase(Locale.ROOT);
    }

    @Test
    public void beijingTimeIsNowInUtcPlus8() throws Exception {
        // The string must be in yyyyMMddHHmmss form in GMT+8; parsed back in that zone, it must be
        // within 5 seconds of now.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        long shown = format.parse(MetaInfo.getBeijingTimeStr()).getTime();
        assertTrue(Math.abs(new Date().getTime() - shown) < 5000);
    }
}

/*
 * Checks two things: PlistDictionary returns plist values as typed strings, ints and booleans, and
 * StartupConfig keeps its defaults when its plist asset fails to parse.
 */
package talravo.smsPack;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.belrozo.android.PlistDictionary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupConfigTest {
    /**
     * Files made here are deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void plistValuesAreReadAsTyped() throws Exception {
        File plist = temp.newFile();
        Files.writeString(plist.toPath(), "<plist><dict><key>s</key><string>text</string>"
                + "<key>n</key><integer>42</integer><key>t</key><true/><key>f</key><false/></dict></plist>");
        PlistDictionary dict = PlistDictionary.mapFromFile(plist);
        assertEquals("text", dict.getString("s"));
        assertEquals(42, dict.getInt("n"));
        assertTrue(dict.getBool("t"));
        assertFalse(dict.getBool("f"));
        // A missing key reads as false instead of throwing.
        assertFalse(dict.getBool("missing"));
    }

    @Test
    public void unknownTagFailsTheParseAndStartupConfigKeepsItsValues() throws Exception {
        // The file sets LuaZipMode to false, but the array tag makes the parse fail, so that value
        // must not apply.
        String broken = "<plist><dict><key>LuaZipMode</key><false/><key>List</key><array/></dict></plist>";
        File apk = temp.newFile("broken.apk");
        // The entry is written under assets/ so that an AssetManager given this zip as an asset
        // path serves it as StartupConfig.plist.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/StartupConfig.plist"));
            zip.write(broken.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Overrides only getAssets, so init reads the broken plist while everything else comes
        // from the test application.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        StartupConfig.init(context);
        // Both values are the defaults, which shows that the failed parse left the config
        // unchanged.
        assertTrue(StartupConfig.isLuaZipMode());
        assertEquals("", StartupConfig.getCIServiceUrl());
    }
}

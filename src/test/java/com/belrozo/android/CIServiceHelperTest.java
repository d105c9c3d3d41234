/*
 * Runs the CI service against a LoopbackServer and follows one session from start to end. The
 * service registers the device, uploads a Java stack trace and a native dump prepared in the app's
 * folders, asks for the latest version, and offers the newer apk in a dialog. The test clicks OK
 * and expects an install intent for the downloaded file, then asks for a version that fails to
 * download and expects the failure dialog. The work finishes asynchronously, so waitFor and
 * waitForDialogAfter poll while idling the main looper.
 */
package com.belrozo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.belrobex.leuu.tenxun.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CIServiceHelperTest {
    @Test
    public void ciServiceUploadsLogsAndOffersTheNewVersion() throws Exception {
        Activity screen = AppStart.launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pkg = screen.getPackageName();
        File trace = new File(MetaInfo.getFilesDir(), "main.stacktrace");
        Files.writeString(trace.toPath(), "java trace");
        File dump = new File(MetaInfo.getCrashLogDir(), "1.dmp");
        dump.getParentFile().mkdirs();
        Files.writeString(dump.toPath(), "native dump");

        try (LoopbackServer server = new LoopbackServer()) {
            // The server reports 2.0, newer than the installed 1.5, which makes the service offer
            // an upgrade; the 2.0 apk path returns "APK", and the 2.1 path returns 404 for the
            // failure case.
            server.answer("/latestversion_session.php", 200, "2.0");
            server.answer("/projects/" + pkg + "/2.0/" + pkg + ".apk", 200, "APK");
            server.answer("/projects/" + pkg + "/2.1/" + pkg + ".apk", 404, "");
            ApplicationHelper.startCiService(screen, server.url(""));
            CIServiceHelper ci = CIServiceHelper.getInstance();
            try {
                // The requests must arrive in this order: udid creation, the Java crash, the
                // native crash, then the version query carrying the installed 1.5.
                assertEquals("/create_udid.php", server.next().uri().getPath());
                LoopbackServer.Request javaCrash = server.next();
                assertEquals("/log_java_crash.php", javaCrash.uri().getPath());
                assertEquals("java trace", new String(javaCrash.body(), StandardCharsets.UTF_8));
                LoopbackServer.Request nativeCrash = server.next();
                assertTrue(nativeCrash.query().get("file").startsWith("android.crash."));
                assertEquals("native dump", new String(nativeCrash.body(), StandardCharsets.UTF_8));
                assertEquals("1.5", server.next().query().get("version"));
                // Both crash files must be deleted once they have been uploaded.
                assertFalse(trace.exists() || dump.exists());

                // Passing in the dialog that was already showing (possibly null) makes the wait
                // skip it and return only a new one.
                AlertDialog offer = waitForDialogAfter(ShadowAlertDialog.getLatestAlertDialog());
                assertEquals("New version arrival", shadowOf(offer).getTitle().toString());
                offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Intent install = waitFor(() -> shadowOf(screen).getNextStartedActivity());
                assertEquals(Intent.ACTION_VIEW, install.getAction());
                assertEquals("application/vnd.android.package-archive", install.getType());
                assertEquals("APK", Files.readString(new File(install.getData().getPath()).toPath()));
                // The downloaded apk must be saved under the app's files folder, and the intent
                // must point at that file.
                assertTrue(install.getData().getPath().startsWith(screen.getFilesDir().getPath()));

                // Version 2.1 gets the 404 answer, so a second dialog must appear after the offer.
                ci.openIntentToDownload("2.1");
                AlertDialog failure = waitForDialogAfter(offer);
                assertEquals("New version download failure", shadowOf(failure).getTitle().toString());
            } finally {
                // stopService is in the finally block, so the service is stopped even after a
                // failed assertion, before the server closes.
                ci.stopService();
            }
            assertTrue(ci.isServiceStop());
        }
    }

    private static AlertDialog waitForDialogAfter(AlertDialog previous) throws InterruptedException {
        // Gives null while the latest dialog is still the previous one, so waitFor keeps polling.
        return waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == previous
                ? null : ShadowAlertDialog.getLatestAlertDialog());
    }

    private static <T> T waitFor(Supplier<T> check) throws InterruptedException {
        T found = null;
        // 200 tries with a 50 ms sleep each come to about 10 seconds; each try idles the main
        // looper so that posted work, such as showing a dialog, runs.
        for (int i = 0; i < 200 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            found = check.get();
            Thread.sleep(50);
        }
        assertNotNull(found);
        return found;
    }
}

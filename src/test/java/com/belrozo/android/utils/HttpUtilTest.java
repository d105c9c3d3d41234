/*
 * Exercises HttpUtil against a LoopbackServer. It covers plain GET, both POST forms, failures that
 * must throw IOException and release their connection and file, plain and gzip downloads, the
 * async callbacks, and the proxy system properties. RecordingCallback queues each callback so that
 * a test can wait for the events in order.
 */
package com.belrozo.android.utils;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.belrobex.leuu.tenxun.AppStart;
import com.belrozo.android.LoopbackServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void getAndPostCarryTheirData() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.answer("/get", 200, "hello");
            assertEquals("hello", HttpUtil.get(server.url("/get?a=1")));
            // The query written in the URL must reach the server unchanged.
            assertEquals("a=1", server.next().uri().getQuery());

            HttpUtil.post(server.url("/bytes"), "raw".getBytes(StandardCharsets.UTF_8));
            assertEquals("raw", new String(server.next().body(), StandardCharsets.UTF_8));

            HttpUtil.post(server.url("/form"), new BasicNameValuePair("name", "中 文"));
            // Form bodies are URL-encoded as UTF-8, so the space becomes + and each of the two
            // characters becomes three percent-escaped bytes.
            assertEquals("name=%E4%B8%AD+%E6%96%87", new String(server.next().body(), StandardCharsets.UTF_8));
        }
    }

    @Test(timeout = 30000)
    public void failedRequestsThrowAndGiveBackTheirConnectionAndFile() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.answer("/fail", 500, "no");
            // A body marked as gzip that is not gzip makes the unzipping download fail.
            server.answerGzip("/corrupt", "not gzip".getBytes(StandardCharsets.UTF_8));
            server.answer("/ok", 200, "ok");
            File file = temp.newFile();
            // more failures than the pool holds connections for one host
            for (int i = 0; i < 21; i++) {
                // Each of the 21 rounds makes five failing calls; if a failure kept its
                // connection, the pool would run out and the /ok request below would block until
                // the 30-second timeout.
                assertThrows(IOException.class, () -> HttpUtil.get(server.url("/fail")));
                assertThrows(IOException.class, () -> HttpUtil.post(server.url("/fail"), new byte[1]));
                assertThrows(IOException.class,
                        () -> HttpUtil.post(server.url("/fail"), new BasicNameValuePair("k", "v")));
                assertThrows(IOException.class, () -> HttpUtil.download(server.url("/fail"), file.getPath()));
                assertThrows(IOException.class,
                        () -> HttpUtil.download(server.url("/corrupt"), file.getPath(), true));
            }
            assertEquals("ok", HttpUtil.get(server.url("/ok")));
            // Lists this process's open descriptors through /proc/self/fd, which exists on Linux,
            // and requires that none still points at the download file.
            try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
                assertTrue(fds.noneMatch(fd -> file.toPath().equals(link(fd))));
            }
        }
    }

    @Test
    public void downloadWritesPlainAndGzipBodies() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.answer("/plain", 200, "plain body");
            File plain = temp.newFile();
            HttpUtil.download(server.url("/plain"), plain.getPath());
            assertEquals("plain body", Files.readString(plain.toPath()));

            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write("unzipped body".getBytes(StandardCharsets.UTF_8));
            }
            server.answerGzip("/gzip", zipped.toByteArray());
            File unzipped = temp.newFile();
            // The true flag makes download gunzip the body before writing it.
            HttpUtil.download(server.url("/gzip"), unzipped.getPath(), true);
            assertEquals("unzipped body", Files.readString(unzipped.toPath()));
        }
    }

    @Test
    public void callbacksHearTheOutcome() throws Exception {
        AppStart.launch();
        try (LoopbackServer server = new LoopbackServer(); ServerSocket closed = new ServerSocket(0)) {
            server.answer("/ok", 200, "ok");
            server.answer("/fail", 500, "no");
            // Replaces the server URL's port with one that was bound and then closed, so
            // connecting to it is refused.
            String refused = server.url("/").replaceFirst(":\\d+/", ":" + closed.getLocalPort() + "/");
            closed.close();

            for (String url : new String[] { server.url("/ok"), server.url("/fail"), refused }) {
                // For each URL, GET and POST must each report success then complete for /ok, and
                // failure then complete for a 500 or a refused connection.
                String expected = url.endsWith("/ok") ? "success" : "failure";
                RecordingCallback get = new RecordingCallback();
                HttpUtil.asyncGet(get, url);
                get.expect(expected, "complete");
                RecordingCallback post = new RecordingCallback();
                HttpUtil.asyncPost(post, url, new BasicNameValuePair("k", "v"));
                post.expect(expected, "complete");
            }

            RecordingCallback download = new RecordingCallback();
            File file = temp.newFile();
            HttpUtil.downloadWithCallback(server.url("/ok"), file.getPath(), download);
            download.expect("success", "complete");
            assertEquals("ok", Files.readString(file.toPath()));
        }
    }

    @Test
    public void setProxyTakesHostAndPortOrClears() {
        try {
            // "host:port" must set both system properties and text with no port must clear the
            // host; the null call is in finally so it runs even when an assertion fails.
            HttpUtil.setProxy("proxy.invalid:3128");
            assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
            assertEquals("3128", System.getProperty("http.proxyPort"));
            HttpUtil.setProxy("no-port");
            assertEquals(null, System.getProperty("http.proxyHost"));
        } finally {
            HttpUtil.setProxy(null);
        }
    }

    /**
     * A descriptor that closes between listing and reading returns its own path, which never
     * equals the file's path.
     */
    private static Path link(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException gone) {
            return fd;
        }
    }

    private static final class RecordingCallback implements HttpCallback {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailure() {
            events.add("failure");
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        /**
         * Each expected event must arrive in order within 20 seconds, and no extra event may be
         * queued afterwards, so a callback that fired twice fails the check.
         */
        void expect(String... expected) throws InterruptedException {
            for (String event : expected) {
                assertEquals(event, events.poll(20, TimeUnit.SECONDS));
            }
            assertTrue(events.isEmpty());
        }
    }
}

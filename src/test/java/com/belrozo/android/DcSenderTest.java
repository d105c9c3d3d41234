/*
 * Checks that DcSender sends each event as one GET to the configured URL, with the user id, key,
 * event type and extra fields URL-encoded in the query. It also checks that a send answered with
 * 500 is sent again.
 */
package com.belrozo.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class DcSenderTest {
    @Test
    public void eachEventIsOneEncodedGet() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            DcSender.init(server.url("/dc"), "key 1");

            // The values hold a space, &, = and ?, and the query must decode back to them exactly;
            // that works only if each value was encoded.
            DcSender.send("5", "user&1", Map.of("note", "中 文=?"));
            LoopbackServer.Request event = server.next();
            assertEquals("GET", event.method());
            assertEquals("/dc", event.uri().getPath());
            assertEquals(Map.of("_user_id", "user&1", "_uniq_key", "key 1", "_ac_type", "5",
                    "note", "中 文=?"), event.query());

            // Install info must go out as type 11 with no user id, and notification info as type
            // 101 with sub_category noti_enter.
            DcSender.sendInstallInfo("install", "ad7");
            Map<String, String> install = server.next().query();
            assertEquals("11", install.get("_ac_type"));
            assertEquals("ad7", install.get("src"));
            assertEquals(MetaInfo.getInstallKey(), install.get("install_key"));
            assertFalse(install.containsKey("_user_id"));

            DcSender.sendNotiInfo();
            Map<String, String> noti = server.next().query();
            assertEquals("101", noti.get("_ac_type"));
            assertEquals("noti_enter", noti.get("sub_category"));
            assertFalse(noti.containsKey("src"));
            // Nothing is left in the queue, so each call above sent exactly one request.
            assertEquals(0, server.pending());
        }
    }

    @Test
    public void failedSendIsRetried() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The first request is answered 500; the answer is switched to 200 only after that
            // request is seen, so a second request arriving proves the retry.
            server.answer("/dc", 500, "busy");
            DcSender.init(server.url("/dc"), "key");
            DcSender.send("5", null, Map.of());
            assertNotNull(server.next());
            server.answer("/dc", 200, "");
            assertNotNull(server.next());
        }
    }
}

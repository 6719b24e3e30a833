/*
 * Checks per-link options on plain "ams" links against the router. Compression is chosen by URL
 * query parameters, the heartbeat rate comes from Settings, and noHeartbeatBreakInterval drops a
 * link once the peer stops sending heartbeats. Heartbeats are counted by naming a counting socket
 * client in a system property, which is cleared in a finally block.
 */
package com.ralnotro.middleware.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.application.Settings;
import com.ralnotro.middleware.communication.ip.BlockingSocketClient;
import com.ralnotro.middleware.database.OpenTableRequest;
import com.ralnotro.middleware.database.OpenTableResponse;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.ComponentAdapter;

public class LinkOptionsTest extends RouterTestSupport {

    /** A plain socket client that counts heartbeats, the only single-buffer sends. */
    public static class CountingSocketClient extends BlockingSocketClient {
        /**
         * Static because the test never holds the client instance and only names its class. It is
         * read as a before-and-after difference.
         */
        static final AtomicInteger heartbeats = new AtomicInteger();

        @Override
        public void send(byte[] buffer, int offset, int length) throws IOException {
            heartbeats.incrementAndGet();
            super.send(buffer, offset, length);
        }
    }

    @Test
    public void compressedLinksWorkBothWays() throws Exception {
        // Each algorithm is set for both the sending and the receiving direction. The second
        // lookup runs after the pause, so heartbeats have crossed the link first.
        for (String compression : new String[] {"Zlib", "Rdc"}) {
            TableClient tableClient = openTableClient(url("ams", "?txCompression=" + compression + "&rxCompression=" + compression), null);
            assertLookup(tableClient, "ORCL", "Oracle");
            // heartbeats carry the wish for compressed data both ways
            Thread.sleep(1500);
            assertLookup(tableClient, "IBM", "International Business Machines");
            tableClient.closeService();
        }
    }

    @Test
    public void heartbeatsFollowTheSettings() throws Exception {
        Settings settings = new Settings();
        // A 100 ms interval over a one-second sleep ideally gives ten heartbeats. The 6 to 12
        // window leaves room for the first tick's delay and for scheduling.
        settings.routerServiceSettings.heartbeatInterval = 100;
        System.setProperty("activ.middleware.communication.ipcomponent", CountingSocketClient.class.getName());
        try {
            TableClient tableClient = openTableClient(url("ams", ""), settings);
            int before = CountingSocketClient.heartbeats.get();
            Thread.sleep(1000);
            int sent = CountingSocketClient.heartbeats.get() - before;
            assertTrue("heartbeats " + sent, sent >= 6 && sent <= 12);
            tableClient.closeService();
        } finally {
            System.clearProperty("activ.middleware.communication.ipcomponent");
        }
    }

    /**
     * Opens a table circuit on a fresh application for each call and returns only the status.
     * Nothing here closes it, so the link stays counted at the router.
     */
    private StatusCode open(String options) {
        Application application = new Application(null);
        application.getManagedEndPoint().setComponent(new ComponentAdapter());
        application.startThread();
        ServiceHandle serviceHandle = new ServiceHandle("quotes", url("ams", options));
        serviceHandle.clientAddress = new Address(application.getManagedEndPoint().getEndPoint().getId(), 0);
        return ServiceApi.openService(application, new ComponentAdapter(), serviceHandle, 5000, new OpenTableRequest(), new OpenTableResponse());
    }

    @Test
    public void silentPeerBreaksTheLink() throws Exception {
        // a live peer whose first heartbeat comes after the first check keeps the link
        router.heartbeatInterval = 1500;
        // With a break interval of 2 and router heartbeats every 1500 ms, the 3500 ms sleep spans
        // more than one check, yet the single link has to survive.
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, open("?noHeartbeatBreakInterval=2"));
        Thread.sleep(3500);
        assertEquals(1, router.getLinkCount());

        // Once the router's interval is set to 0, the loop polls every 100 ms, for up to 5
        // seconds, until the client has broken the link.
        router.heartbeatInterval = 0;
        long end = System.currentTimeMillis() + 5000;
        while (router.getLinkCount() > 0 && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals(0, router.getLinkCount());
    }
}

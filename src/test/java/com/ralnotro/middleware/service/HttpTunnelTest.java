/*
 * Exercises the HTTP-tunnelled links against the router from RouterTestSupport: "amst2" and, after
 * the router is rebuilt with TLS, "amst2s". It covers table lookups through TableClient and
 * heartbeat timing taken from Settings. It also covers opens routed through a local tinyproxy
 * process, with and without basic authentication. Heartbeats are counted by naming a counting IP
 * component in a system property, which is cleared afterwards. Proxy opens call
 * ServiceApi.openService directly on one shared Application and keep the successful
 * OpenTableResponse, so later lookups can build keys from its table.
 */
package com.ralnotro.middleware.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.application.Settings;
import com.ralnotro.middleware.communication.ip.HttpT2ASocketClient;
import com.ralnotro.middleware.database.Key;
import com.ralnotro.middleware.database.OpenTableRequest;
import com.ralnotro.middleware.database.OpenTableResponse;
import com.ralnotro.middleware.database.Record;
import com.ralnotro.middleware.database.TableRequestMessage;
import com.ralnotro.middleware.database.TableResponseMessage;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.ComponentAdapter;
import com.ralnotro.middleware.system.HeapMessage;

import router.StandInRouter;

public class HttpTunnelTest extends RouterTestSupport {

    /** A plain tunnel client that counts heartbeats, the only single-buffer sends. */
    public static class CountingTunnelClient extends HttpT2ASocketClient {
        /**
         * Static because the test never holds the client instance and only names its class. Tests
         * read it as a before-and-after difference rather than resetting it.
         */
        static final AtomicInteger heartbeats = new AtomicInteger();

        public CountingTunnelClient() {
            super(false);
        }

        @Override
        public void send(byte[] buffer, int offset, int length) throws IOException {
            heartbeats.incrementAndGet();
            // Counting happens before delegating, and the buffer is still sent, so the link keeps
            // working while it is measured.
            super.send(buffer, offset, length);
        }
    }

    /**
     * Every tinyproxy started by startProxy is kept here, so stopProxies can destroy it even when
     * an assertion fails partway through a test.
     */
    private final List<Process> proxies = new ArrayList<Process>();

    @After
    public void stopProxies() {
        for (Process proxy : proxies)
            proxy.destroy();
    }

    /**
     * Closes the plain router that startRouter made and builds one with the shared keystore on a
     * new free port, serving the same table data. url() reads router.getPort() each time, so later
     * URLs point at the new router.
     */
    private void useSecureRouter() throws IOException {
        router.close();
        router = new StandInRouter(0, tableData, KEY_STORE, PASSWORD);
    }

    @Test
    public void lookupsThroughTheTunnel() throws Exception {
        // The plain tunnel scheme is tried first; the second half repeats a lookup with the secure
        // tunnel scheme once the router has TLS.
        TableClient tableClient = openTableClient(url("amst2", ""), null);
        assertLookup(tableClient, "IBM", "International Business Machines");
        tableClient.closeService();

        useSecureRouter();
        tableClient = openTableClient(url("amst2s", ""), null);
        assertLookup(tableClient, "ACME", "Acme Corp");
        tableClient.closeService();
    }

    /**
     * Opens a tunnel link and counts single-buffer sends over one idle second. The count is the
     * difference of two samples of the static counter, so sends from earlier links in the run do
     * not matter.
     */
    private int heartbeatsInASecond(Settings settings) throws Exception {
        TableClient tableClient = openTableClient(url("amst2", ""), settings);
        int before = CountingTunnelClient.heartbeats.get();
        Thread.sleep(1000);
        int sent = CountingTunnelClient.heartbeats.get() - before;
        tableClient.closeService();
        return sent;
    }

    @Test
    public void tunnelHeartbeatsFollowTheSettings() throws Exception {
        // Set before any link in this test is opened. The finally block clears it, so other tests
        // get the default component.
        System.setProperty("activ.middleware.communication.ipcomponent", CountingTunnelClient.class.getName());
        try {
            Settings settings = new Settings();
            // Only the generic interval is lowered here, so the tunnel link is expected to ignore
            // it.
            settings.routerServiceSettings.heartbeatInterval = 100;
            assertTrue(heartbeatsInASecond(settings) <= 1); // the 60 s default: at most the first
            // With a 100 ms tunnel interval, one second ideally gives ten heartbeats. The 6 to 12
            // window leaves room for the first tick's delay and for scheduling jitter.
            settings.routerServiceSettings.heartbeatIntervalHttpT2 = 100;
            int sent = heartbeatsInASecond(settings);
            assertTrue("heartbeats " + sent, sent >= 6 && sent <= 12);
        } finally {
            System.clearProperty("activ.middleware.communication.ipcomponent");
        }
    }

    /** Starts Debian's tinyproxy on a free loopback port, asking for credentials when given. */
    private int startProxy(String credentials) throws Exception {
        int port;
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            // Binding port 0 and closing the socket at once yields a port number with no listener,
            // which tinyproxy is then told to use.
            port = serverSocket.getLocalPort();
        }
        File configuration = File.createTempFile("tinyproxy", ".conf");
        // The configuration binds to loopback and allows only loopback clients. A BasicAuth line
        // is added only when credentials are given, so "user secret" means user then password.
        Files.write(configuration.toPath(), ("Port " + port + "\nListen 127.0.0.1\nTimeout 60\nMaxClients 20\nAllow 127.0.0.1\n"
                + (credentials == null ? "" : "BasicAuth " + credentials + "\n")).getBytes());
        // -d keeps tinyproxy in the foreground, so this Process stays its handle and destroy()
        // stops it. Its merged output goes to a log file next to the configuration.
        proxies.add(new ProcessBuilder("tinyproxy", "-d", "-c", configuration.getPath())
                .redirectErrorStream(true).redirectOutput(new File(configuration.getPath() + ".log")).start());
        // Polls every 50 ms until a TCP connect to the port succeeds, which marks tinyproxy as
        // ready. Once 5 seconds have passed, the last connect failure is rethrown.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    /**
     * One application is shared by every proxy open in a test. The test terminates its router
     * service between opens that reuse the same ServiceHandle.
     */
    private final Application application = new Application(null);

    /**
     * Fills serviceHandle in place, with the client address on port 0 of the application's end
     * point, so assertProxiedLookup can send on the resulting circuit. The proxy user and password
     * are set only when user is non-null, with "basic" as the scheme.
     */
    private StatusCode open(String url, int proxyPort, String user, String password, ServiceHandle serviceHandle) {
        serviceHandle.url = url;
        serviceHandle.clientAddress = new Address(application.getManagedEndPoint().getEndPoint().getId(), 0);
        OpenTableRequest request = new OpenTableRequest();
        request.proxyConnectionParameters.proxyHost = "127.0.0.1";
        request.proxyConnectionParameters.proxyPort = proxyPort;
        if (user != null) {
            request.proxyConnectionParameters.proxyAuthorization = "basic";
            request.proxyConnectionParameters.proxyUser = user;
            request.proxyConnectionParameters.proxyPassword = password;
        }
        OpenTableResponse response = new OpenTableResponse();
        StatusCode statusCode = ServiceApi.openService(application, new ComponentAdapter(), serviceHandle, 5000, request, response);
        // Only a successful open replaces tableResponse; a failed open leaves the table from the
        // previous one.
        if (statusCode == StatusCode.STATUS_CODE_SUCCESS)
            tableResponse = response;
        return statusCode;
    }

    private OpenTableResponse tableResponse;

    private void assertProxiedLookup(ServiceHandle serviceHandle) throws MiddlewareException {
        // Builds a key on index 0 with field 1 as the symbol and serializes it as a get-equal
        // request. It then decodes the first reply against the table from the last successful
        // open; field 2 holds the name.
        Key key = new Key();
        key.initialize(tableResponse.table, 0);
        key.setField(1, "ORCL");
        MessageBuilder messageBuilder = new MessageBuilder();
        new TableRequestMessage(0, TableMessages.REQMT_DATABASE_GET_EQUAL).serialize(messageBuilder, key);
        List<HeapMessage> replies = new ArrayList<HeapMessage>();
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, ServiceApi.sendRequest(application, serviceHandle,
                TableMessages.REQMT_DATABASE_GET_EQUAL, messageBuilder, replies, 5000, false));
        Record record = new Record();
        new TableResponseMessage().deserialize(new MessageValidator(replies.get(0).getMessage(), replies.get(0).getLength()),
                tableResponse.table, new Key(), record);
        assertEquals("Oracle", record.getFieldString(2));
    }

    @Test
    public void throughAnHttpProxy() throws Exception {
        // The end point gets a default component, and the dispatch thread is started, before any
        // open is attempted.
        application.getManagedEndPoint().setComponent(new ComponentAdapter());
        application.startThread();
        int plainProxy = startProxy(null);
        int authorizingProxy = startProxy("user secret");

        ServiceHandle serviceHandle = new ServiceHandle("quotes", "");
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, open(url("amst2", ""), plainProxy, null, null, serviceHandle));
        assertProxiedLookup(serviceHandle);
        application.getRouterService().terminate();

        assertEquals(StatusCode.STATUS_CODE_SUCCESS, open(url("amst2", ""), authorizingProxy, "user", "secret", serviceHandle));
        assertProxiedLookup(serviceHandle);
        application.getRouterService().terminate();

        // A wrong password has to fail well inside the 5000 ms open timeout. This shows that the
        // proxy's refusal ends the open rather than leaving it to time out.
        long start = System.currentTimeMillis();
        assertEquals(StatusCode.STATUS_CODE_FAILURE, open(url("amst2", ""), authorizingProxy, "user", "wrong", serviceHandle));
        assertTrue(System.currentTimeMillis() - start < 5000);

        // The last open uses the TLS router and the secure tunnel scheme through the same
        // authorizing proxy. postDiesToThreads then stops the application's threads.
        useSecureRouter();
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, open(url("amst2s", ""), authorizingProxy, "user", "secret", serviceHandle));
        assertProxiedLookup(serviceHandle);
        application.postDiesToThreads();
    }
}

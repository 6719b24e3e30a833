/*
 * Drives ServiceApi directly on one shared Application, with a Client component that queues the
 * responses it receives. It covers synchronous and asynchronous opens, and the failure codes for
 * an unknown table, a port with no listener and an unsupported scheme. It also counts timer
 * threads for several circuits on one connection and sends requests on an open circuit. Each
 * handle gets a fresh port on the application's end point with Client bound to it, so responses
 * addressed to the handle land in Client's queue.
 */
package com.ralnotro.middleware.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.database.OpenTableRequest;
import com.ralnotro.middleware.database.OpenTableResponse;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.ComponentAdapter;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.PortGenerator;

public class ServiceApiTest extends RouterTestSupport {

    /** Keeps the responses that reach the client's port. */
    private static class Client extends ComponentAdapter {
        /**
         * A blocking queue lets the asynchronous test wait, with a timeout, for a response
         * delivered on the application's thread.
         */
        final BlockingQueue<HeapMessage> responses = new LinkedBlockingQueue<HeapMessage>();

        @Override
        public StatusCode onResponse(HeapMessage message) {
            responses.add(message);
            return StatusCode.STATUS_CODE_SUCCESS;
        }
    }

    private final Application application = new Application(null);
    private final Client client = new Client();

    /**
     * Generates a new port on the application's end point for each handle and binds Client to it.
     * Every circuit opened through this helper therefore has its own client address.
     */
    private ServiceHandle handle(String url) {
        ServiceHandle serviceHandle = new ServiceHandle("quotes", url);
        int endPointId = application.getManagedEndPoint().getEndPoint().getId();
        serviceHandle.clientAddress = new Address(endPointId, PortGenerator.generateNewPort(endPointId));
        application.getManagedEndPoint().setComponent(client, serviceHandle.clientAddress.getPortId());
        return serviceHandle;
    }

    private StatusCode open(ServiceHandle serviceHandle, int timeout, OpenTableResponse response) {
        // A timeout of 0 makes the open asynchronous, with its outcome delivered to Client. A
        // positive timeout waits and fills response.
        return ServiceApi.openService(application, client, serviceHandle, timeout, new OpenTableRequest(), response);
    }

    @Test
    public void openSynchronously() throws MiddlewareException {
        application.startThread();
        ServiceHandle serviceHandle = handle(url("ams", ""));
        OpenTableResponse response = new OpenTableResponse();
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, open(serviceHandle, 5000, response));
        // A successful synchronous open sets circuitAddress and fills the response's table, which
        // here has one index.
        assertNotNull(serviceHandle.circuitAddress);
        assertEquals(1, response.table.getNumberOfIndexes());
    }

    @Test
    public void openAsynchronously() throws InterruptedException {
        application.startThread();
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, open(handle(url("ams", "")), 0, new OpenTableResponse()));
        // The asynchronous open returns success at once. Its real outcome arrives as a
        // ROUTER_REQUEST_INTERNAL_SYN response, and that response's status code is checked.
        HeapMessage response = client.responses.poll(5, TimeUnit.SECONDS);
        assertEquals(MiddlewareMessageTypes.ROUTER_REQUEST_INTERNAL_SYN, response.getMessageType());
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, response.getStatusCode());
    }

    @Test
    public void failedOpens() throws Exception {
        application.startThread();
        // The three failure kinds map to distinct codes: a table the router lacks gives NOT_FOUND,
        // a port with no listener gives FAILURE, and an http URL gives INVALID_PROTOCOL.
        assertEquals(StatusCode.STATUS_CODE_NOT_FOUND,
                open(handle("ams://127.0.0.1:" + router.getPort() + "/other"), 5000, new OpenTableResponse()));
        int freePort;
        // Binding port 0 and closing at once gives a port number that nothing is listening on.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            freePort = serverSocket.getLocalPort();
        }
        assertEquals(StatusCode.STATUS_CODE_FAILURE,
                open(handle("ams://127.0.0.1:" + freePort + "/quotes"), 5000, new OpenTableResponse()));
        assertEquals(StatusCode.STATUS_CODE_INVALID_PROTOCOL,
                open(handle("http://127.0.0.1:" + router.getPort() + "/quotes"), 5000, new OpenTableResponse()));
    }

    /**
     * Counts live threads whose names start with "Timer-", the default naming of java.util.Timer.
     * The 300 ms pause first lets newly made timers start.
     */
    private static int timerThreads() throws InterruptedException {
        Thread.sleep(300);
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                count++;
        return count;
    }

    @Test
    public void circuitsShareOneConnection() throws Exception {
        application.startThread();
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, open(handle(url("ams", "")), 5000, new OpenTableResponse()));
        // The baseline is taken after the first open, so it already includes the connection's
        // heartbeat checker. The next two opens reuse that connection, and the count should grow
        // by exactly 2.
        int timers = timerThreads();
        for (int i = 0; i < 2; i++)
            assertEquals(StatusCode.STATUS_CODE_SUCCESS, open(handle(url("ams", "")), 5000, new OpenTableResponse()));
        // each further circuit adds its heartbeat timer; the connection keeps one heartbeat checker
        assertEquals(timers + 2, timerThreads());

        // a close from a client with no circuit leaves the other circuits open
        RouterServerConnection connection = new RouterServerConnection();
        int endPointId = application.getManagedEndPoint().getEndPoint().getId();
        // Two circuits, on client ports 1 and 2, are added by hand to a connection that never
        // opened a socket. connected is forced true so that terminateConnection acts on them.
        for (int port = 1; port <= 2; port++)
            connection.addCircuit(new RouterCircuit(connection, endPointId, new OpenTableRequest(), new OpenTableResponse(), new Address(endPointId, port)));
        connection.connected = true;
        // Port 3 owns no circuit, so both circuits remain.
        connection.terminateConnection(new Address(endPointId, 3));
        assertEquals(2, connection.getAllCircuits().size());
        // Closing from port 1 removes only its own circuit, which leaves one.
        connection.terminateConnection(new Address(endPointId, 1));
        assertEquals(1, connection.getAllCircuits().size());
    }

    @Test
    public void requestsOnTheCircuit() throws MiddlewareException {
        application.startThread();
        ServiceHandle serviceHandle = handle(url("ams", ""));
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, open(serviceHandle, 5000, new OpenTableResponse()));

        MessageBuilder messageBuilder = new MessageBuilder();
        // The body is two little-endian unsigned ints, 0 and 10. The test checks only that exactly
        // one reply of the same message type comes back.
        messageBuilder.appendUInt(0, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(10, MessageHandler.Endian.ENDIAN_LITTLE);
        List<HeapMessage> replies = new ArrayList<HeapMessage>();
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, ServiceApi.sendRequest(application, serviceHandle,
                TableMessages.REQMT_DATABASE_STEP_MULTIPLE_FIRST, messageBuilder, replies, 5000, false));
        assertEquals(1, replies.size());
        assertEquals(TableMessages.REQMT_DATABASE_STEP_MULTIPLE_FIRST, replies.get(0).getMessageType());

        // the stand-in does not answer adds
        replies.clear();
        // A 300 ms wait keeps the test short. The unanswered request is reported as
        // STATUS_CODE_TIMEOUT rather than thrown.
        assertEquals(StatusCode.STATUS_CODE_TIMEOUT, ServiceApi.sendRequest(application, serviceHandle,
                TableMessages.REQMT_DATABASE_ADD, new MessageBuilder(), replies, 300, false));
    }
}

/*
 * Tests message delivery in the system layer. ManagedEndPoint dispatches to components by
 * destination port and request-id attributes, and a raw EndPoint posts and takes messages in bulk
 * and reports statistics. It also checks how a HeapMessage without a request id is copied, and how
 * SyncRequestId waits for a reply until its application is told to die. Recorder components write
 * "name:kind" strings into a queue, so the test thread can check which handler ran, and in what
 * order, on the dispatch thread.
 */
package com.ralnotro.middleware.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.application.Application;

public class EndPointTest {

    /** Records which handler got each message. */
    private static class Recorder implements IComponent {
        /**
         * Handlers run on the application's thread, and the blocking queue lets the test wait up
         * to 5 seconds for each call.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        public StatusCode onMessage(HeapMessage message) {
            calls.add(name + ":message");
            return StatusCode.STATUS_CODE_SUCCESS;
        }

        public StatusCode onRequest(HeapMessage message) {
            calls.add(name + ":request");
            return StatusCode.STATUS_CODE_SUCCESS;
        }

        public StatusCode onResponse(HeapMessage message) {
            calls.add(name + ":response");
            return StatusCode.STATUS_CODE_SUCCESS;
        }
    }

    /**
     * Builds a message on end point 0 whose request id carries the given attributes and whose
     * destination is the given port. Routing below depends on just those two values.
     */
    private static HeapMessage message(int port, byte attributes) {
        HeapMessage message = new HeapMessage(0, true);
        message.getRequestId().setAttributes(attributes);
        message.setDestinationAddress(0, port);
        return message;
    }

    @Test
    public void managedEndPointDispatchesByPortAndAttributes() throws InterruptedException {
        Application application = new Application(null);
        Recorder fallback = new Recorder("default");
        Recorder client = new Recorder("client");
        ManagedEndPoint managedEndPoint = application.getManagedEndPoint();
        // The component set without a port is the fallback. Ports 5 and 2 get their own
        // components, so port 3, between them, has none.
        managedEndPoint.setComponent(fallback);
        managedEndPoint.setComponent(client, 5);
        managedEndPoint.setComponent(new Recorder("other"), 2);
        application.startThread();

        EndPoint endPoint = managedEndPoint.getEndPoint();
        assertTrue(endPoint.supportsBulkOperations());
        // Expected routing: port 5 with no attributes goes to onMessage, with ON to onRequest, and
        // with ON and RESPONSE to onResponse. Port 0 with ON reaches the fallback's onRequest, and
        // port 3 with no attributes reaches the fallback's onMessage.
        endPoint.postMessages(Arrays.asList(
                message(5, RequestId.ATTRIBUTE_NONE),
                message(5, RequestId.ATTRIBUTE_ON),
                message(5, (byte)(RequestId.ATTRIBUTE_ON | RequestId.ATTRIBUTE_RESPONSE)),
                message(0, RequestId.ATTRIBUTE_ON),
                message(3, RequestId.ATTRIBUTE_NONE)));
        // The client's queue keeps call order, so its three calls have to arrive as message,
        // request, response.
        assertEquals("client:message", client.calls.poll(5, TimeUnit.SECONDS));
        assertEquals("client:request", client.calls.poll(5, TimeUnit.SECONDS));
        assertEquals("client:response", client.calls.poll(5, TimeUnit.SECONDS));
        assertEquals("default:request", fallback.calls.poll(5, TimeUnit.SECONDS));
        // an empty slot inside the table falls back too
        assertEquals("default:message", fallback.calls.poll(5, TimeUnit.SECONDS));

        try {
            // The managed end point was already started through the application, so a second
            // startThread has to throw IllegalStateException.
            managedEndPoint.startThread();
            fail();
        } catch (IllegalStateException e) {
            // one thread only
        }
        // Tells the application's threads to die and waits for them to exit, so the dispatch
        // thread does not outlive the test.
        application.postDiesToThreads();
        ActivSystem.getInstance().waitForThreadsToExit(application.getApplicationId());
    }

    @Test
    public void endPointQueuesInBulk() throws InterruptedException {
        // No thread reads this end point, so the test takes the messages itself.
        EndPoint endPoint = ActivSystem.getInstance().createEndPoint(4);
        List<HeapMessage> messages = new ArrayList<HeapMessage>();
        for (int i = 0; i < 3; i++)
            messages.add(new HeapMessage());
        endPoint.postMessages(messages);
        List<HeapMessage> taken = new ArrayList<HeapMessage>();
        // takeMessages returns the three posted messages in order and leaves the queue empty.
        // getMessages with a 10 ms wait then adds nothing, and getMessage(10) returns null.
        endPoint.takeMessages(taken);
        assertEquals(messages, taken);

        endPoint.getMessages(10, taken);
        assertTrue(taken.isEmpty());
        assertNull(endPoint.getMessage(10));

        EndPointStats stats = new EndPointStats();
        endPoint.postMessage(new HeapMessage());
        // After the single post, getStats reports messageCountHigh as 1, even though three
        // messages were queued earlier in bulk.
        endPoint.getStats(stats);
        assertEquals(1, stats.messageCountHigh);
        ActivSystem.getInstance().disposeEndPoint(endPoint.getId());

        // a message made without a request id copies as one without
        HeapMessage bare = new HeapMessage(0, false);
        bare.setMessageType('x');
        // The copy keeps the null request id and the message type.
        HeapMessage copy = new HeapMessage(bare);
        assertNull(copy.getRequestId());
        assertEquals('x', copy.getMessageType());
    }

    @Test
    public void syncRequestIdGetsTheReplyUntilTheApplicationEnds() throws MiddlewareException {
        Application application = new Application(null);
        SyncRequestId syncRequestId = new SyncRequestId(false);
        syncRequestId.setApplication(application);
        HeapMessage reply = new HeapMessage();
        // Posting to the end point named by the sync request id's address delivers a reply that
        // getResponse can pick up.
        ActivSystem.getInstance().getEndPoint(syncRequestId.getRequestId().getEndPointAddress()).postMessage(reply);
        // The first call returns the posted message itself. With nothing further posted, the
        // second call returns null after 10 ms.
        assertSame(reply, syncRequestId.getResponse(1000));
        assertNull(syncRequestId.getResponse(10));

        application.postDiesToThreads();
        // After postDiesToThreads, getResponse throws with STATUS_CODE_NOT_INITIALIZED instead of
        // waiting.
        try {
            syncRequestId.getResponse(10);
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_NOT_INITIALIZED, e.getStatusCode());
        }
        syncRequestId.dispose();
    }
}

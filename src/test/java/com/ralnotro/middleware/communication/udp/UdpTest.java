/*
 * End-to-end UDP tests. Each test builds Applications with the UDP router type, a UdpReceiver
 * found through a temporary service location file, and UdpTransmitters configured from Properties
 * keys under "Tx.Feed.". A Relay thread can sit between them to record the transmitter's
 * datagrams, drop one chosen datagram once, and pass the receiver's back-channel traffic to the
 * last transmitter address it saw. Input collects delivered messages, and its await polls for up
 * to 5 seconds. stop posts die to every application and closes the relay socket; it runs after
 * each test, and messagesArriveInOrder also calls it between iterations.
 */
package com.ralnotro.middleware.communication.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.application.Settings;
import com.ralnotro.middleware.communication.UdpInput;
import com.ralnotro.middleware.communication.udp.SbdProtocolDefinitions.SbdV1;
import com.ralnotro.middleware.communication.udp.SbdRetransmitRequest.SequenceNumberRange;
import com.ralnotro.middleware.service.RouterServiceType;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.PortGenerator;

public class UdpTest {

    /** Keeps the messages that reach the receiver's input. */
    private static class Input implements UdpInput {
        /**
         * A synchronized list, because onMessage runs on the receiver's thread while the test
         * thread reads the list.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

        public void onDatagramReceived() {
        }

        public void onEndOfPacket() {
        }

        public void onMessage(byte[] message, int offset, int length) {
            // ISO-8859-1 maps each byte to one char, so messages compare exactly with strings that
            // send encoded the same way.
            messages.add(new String(message, offset, length, StandardCharsets.ISO_8859_1));
        }

        /**
         * Returns after 5 seconds even if fewer messages arrived, leaving the assertions to report
         * the shortfall.
         */
        void await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (messages.size() < count && System.currentTimeMillis() < end)
                Thread.sleep(20);
        }
    }

    /**
     * Forwards the transmitter's datagrams to the receiver, but the first one holding the given
     * text, and the receiver's back channel to the transmitter; keeps what it forwards.
     */
    private static class Relay extends Thread {
        /**
         * Listens on a loopback ephemeral port, which is the port the transmitter is pointed at.
         */
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        final SocketAddress receiver;
        final List<byte[]> datagrams = Collections.synchronizedList(new ArrayList<byte[]>());
        /**
         * Both fields are volatile: the relay thread clears drop, and the test thread reads
         * transmitter when it sends its own request.
         */
        volatile String drop;
        volatile SocketAddress transmitter;

        Relay(int receiverPort, String drop) throws Exception {
            receiver = new InetSocketAddress("127.0.0.1", receiverPort);
            this.drop = drop;
            // A daemon thread, so it never holds the JVM; its loop ends when the closed socket
            // makes receive throw.
            setDaemon(true);
            start();
        }

        public void run() {
            byte[] buffer = new byte[65536];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // The receive buffer is reused, so each datagram is copied before it is kept
                    // or forwarded.
                    byte[] data = Arrays.copyOf(buffer, packet.getLength());
                    // Datagrams from the receiver's address are back-channel traffic, such as
                    // retransmit requests, and go to the last transmitter seen.
                    if (packet.getSocketAddress().equals(receiver)) {
                        socket.send(new DatagramPacket(data, data.length, transmitter));
                        continue;
                    }
                    // Any other sender is treated as the transmitter.
                    transmitter = packet.getSocketAddress();
                    // Datagrams are recorded before the drop decision, so find also sees the one
                    // that was dropped.
                    datagrams.add(data);
                    String text = new String(data, StandardCharsets.ISO_8859_1);
                    // drop is cleared after its first use, so a later retransmission carrying the
                    // same text gets through.
                    if (drop != null && text.contains(drop)) {
                        drop = null;
                        continue;
                    }
                    socket.send(new DatagramPacket(data, data.length, receiver));
                }
            } catch (Exception e) {
                // closed
            }
        }

        byte[] find(String text) {
            // Iterating a synchronized list needs its own lock held by hand.
            synchronized (datagrams) {
                for (byte[] datagram : datagrams)
                    if (new String(datagram, StandardCharsets.ISO_8859_1).contains(text))
                        return datagram;
            }
            return null;
        }
    }

    /**
     * Every Application created here, for receivers and transmitters alike, so stop can shut them
     * all down.
     */
    private final List<Application> applications = new ArrayList<Application>();
    private int receiverPort;
    private UdpReceiver receiver;
    private final Input input = new Input();
    private Relay relay;
    /**
     * The host written into the service location URL; the multicast test switches it to a group
     * address.
     */
    private String group = "127.0.0.1";
    private String interfaceAddress;

    @After
    public void stop() {
        for (Application application : applications)
            application.postDiesToThreads();
        if (relay != null)
            relay.socket.close();
    }

    /**
     * A transmitter passes null for the service location file, because its access point comes from
     * the properties.
     */
    private Application application(String serviceLocationFile) {
        Settings settings = new Settings();
        settings.routerServiceSettings.routerServiceType = RouterServiceType.UDP;
        settings.serviceLocationIniFile = serviceLocationFile;
        Application application = new Application(settings);
        applications.add(application);
        return application;
    }

    /** A receiver on a free port, found through the service location file. */
    private void startReceiver(int maxDatagramQueueSize, long initialRerequestTimeout) throws Exception {
        // A socket is opened and closed only to learn a free port number for the receiver.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            receiverPort = socket.getLocalPort();
        }
        File file = File.createTempFile("ServiceLocation", ".xml");
        // The receiver finds its access point by the serviceId "Feed" in this file.
        Files.write(file.toPath(), ("<services><service serviceId=\"Feed\" url=\"sbd://" + group + ":" + receiverPort
                + "\" id=\"feed\"/></services>").getBytes());
        Application application = application(file.getPath());
        int endPointId = application.getManagedEndPoint().getEndPoint().getId();
        // The client address is the endpoint id plus a newly generated port, and the receiver is
        // registered under that port before the thread starts.
        Address clientAddress = new Address(endPointId, PortGenerator.generateNewPort(endPointId));
        receiver = new UdpReceiver();
        application.getManagedEndPoint().setComponent(receiver, clientAddress.getPortId());
        application.startThread();

        UdpInput.Settings settings = new UdpInput.Settings();
        settings.serviceId = "Feed";
        settings.udpReceiverSettings.maxDatagramQueueSize = maxDatagramQueueSize;
        settings.udpReceiverSettings.initialRerequestTimeout = initialRerequestTimeout;
        settings.interfaceAddress = interfaceAddress;
        // Initialization comes last, after the component is registered and the application thread
        // is running.
        receiver.initialize(clientAddress, settings, application, input);
    }

    private UdpTransmitter transmitter(String... properties) throws MiddlewareException {
        Properties settings = new Properties();
        // With a relay, the access point is the relay's port, so all data passes through it;
        // without one, the caller must supply ServiceAccessPoint.
        if (relay != null)
            settings.setProperty("Tx.Feed.ServiceAccessPoint", "sbd://127.0.0.1:" + relay.socket.getLocalPort());
        for (int i = 0; i < properties.length; i += 2)
            settings.setProperty("Tx.Feed." + properties[i], properties[i + 1]);
        Application application = application(null);
        UdpTransmitter transmitter = new UdpTransmitter(application, UdpTransmitter.Settings.initialize(settings, "Tx", "Feed"));
        application.startThread();
        return transmitter;
    }

    private static void send(UdpTransmitter transmitter, String message, boolean isCriticalData) {
        byte[] bytes = message.getBytes(StandardCharsets.ISO_8859_1);
        // Flushing after every write sends each message out at once, so tests can rely on one
        // message per send.
        transmitter.write(bytes, bytes.length, isCriticalData);
        transmitter.flush();
    }

    @Test
    public void messagesArriveInOrder() throws Exception {
        // a threshold of 8 bytes sends each datagram as its message is appended
        for (String version : new String[] {"0", "1"}) for (String threshold : new String[] {"0", "8"}) {
            // Each of the four iterations gets a fresh receiver on a new port and a fresh relay.
            input.messages.clear();
            startReceiver(0, 25);
            relay = new Relay(receiverPort, null);
            UdpTransmitter transmitter = transmitter("ProtocolVersion", version, "FlushByteThreshold", threshold);
            send(transmitter, "critical " + version, true);
            send(transmitter, "optional " + version, false);
            input.await(2);
            assertEquals(Arrays.asList("critical " + version, "optional " + version), input.messages);

            // Byte 0 of the recorded datagram is the header; its version must match the configured
            // ProtocolVersion for both 0 and 1.
            byte header = relay.find("critical")[0];
            assertEquals(Integer.parseInt(version), SbdV1.Start.version.getShifted(header));
            // A critical message leaves the noCriticalData bit clear, and an optional one sets it.
            assertEquals(0, SbdV1.Start.noCriticalData.getUnshifted(header));
            assertNotEquals(0, SbdV1.Start.noCriticalData.getUnshifted(relay.find("optional")[0]));
            transmitter.shutdown();
            // Shuts this iteration down before the next one starts; the @After call then repeats
            // it harmlessly for the same list.
            stop();
        }
    }

    @Test
    public void heartbeatsReachTheReceiverOnly() throws Exception {
        startReceiver(0, 25);
        relay = new Relay(receiverPort, null);
        UdpTransmitter transmitter = transmitter("ProtocolVersion", "1", "HeartbeatInterval", "100");
        // At a 100 ms interval, 600 ms allows about six heartbeats, and at least 3 must be counted
        // while none reaches Input.
        Thread.sleep(600);
        assertTrue(receiver.getStats().lastRxHeartbeatDateTime > 0);
        assertTrue(receiver.getStats().rxDatagrams >= 3);
        assertTrue(input.messages.isEmpty());
        transmitter.shutdown();
    }

    @Test
    public void lostDatagramIsRequestedAgain() throws Exception {
        // The receiver waits 25 ms before rerequesting, and the relay drops the first datagram
        // that contains "message 2".
        startReceiver(16, 25);
        relay = new Relay(receiverPort, "message 2");
        // The transmitter keeps at most 4 datagrams for retransmission.
        UdpTransmitter transmitter = transmitter("ProtocolVersion", "1", "Retransmission.MaxDatagramQueueSize", "4");
        for (int i = 0; i < 4; i++)
            send(transmitter, "message " + i, true);
        input.await(4);
        assertEquals(Arrays.asList("message 0", "message 1", "message 2", "message 3"), input.messages);
        UdpReceiver.Stats stats = receiver.getStats();
        assertTrue(stats.numberOfRetransmitDatagramRequests >= 1);
        // Exactly one hole, message 2, is filled by a retransmission.
        assertEquals(1, stats.numberOfRetransmissionHoleFills);
        assertNotNull(stats.lowestRetransmissionHoleFillTime);

        // a number the transmitter no longer holds gets the empty retransmission datagram
        for (int i = 4; i < 10; i++)
            send(transmitter, "message " + i, true);
        // After 10 messages, a 4-datagram retransmission queue no longer holds the earliest
        // sequence numbers.
        input.await(10);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The request goes straight to the transmitter's address, and the reply takes the
            // normal data path through the relay, where it is recorded.
            SequenceNumberRange range = new SequenceNumberRange();
            MessageBuilder request = new MessageBuilder();
            SbdRetransmitRequest.serialize(request, Collections.singletonList(range));
            socket.send(new DatagramPacket(request.getMessage(), request.getLength(), relay.transmitter));
        }
        byte[] empty = null;
        for (long end = System.currentTimeMillis() + 5000; empty == null && System.currentTimeMillis() < end; Thread.sleep(20))
            synchronized (relay.datagrams) {
                for (byte[] datagram : relay.datagrams)
                    if (datagram.length == 4)
                        empty = datagram;
            }
        assertNotNull(empty);
        assertNotEquals(0, SbdV1.Start.retransmission.getUnshifted(empty[0]));
        // Bytes 1 to 3 hold sequence number 0, in little endian.
        assertArrayEquals(new byte[] {0, 0, 0}, Arrays.copyOfRange(empty, 1, 4));
        transmitter.shutdown();
    }

    @Test
    public void bindAddressIsUsed() throws Exception {
        interfaceAddress = "127.0.0.1";
        startReceiver(0, 25);
        // the receiver holds 127.0.0.1 alone, so another loopback address can take its port
        new DatagramSocket(new InetSocketAddress("127.0.0.2", receiverPort)).close();
        // The first receiver is stopped before the multicast receiver is set up.
        stop();

        // There is no relay here, so the transmitter is given the group access point and a
        // loopback bind address directly.
        group = "239.1.2.3";
        startReceiver(0, 25);
        UdpTransmitter transmitter = transmitter("ServiceAccessPoint", "sbd://239.1.2.3:" + receiverPort, "BindAddress", "127.0.0.1");
        send(transmitter, "multicast", true);
        input.await(1);
        assertEquals(Arrays.asList("multicast"), input.messages);
        transmitter.shutdown();
    }

    /**
     * Builds a version 1 datagram by hand: the header byte, a 3-byte little-endian sequence
     * number, a 2-byte little-endian length, and the body. Only sequence 0 carries the
     * initialDatagram bit. For example, (2, "c") gives 1 + 3 + 2 + 1 = 7 bytes.
     */
    private static byte[] datagram(int sequenceNumber, String message) throws MiddlewareException {
        MessageBuilder messageBuilder = new MessageBuilder();
        byte header = SbdV1.Start.version.set((byte)0, 1);
        if (sequenceNumber == 0)
            header = SbdV1.Start.initialDatagram.set(header, 1);
        messageBuilder.appendUByte((short)(header & 0xFF));
        messageBuilder.appendUIntegral(sequenceNumber, 3, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUShort((char)message.length(), MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendBytes(message.getBytes(StandardCharsets.ISO_8859_1), 0, message.length());
        return Arrays.copyOf(messageBuilder.getMessage(), messageBuilder.getLength());
    }

    @Test
    public void gapsAreFilledOrResynchronized() throws Exception {
        // A queue of 4 and a 10-second rerequest timeout mean no rerequest fires during the test;
        // holes close only through late arrival or resync.
        startReceiver(4, 10000);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            InetSocketAddress target = new InetSocketAddress("127.0.0.1", receiverPort);
            // Number 5 opens a gap at 3 and 4, and 20 then lies 15 past 5, well beyond the 4-slot
            // queue.
            Object[][] sequence = {{0, "a"}, {2, "c"}, {1, "b"}, {5, "e"}, {20, "t"}};
            for (Object[] datagram : sequence) {
                byte[] data = datagram((Integer)datagram[0], (String)datagram[1]);
                socket.send(new DatagramPacket(data, data.length, target));
                // The 60 ms spacing keeps arrival order equal to send order and gives b a
                // measurable fill time.
                Thread.sleep(60);
            }
        }
        input.await(5);
        // b fills its hole late; e is still cached when t forces a resync
        assertEquals(Arrays.asList("a", "b", "c", "e", "t"), input.messages);
        UdpReceiver.Stats stats = receiver.getStats();
        assertEquals(1, stats.numberOfRegularHoleFills);
        assertEquals(1, stats.numberOfResyncs);
        // b arrives about 60 ms after c opened the hole, and the 40 ms bound leaves slack for
        // timing jitter.
        assertTrue(stats.lowestRegularHoleFillTime >= 40);
        // There is only one regular fill, so its highest and lowest times are the same
        // measurement.
        assertEquals(stats.highestRegularHoleFillTime, stats.lowestRegularHoleFillTime);
    }

    @Test
    public void badSettingsAreRefused() {
        // The first case lacks a ServiceAccessPoint and the second has an unknown MulticastMode;
        // both must fail with INVALID_FORMAT.
        String[][] cases = {{"ProtocolVersion", "1"}, {"ServiceAccessPoint", "sbd://127.0.0.1:1", "MulticastMode", "foo"}};
        for (String[] properties : cases) {
            Properties settings = new Properties();
            for (int i = 0; i < properties.length; i += 2)
                settings.setProperty("Tx.Feed." + properties[i], properties[i + 1]);
            try {
                UdpTransmitter.Settings.initialize(settings, "Tx", "Feed");
                fail();
            } catch (MiddlewareException e) {
                assertEquals(StatusCode.STATUS_CODE_INVALID_FORMAT, e.getStatusCode());
            }
        }
    }
}

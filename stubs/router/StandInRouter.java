/*
 * Stand-in for the router server, which is not part of this tree. It listens on 127.0.0.1 and
 * speaks the AMS protocol, framed by the middleware's own AMSProtocol, over plain TCP, or over TLS
 * when given a keystore, and also serves the other end of the HTTP tunnel that
 * HttpT2ASocketClient documents. It exchanges heartbeats, answers open-service requests (0x0407)
 * for the path of the one table it serves, "/" + the data file's name without its extension, and
 * answers that table's getEqual (0x0803), stepFirst (0x0818) and stepNext (0x081a) requests from
 * the rows of the data file (see TableData). Other paths get NOT_FOUND; other requests get no
 * answer.
 *
 * Start: java -cp target/classes:target/test-classes router.StandInRouter PORT DATA_FILE [KEYSTORE PASSWORD]
 */
package router;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler.Endian;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.database.Key;
import com.ralnotro.middleware.database.Record;
import com.ralnotro.middleware.database.TableMessage;
import com.ralnotro.middleware.protocols.AMSProtocol;
import com.ralnotro.middleware.protocols.ProtocolParams;
import com.ralnotro.middleware.service.TableMessages;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.RequestId;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInRouter implements Closeable {
    /** The address the table service has inside the router. */
    private static final int TABLE_END_POINT_ID = 2;
    private static final int ROUTER_END_POINT_ID = 1;

    private final TableData tableData;
    private final ServerSocket serverSocket;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    /** Open HTTP tunnels: the router-to-client stream of each session, until its upstream comes. */
    private final Map<String, OutputStream> tunnels = new ConcurrentHashMap<>();
    private final ScheduledExecutorService heartbeatTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in router heartbeats");
        thread.setDaemon(true);
        return thread;
    });
    private int circuitPorts;

    /** Heartbeats sent on each link, in ms; 0 makes the router a silent peer. */
    public volatile long heartbeatInterval = 1000;

    public StandInRouter(int port, TableData tableData, String keyStore, String password) throws IOException {
        this.tableData = tableData;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        serverSocket = keyStore == null ? new ServerSocket(port, 50, loopback)
                : sslContext(keyStore, password).getServerSocketFactory().createServerSocket(port, 50, loopback);
        heartbeatTimer.scheduleWithFixedDelay(() -> {
            if (heartbeatInterval > 0)
                for (Link link : links)
                    link.sendHeartbeat();
        }, 100, 100, TimeUnit.MILLISECONDS);
        Thread acceptor = new Thread(this::accept, "stand-in router on " + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static SSLContext sslContext(String keyStore, String password) throws IOException {
        try (InputStream inputStream = new FileInputStream(keyStore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(inputStream, password.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(store, password.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            return sslContext;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getLinkCount() {
        return links.size();
    }

    /** Stops listening and closes every link. */
    @Override
    public void close() throws IOException {
        heartbeatTimer.shutdownNow();
        serverSocket.close();
        for (Link link : links)
            link.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "stand-in router link");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream inputStream = new BufferedInputStream(socket.getInputStream());
            inputStream.mark(4);
            String start = new String(inputStream.readNBytes(4), StandardCharsets.US_ASCII);
            inputStream.reset();
            if (start.equals("GET ") || start.equals("POST"))
                serveTunnel(socket, inputStream);
            else
                serveLink(socket, inputStream, socket.getOutputStream());
        } catch (IOException e) {
            // the link ended
        } finally {
            closeQuietly(socket);
        }
    }

    /**
     * One side of an HTTP tunnel: a GET names the stream to the client, a POST carries the stream
     * from the client, chunked, and runs the link once both are there.
     */
    private void serveTunnel(Socket socket, InputStream inputStream) throws IOException {
        String header = readHeader(inputStream);
        String[] requestLine = header.substring(0, header.indexOf("\r\n")).split(" ");
        String path = requestLine[1].replaceFirst("^[a-z]+://[^/]*", "");
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("t2")) {
            socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        if (requestLine[0].equals("GET") && parts[3].equals("rx")) {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nCache-Control: no-cache\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            outputStream.flush();
            synchronized (tunnels) {
                tunnels.put(parts[2], outputStream);
                tunnels.notifyAll();
            }
            // The socket stays open until the POST of the session ends.
            synchronized (outputStream) {
                try {
                    outputStream.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } else if (requestLine[0].equals("POST") && parts[3].equals("tx")) {
            OutputStream outputStream = tunnels.remove(parts[2]);
            if (outputStream == null) {
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try {
                serveLink(socket, new ChunkedInputStream(inputStream), outputStream);
            } finally {
                synchronized (outputStream) {
                    outputStream.notifyAll();
                }
            }
        }
    }

    private static String readHeader(InputStream inputStream) throws IOException {
        StringBuilder header = new StringBuilder();
        while (header.length() < 4 || !header.substring(header.length() - 4).equals("\r\n\r\n")) {
            int c = inputStream.read();
            if (c == -1)
                throw new IOException("end of stream in an HTTP header");
            header.append((char)c);
        }
        return header.toString();
    }

    /** Decodes an HTTP chunked body. */
    private static class ChunkedInputStream extends InputStream {
        private final InputStream inputStream;
        private int remaining;

        ChunkedInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        private String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = inputStream.read()) != '\n') {
                if (c == -1)
                    throw new IOException("end of stream in a chunk");
                if (c != '\r')
                    line.append((char)c);
            }
            return line.toString();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining == 0) {
                String size = readLine();
                if (size.isEmpty())
                    size = readLine(); // the line end after the previous chunk
                remaining = Integer.parseInt(size.trim(), 16);
                if (remaining == 0)
                    return -1;
            }
            int read = inputStream.read(buffer, offset, Math.min(length, remaining));
            if (read > 0)
                remaining -= read;
            return read;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
        }
    }

    private void serveLink(Socket socket, InputStream inputStream, OutputStream outputStream) throws IOException {
        Link link = new Link(socket, outputStream);
        links.add(link);
        try {
            byte[] buffer = new byte[8192];
            List<HeapMessage> messages = new ArrayList<>();
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                link.protocol.onRxBuffer(buffer, read);
                messages.clear();
                link.protocol.getProcessedMessages(messages);
                for (HeapMessage message : messages)
                    link.handle(message);
            }
        } catch (MiddlewareException e) {
            // a stream that is not AMS ends the link
        } finally {
            links.remove(link);
            link.close();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** One client connection and its protocol state. */
    private class Link {
        final Socket socket;
        final OutputStream outputStream;
        final AMSProtocol protocol = new AMSProtocol();
        final byte[] heartbeat = new byte[17];
        /** The first heartbeat goes out one interval after the link starts. */
        long lastHeartbeat = System.currentTimeMillis();

        Link(Socket socket, OutputStream outputStream) {
            this.socket = socket;
            this.outputStream = outputStream;
            ProtocolParams protocolParams = new ProtocolParams();
            protocolParams.incomingCompression = "";
            protocolParams.outgoingCompression = "";
            protocol.initialize(protocolParams);
        }

        synchronized void sendHeartbeat() {
            long now = System.currentTimeMillis();
            if (now - lastHeartbeat < heartbeatInterval)
                return;
            lastHeartbeat = now;
            try {
                outputStream.write(heartbeat, 0, protocol.buildHeartbeatMessage(heartbeat, 0));
                outputStream.flush();
            } catch (IOException e) {
                close();
            }
        }

        synchronized void send(HeapMessage message) throws IOException {
            List<byte[]> buffers = new ArrayList<>();
            protocol.constructTxBuffers(message, buffers);
            for (byte[] buffer : buffers)
                outputStream.write(buffer);
            outputStream.flush();
        }

        void close() {
            closeQuietly(socket);
        }

        void handle(HeapMessage request) throws IOException, MiddlewareException {
            MessageValidator messageValidator = new MessageValidator(request.getMessage(), request.getLength());
            MessageBuilder payload = new MessageBuilder();
            StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
            HeapMessage reply;
            switch (request.getMessageType()) {
            case MiddlewareMessageTypes.ROUTER_REQUEST_INTERNAL_SYN:
                statusCode = openService(messageValidator, payload);
                reply = reply(request, payload, statusCode);
                synchronized (StandInRouter.this) {
                    reply.setSourceAddress(ROUTER_END_POINT_ID, ++circuitPorts);
                }
                break;
            case TableMessages.REQMT_DATABASE_GET_EQUAL:
                reply = reply(request, payload, getEqual(messageValidator, payload));
                break;
            case TableMessages.REQMT_DATABASE_STEP_MULTIPLE_FIRST:
            case TableMessages.REQMT_DATABASE_STEP_MULTIPLE_NEXT:
                step(request.getMessageType() == TableMessages.REQMT_DATABASE_STEP_MULTIPLE_FIRST, messageValidator, payload);
                reply = reply(request, payload, StatusCode.STATUS_CODE_SUCCESS);
                break;
            default:
                return;
            }
            send(reply);
        }

        /** A reply of the request's type to its sender, with attributes 7 so it reaches the waiting caller. */
        private HeapMessage reply(HeapMessage request, MessageBuilder payload, StatusCode statusCode) {
            RequestId requestId = request.getRequestId();
            requestId.setAttributes((byte)7);
            HeapMessage reply = new HeapMessage(payload.getMessage(), statusCode == StatusCode.STATUS_CODE_SUCCESS ? payload.getLength() : 0,
                    requestId, request.getMessageType());
            reply.setStatusCode(statusCode);
            reply.setSourceAddress(request.getDestinationEndPointId(), request.getDestinationPortId());
            reply.setDestinationAddress(request.getSourceEndPointId(), request.getSourcePortId());
            return reply;
        }

        /** The open-service request, then a RouterRequestSyn naming the path. */
        private StatusCode openService(MessageValidator messageValidator, MessageBuilder payload) throws MiddlewareException {
            messageValidator.validateBytes(messageValidator.validateUnsignedBinaryIntegralShort(Endian.ENDIAN_LITTLE));
            messageValidator.validateUnsignedBinaryIntegralByte(); // version
            messageValidator.validateBytes(4); // last end point and port
            if (!messageValidator.validateString().equals("/" + tableData.name))
                return StatusCode.STATUS_CODE_NOT_FOUND;

            // OpenTableResponse: service id and 16 reserved bytes, then the table specification
            payload.appendString(tableData.name);
            payload.appendBytes(new byte[16], 0, 16);
            tableData.serializeSpecification(payload);
            // RouterResponseSyn: the resolved address of the table, then "is local"
            payload.appendUShort((char)TABLE_END_POINT_ID, Endian.ENDIAN_LITTLE);
            payload.appendUShort((char)1, Endian.ENDIAN_LITTLE);
            payload.appendBoolean(false);
            return StatusCode.STATUS_CODE_SUCCESS;
        }

        private StatusCode getEqual(MessageValidator messageValidator, MessageBuilder payload) throws MiddlewareException {
            TableMessage tableMessage = new TableMessage();
            tableMessage.deserialize(messageValidator);
            Key key = new Key();
            key.deserialize(tableData.table, messageValidator);
            int row = tableData.find(key);
            if (row < 0)
                return StatusCode.STATUS_CODE_NOT_FOUND;
            tableMessage.serialize(payload);
            key.serialize(payload);
            appendRecord(payload, tableData.records.get(row));
            return StatusCode.STATUS_CODE_SUCCESS;
        }

        /** Up to the asked number of records from the first one, or after the given one. */
        private void step(boolean isFirst, MessageValidator messageValidator, MessageBuilder payload) throws MiddlewareException {
            long recordId = messageValidator.validateUnsignedBinaryIntegralInt(Endian.ENDIAN_LITTLE);
            long maxRecords = messageValidator.validateUnsignedBinaryIntegralInt(Endian.ENDIAN_LITTLE);
            int first = isFirst ? 0 : (int)recordId + 1;
            int last = (int)Math.min(tableData.records.size(), first + maxRecords);
            payload.appendUInt(Math.max(0, last - first), Endian.ENDIAN_LITTLE);
            for (int i = first; i < last; i++)
                appendRecord(payload, tableData.records.get(i));
        }

        private void appendRecord(MessageBuilder payload, Record record) throws MiddlewareException {
            payload.appendUByte((short)1);
            payload.appendBytes(record.get(), 0, tableData.table.getRecordLength());
            payload.appendUInt(record.getId(), Endian.ENDIAN_LITTLE);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: StandInRouter PORT DATA_FILE [KEYSTORE PASSWORD]");
            System.exit(2);
        }
        TableData tableData = TableData.read(Paths.get(args[1]));
        StandInRouter router = new StandInRouter(Integer.parseInt(args[0]), tableData,
                args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
        System.out.println("stand-in router on 127.0.0.1:" + router.getPort() + " serving /" + tableData.name);
        Thread.currentThread().join();
    }
}

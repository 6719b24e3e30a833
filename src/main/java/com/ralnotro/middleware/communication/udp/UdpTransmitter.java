package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.CompartmentalizedMessageRateThrottler;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.service.ServiceAccessPoint;
import com.ralnotro.middleware.service.UDPRouterService;
import com.ralnotro.middleware.system.ActivSystem;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.EndPoint;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.IComponent;
import com.ralnotro.middleware.system.SyncRequestId;
import com.ralnotro.middleware.system.Url;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class UdpTransmitter implements IComponent {

    private final Logger log = Logger.getLogger(UdpTransmitter.class.getPackage().getName());

    /**
     * Stats for udp transmitter
     */

    public static class Stats {
        /**
         * Number of transmitted datagrams.
         */
        public int numberOfTransmittedDatagrams;

        /**
         * Number of retransmit datagram requests
         */
        public int numberOfRetransmitDatagramRequests;

        /**
         * Number of retransmitted datagrams.
         */
        public int numberOfRetransmittedDatagrams;

        /**
         * Number of ignored retransmit requests due to a request for a datagram that was just recently
         * retransmitted.
         */
        public int numberOfIgnoredRecentRetransmitRequests;

        /**
         * Number of retransmit requests for datagrams that are not in the datagram queue.
         */
        public int numberOfOutOfRangeRetransmitRequests;

        /**
         * Number of retransmit request ignored due to the receiver get impatient and requests a datagram
         * that is already in the queue to be retransmitted.
         */
        public int numberOfIgnoredQueuedRetransmitRequests;

        /**
         * Number of datagrams queued for retransmission.
         */
        public int numberOfQueuedRetransmittedDatagrams;

        /**
         * Highest number of queued retransmitted datagrams since start of day.
         */
        public int highestNumberOfQueuedRetransmittedDatagrams;

        /**
         * Number of large messages
         */
        public int numberOfLargeMessages;

        /**
         * Number of serialization failures.
         */
        public int numberOfSerializationFailures;

        /**
         * Number of transmit failures.
         */
        public int numberOfTransmitFailures;


        public void reset()

        {
            numberOfTransmittedDatagrams = 0;
            numberOfRetransmitDatagramRequests = 0;
            numberOfRetransmittedDatagrams = 0;
            numberOfIgnoredRecentRetransmitRequests = 0;
            numberOfOutOfRangeRetransmitRequests = 0;
            numberOfIgnoredQueuedRetransmitRequests = 0;
            numberOfQueuedRetransmittedDatagrams = 0;
            highestNumberOfQueuedRetransmittedDatagrams = 0;
            numberOfLargeMessages = 0;
            numberOfSerializationFailures = 0;
            numberOfTransmitFailures = 0;
        }
    }

    private final Stats stats = new Stats();

    //Tick count period of lazy timer.
    private static final int LAZY_TIMER_PERIOD = 1000;

    public static class Settings {

        /**
         * Multicast mode settings.
         */

        //
        // Writes are performed on the calling thread, without a
        // separate transmitter thread.
        //

        public final static int MULTICAST_MODE_NO_THREAD = 1;

        //
        // Writes are passed to a separate transmitter thread;
        // flush() always posts a flush request to it.
        //

        public final static int MULTICAST_MODE_UNBUFFERED_WRITE = 2;

        //
        // Aggressive flush. flush() sends any datagram
        // being built immediately.
        //

        public final static int MULTICAST_MODE_AGGRESSIVE_FLUSH = 0x010000;

        //
        // Default mode.
        //

        public final static int MULTICAST_MODE_DEFAULT =
                MULTICAST_MODE_UNBUFFERED_WRITE |
                        MULTICAST_MODE_AGGRESSIVE_FLUSH;

        //
        // Mask, applied to MulticastMode, to get the base flush mode.
        //

        public final static int MULTICAST_MODE_TYPE_MASK = 0x00ffff;


        /**
         * Settings name.
         */
        private String name;

        /**
         * Service id.
         */
        private String serviceId;

        /**
         * Multicast mode.
         */
        private int multicastMode;

        /**
         * Source machine ID
         */
        private int sourceMachineId;

        /**
         * The service access point relative to a broker service.
         */
        private ServiceAccessPoint serviceAccessPoint;

        /**
         * Time to live (TTL)
         */
        private int ttl;

        /*******************************/
        /** Socket Option Information **/

        /**
         * Transmit Buffer Size.
         */
        private int txBufferSize;

        /**
         * Flush timeout.
         */
        private int flushTimeout;

        /**
         * Flush byte threshold.
         */
        private int flushByteThreshold;

        /**
         * Protocol version.
         */
        private int protocolVersion;

        public long heartbeatInterval;

        private boolean shouldSetNoCriticalDataFlag;

        private String bindAddress;

        public Settings()

        {
            multicastMode = Settings.MULTICAST_MODE_DEFAULT;
            sourceMachineId = 0;
            serviceAccessPoint = new ServiceAccessPoint();
        }

        public static Settings initialize(Properties properties, String sectionName, String categoryName) throws MiddlewareException {
            Settings settings = new Settings();
            settings.read(properties, sectionName + "." + categoryName + ".");
            return settings;
        }

        /**
         * Retransmission settings
         */
        public Retransmission retransmission = new Retransmission();

        class Retransmission {
            public int maxDatagramQueueSize;
            public int datagramsPerSecond;
            public int timeout;
        }

        public void read(Properties properties, String propertyPrefix)
                throws MiddlewareException {
            //name
            name = properties.getProperty(propertyPrefix + "Name");

            //serviceId
            serviceId = properties.getProperty(propertyPrefix + "ServiceId");

            //multicastMode
            String multicastModeString = properties.getProperty(propertyPrefix + "MulticastMode");
            if (multicastModeString != null) {
                // Matching is case-insensitive.
                multicastModeString = multicastModeString.toLowerCase();
                String noThreadWriteString = "no-thread";
                String unbufferedWriteString = "unbuffered-write";
                String aggressiveFlushString = ",aggressive-flush";

                int multicastMode = 0;

                int offset;
                if (multicastModeString.startsWith(noThreadWriteString)) {
                    multicastMode = MULTICAST_MODE_NO_THREAD;
                    offset = noThreadWriteString.length();
                } else if (multicastModeString.startsWith(unbufferedWriteString)) {
                    multicastMode = MULTICAST_MODE_UNBUFFERED_WRITE;
                    offset = unbufferedWriteString.length();
                } else {
                    throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
                }

                // After the base mode, only ",aggressive-flush" may follow, and at most once. For
                // example, "unbuffered-write,aggressive-flush" gives 0x010002, while a repeated
                // suffix or any other text throws.
                for (; offset < multicastModeString.length(); offset += aggressiveFlushString.length()) {
                    if (multicastModeString.substring(offset).startsWith(aggressiveFlushString)) {
                        if (0 != (multicastMode & MULTICAST_MODE_AGGRESSIVE_FLUSH)) {
                            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
                        }
                        multicastMode |= MULTICAST_MODE_AGGRESSIVE_FLUSH;
                    } else {
                        throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
                    }
                }

                this.multicastMode = multicastMode;
            }

            //sourceMachineId
            sourceMachineId = Integer.parseInt(properties.getProperty(propertyPrefix + "SourceMachineId", "0"));
            // The id must fit the source-machine field of the datagram header.
            if (sourceMachineId > SbdProtocolDefinitions.SbdV1.Start.sourceMachine.getMaxValue()) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }

            //serviceAccessPoint
            String serviceAccessPointString = properties.getProperty(propertyPrefix + "ServiceAccessPoint");
            // The service access point is required, because it supplies the multicast group and
            // port.
            if (serviceAccessPointString == null) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }
            serviceAccessPoint.url = serviceAccessPointString;

            //shouldSetNoCriticalDataFlag
            shouldSetNoCriticalDataFlag = Boolean.parseBoolean(properties.getProperty(propertyPrefix +
                    "ShouldSetNoCriticalDataFlag", "true"));

            //bindAddress
            bindAddress = properties.getProperty(propertyPrefix + "BindAddress", "");

            //ttl
            ttl = Integer.parseInt(properties.getProperty(propertyPrefix + "Ttl", "1"));

            //txBufferSize
            txBufferSize = Integer.parseInt(properties.getProperty(propertyPrefix + "TxBufferSize", "0"));

            //flushTimeout
            flushTimeout = Integer.parseInt(properties.getProperty(propertyPrefix + "FlushTimeout", "2"));

            //flushByteThreshold
            flushByteThreshold = Integer.parseInt(properties.getProperty(propertyPrefix + "FlushByteThreshold", "0"));

            //protocolVersion
            protocolVersion = Integer.parseInt(properties.getProperty(propertyPrefix + "ProtocolVersion", "0"));

            //heartbeatInterval
            heartbeatInterval = Integer.parseInt(properties.getProperty(propertyPrefix + "HeartbeatInterval", "5000"));

            //retransmission.maxDatagramQueueSize
            retransmission.maxDatagramQueueSize = Integer.parseInt(properties.getProperty(propertyPrefix +
                    "Retransmission.MaxDatagramQueueSize", "0"));


            //retransmission.datagramsPerSecond
            retransmission.datagramsPerSecond = Integer.parseInt(properties.getProperty(propertyPrefix +
                    "Retransmission.DatagramsPerSecond", "100"));

            //retransmission.timeout
            retransmission.timeout = Integer.parseInt(properties.getProperty(propertyPrefix +
                    "Retransmission.Timeout", "250"));
        }
    }


    private class Blocker extends Thread {
        private UdpTransmitter udpTransmitter;

        /**
         * Transmit buffer for building datagrams.
         */
        private byte[] txBuffer;

        /**
         * Transmit buffer size.
         */
        private int txBufferSize;

        /**
         * Indicates that the datagram being built contains critical data.
         */
        private boolean hasCriticalData;

        /**
         * Next transmit sequence_number
         */
        private int sequenceNumber;

        /**
         * Tick count for the first message constituent of
         * a datagram being built.
         */
        private long firstMessageInDatagramTime;

        /**
         * Indicates that socket is open for writing.
         */
        private boolean socketOpen;

        /**
         * Message transmitter thread.
         */
        Blocker(UdpTransmitter udpTransmitter) {
            this.udpTransmitter = udpTransmitter;

            hasCriticalData = false;
            sequenceNumber = 0;
        }

        public void run() {
            EndPoint endPoint = udpTransmitter.blockingEndPoint;

            List<HeapMessage> tempHeapMessageList = new ArrayList<HeapMessage>();
            boolean done = false;
            long currentTime = getTickCount();
            while (!done) {
                long timeoutPeriod = getEndPointTimeoutPeriod(currentTime);
                endPoint.getMessages(timeoutPeriod, tempHeapMessageList);
                currentTime = getTickCount();

                for (int i = 0; i < tempHeapMessageList.size(); i++) {
                    if (processMessage(tempHeapMessageList.get(i), currentTime)) {
                        done = true;
                    }
                }

                tempHeapMessageList.clear();

                //check for time flush
                if (tempHeapMessageList.size() == 0 && udpTransmitter.blocker.isDatagramBeingBuilt() &&
                        udpTransmitter.blocker.shouldFlush(currentTime)) {
                    flush(currentTime);
                }

                // Runs on every pass, so queued retransmissions drain even when no new data
                // arrives.
                udpTransmitter.blocker.processRetransmissionQueue();
            }
        }

        /**
         * Get the current max sleep period.
         */
        private long getEndPointTimeoutPeriod(long currentTime) {
            long timeoutPeriod;

            // Appends always flush once the threshold is reached, so a built datagram at or above
            // it is not expected here. A zero timeout makes the loop return at once. Before the
            // socket opens the threshold is still 0 and no datagram is being built.
            if (isDatagramBeingBuilt() && messageBuilder.getLength() >= udpTransmitter.settings.flushByteThreshold) {
                assert (false);
                timeoutPeriod = 0;
            } else if (0 == messageBuilder.getLength()) {
                timeoutPeriod = udpTransmitter.settings.flushTimeout;
            } else {
                //
                // New message added since we were last processing
                // outgoing messages.
                //
                long elapsedTime = currentTime - firstMessageInDatagramTime;
                // For example, with a flush timeout of 2 ms and the first message appended 1 ms
                // ago, the loop sleeps for 1 ms.
                if (elapsedTime < udpTransmitter.settings.flushTimeout) {
                    timeoutPeriod = udpTransmitter.settings.flushTimeout - elapsedTime;
                } else {
                    timeoutPeriod = 0;
                }
            }

            //
            // If active retransmissions pending then adjust the timeout
            // period so that we retransmit when the next slot becomes
            // available.
            //
            if (timeoutPeriod > 0) {
                // Pending retransmissions shorten the sleep so that they go out as soon as the
                // throttler frees a slot.
                if (!(udpTransmitter.retransmissionQueue.isEmpty())) {
                    long retransmissionSleepPeriod =
                            udpTransmitter.compartmentalizedMessageRateThrottler.convertPeriodToMilliseconds(
                                    udpTransmitter.compartmentalizedMessageRateThrottler.getInactivityPeriod());
                    if (retransmissionSleepPeriod < timeoutPeriod) {
                        timeoutPeriod = retransmissionSleepPeriod;
                    }
                }
            }

            return (timeoutPeriod);
        }

        /**
         * Check whether the datagram being built has waited past the flush timeout.
         */
        private boolean shouldFlush(long currentTime) {
            return (currentTime - firstMessageInDatagramTime >= udpTransmitter.settings.flushTimeout);
        }

        /**
         * Process message.
         * Returns true if there was a terminate.
         */
        private boolean processMessage(HeapMessage heapMessage, long currentTime) {
            switch (heapMessage.getMessageType()) {
                case MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER:
                    onTimer(heapMessage);
                    break;

                case MiddlewareMessageTypes.ROUTER_MESSAGE_DATA:
                    processReceivedDataMessage(heapMessage);
                    break;

                case MiddlewareMessageTypes.UDP_MESSAGE_DATA:
                    processDataMessage(heapMessage, currentTime, true);
                    break;

                case MiddlewareMessageTypes.UDP_MESSAGE_SOCKET_OPEN:
                    processSocketOpenMessage(heapMessage);
                    break;

                case MiddlewareMessageTypes.UDP_MESSAGE_SOCKET_CLOSED:
                    processSocketCloseMessage();
                    break;

                // This type ends the thread loop. Messages after it in the same batch are still
                // processed before the loop exits.
                case MiddlewareMessageTypes.UDP_MESSAGE_SHUTDOWN:
                    return true;

                case MiddlewareMessageTypes.UDP_MESSAGE_FLUSH:
                    if (isDatagramBeingBuilt()) {
                        flush(getTickCount());
                    }
                    break;

                case MiddlewareMessageTypes.UDP_MESSAGE_NON_CRITICAL_DATA:
                    processDataMessage(heapMessage, currentTime, false);
                    break;

                default:
                    log.warning(("Unrecognized message type received on udp transmitter" +
                            (int) heapMessage.getMessageType()));
                    break;
            }

            return false;
        }

        /**
         * On timer.
         */
        private void onTimer(HeapMessage heapMessage) {
            switch (heapMessage.getSourcePortId()) {
                case TIMER_ID_HEARTBEAT:
                    processHeartbeatTimer();
                    break;

                case TIMER_ID_LAZY:
                    processLazyTimer();
                    break;

                case TIMER_ID_NO_THREAD_FLUSH:
                    processFlushTimer();
                    break;

                case TIMER_ID_RESET:
                    processResetTimer();
                    break;

                default:
                    break;
            }
        }

        /**
         * Check if datagram being built.
         */
        private boolean isDatagramBeingBuilt() {
            return messageBuilder.getLength() > 0;
        }

        /**
         * Processes socket close message.
         */
        private void processSocketCloseMessage() {
            socketOpen = false;
        }

        /**
         * Processes socket open message.
         */
        private void processSocketOpenMessage(HeapMessage heapMessage) {
            try {
                createSocket();
                startRead();
                socketOpen = true;
            } catch (MiddlewareException e) {
                socketOpen = false;
                log.severe(String.format("Failed to open socket, %s", e.getStatusCode()));
            }

            //
            // Size the transmit buffer to the maximum transmission unit;
            // the buffer itself is allocated on first use.
            //
            txBufferSize = maximumTransmissionUnitSize;
            // A zero-length buffer signals that the real buffer of txBufferSize bytes should be
            // allocated when the first message of a datagram is appended.
            txBuffer = new byte[0];

            //
            // Ensure that flush byte threshold does not exceed maximum transmission
            // unit size.
            //
            udpTransmitter.settings.flushByteThreshold =
                    Math.min(0 == udpTransmitter.settings.flushByteThreshold ? maximumTransmissionUnitSize
                            : udpTransmitter.settings.flushByteThreshold, maximumTransmissionUnitSize);


            HeapMessage responseMessage = new HeapMessage();
            // The requester waits on this response, so it must be posted whether the open
            // succeeded or failed.
            responseMessage.setStatusCode(socketOpen ? StatusCode.STATUS_CODE_SUCCESS : StatusCode.STATUS_CODE_FAILURE);
            EndPoint senderEP = ActivSystem.getInstance().getEndPoint((heapMessage.getRequestId().
                    getEndPointAddress()));
            if (senderEP != null)
                senderEP.postMessage(responseMessage);
        }

        private void createSocket() throws MiddlewareException {
            Address clientAddress = new Address(
                    udpTransmitter.application.getManagedEndPoint().getEndPoint().getId(), 0);

            // Prepare udp_initialize service message
            MessageBuilder messageBuilder = new MessageBuilder();

            RouterRequestUdpInitialize.serialize(messageBuilder,
                    udpTransmitter.settings.bindAddress,
                    0,
                    udpTransmitter.maximumTransmissionUnitSize,
                    udpTransmitter.settings.txBufferSize,
                    settings.ttl,
                    multicastGroup,
                    udpTransmitter.port,
                    false);

            SyncRequestId syncRequestId = new SyncRequestId();
            syncRequestId.setApplication(application);

            HeapMessage heapMessage = new HeapMessage(messageBuilder.getMessage(), messageBuilder.getLength());
            heapMessage.setSourceAddress(clientAddress.getEndPointId(), clientAddress.getPortId());
            heapMessage.setMessageType(MiddlewareMessageTypes.ROUTER_REQUEST_USER_UDP_INIT);
            heapMessage.setRequestId(syncRequestId.getRequestId());
            heapMessage.getRequestId().setAttributes((byte) 0);


            application.getRouterService().getEndPoint().postMessage(heapMessage);

            // Blocks with no real time limit until the router service answers.
            HeapMessage response = syncRequestId.getResponse(Long.MAX_VALUE);
            StatusCode statusCode = response.getStatusCode();
            if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
                throw new MiddlewareException(statusCode);
            }
        }

        private void startRead() throws MiddlewareException {
            Address clientAddress = new Address(
                    udpTransmitter.application.getManagedEndPoint().getEndPoint().getId(), 0);

            SyncRequestId syncRequestId = new SyncRequestId();
            syncRequestId.setApplication(application);

            HeapMessage heapMessage = new HeapMessage();
            heapMessage.setSourceAddress(clientAddress.getEndPointId(), clientAddress.getPortId());
            heapMessage.setMessageType(MiddlewareMessageTypes.ROUTER_MESSAGE_USER_UDP_READ);
            heapMessage.setRequestId(syncRequestId.getRequestId());
            heapMessage.getRequestId().setAttributes((byte) 0);


            application.getRouterService().getEndPoint().postMessage(heapMessage);

            HeapMessage response = syncRequestId.getResponse(Long.MAX_VALUE);
            StatusCode statusCode = response.getStatusCode();
            if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
                throw new MiddlewareException(statusCode);
            }
        }

        StatusCode lastStatusCode = StatusCode.STATUS_CODE_SUCCESS;

        /**
         * Flush any datagram that is being built.
         */
        public void flush(long currentTime) {
            // Set just before sending, because a datagram counts as non-critical only once no
            // critical message was appended to it.
            if (!hasCriticalData && udpTransmitter.settings.shouldSetNoCriticalDataFlag) {
                //
                // No critical data has been appended to the current datagram,
                // so set the NoCriticalData flag.
                //
                setNoCriticalDataFlag();
            }

            if (socketOpen) {
                //
                // Send datagram.
                //
                StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
                try {
                    routerService.send(0, messageBuilder.getMessage(), messageBuilder.getLength());
                    ++udpTransmitter.stats.numberOfTransmittedDatagrams;
                } catch (MiddlewareException e) {
                    statusCode = e.getStatusCode();
                    ++udpTransmitter.stats.numberOfTransmitFailures;
                }
                // Shares lastStatusCode with postRetransmission, so a change in either path is
                // logged only once.
                if (statusCode != lastStatusCode) {
                    log.severe("Write failed with status code: " + statusCode);
                    lastStatusCode = statusCode;
                }
            } else {
                ++udpTransmitter.stats.numberOfTransmitFailures;
            }

            if (udpTransmitter.isRetransmissionEnabled) {
                //
                // Retransmission enabled so mark the datagram as a
                // retransmission and keep a copy in the datagram queue.
                //
                txBuffer[0] = SbdProtocolDefinitions.SbdV1.Start.retransmission.set(txBuffer[0], 1);

                //
                // Prevent queue from exceeding maximum size by removing
                // datagram informations that exceed the retransmission window.
                //
                while (udpTransmitter.datagramQueue.isFull()) {
                    udpTransmitter.datagramQueue.popFront();
                }

                // The datagram is stored under the sequence number it was sent with. The number is
                // advanced below, after this call.
                udpTransmitter.datagramQueue.append(
                        currentTime,
                        sequenceNumber,
                        messageBuilder.getMessage(),
                        messageBuilder.getLength());
            }

            // Resetting here starts the next datagram. A later append sees a length of 0, writes a
            // fresh header and restarts the flush timer.
            messageBuilder.reset();
            hasCriticalData = false;

            //
            // Increment sequence number.
            //
            switch (udpTransmitter.settings.protocolVersion) {
                case 0:
                    sequenceNumber =
                            SbdProtocolDefinitions.SbdV0.getNextSequenceNumber(sequenceNumber);
                    break;

                case 1:
                    sequenceNumber =
                            SbdProtocolDefinitions.SbdV1.getNextSequenceNumber(sequenceNumber);
                    break;

                default:
                    break;
            }
        }

        /**
         * Set NoCriticalData flag.
         */
        private void setNoCriticalDataFlag() {
            switch (udpTransmitter.settings.protocolVersion) {
                case 0:
                    txBuffer[0] = SbdProtocolDefinitions.SbdV0.Start.noCriticalData.set(txBuffer[0], 1);
                    break;

                case 1:
                    txBuffer[0] = SbdProtocolDefinitions.SbdV1.Start.noCriticalData.set(txBuffer[0], 1);
                    break;

                default:
                    break;
            }
        }

        /**
         * Process data message.
         */
        protected void processDataMessage(HeapMessage message, long currentTime, boolean isCriticalData) {
            switch (udpTransmitter.settings.protocolVersion) {
                case 0:
                    processDataMessageProtocol0(message, currentTime, isCriticalData);
                    break;

                case 1:
                    processDataMessageProtocol1(message, currentTime, isCriticalData);
                    break;

                default:
                    break;
            }
        }

        /**
         * Message builder for sequencing the outgoing messages contribution to a datagram payload.
         */
        private MessageBuilder messageBuilder = new MessageBuilder();

        /**
         * Process data message.
         */
        private void processDataMessageProtocol0(HeapMessage message, long currentTime, boolean isCriticalData) {

            //
            // Determine the length of the message that is to be transmitted.
            // This must account for the sender size header that is to be
            // written prior to the message being written.  The maximum size
            // of the message that can be supported by the current SBD protocol
            // is controlled by the use of 2 bytes to specify a message length.
            //

            int messageBodyLength = message.getLength();
            // The length prefix is 2 bytes, so bodies over 65535 bytes cannot be framed and are
            // dropped.
            if (messageBodyLength > 65535) {
                log.warning(String.format(("Message of size %d over maximum supported message size of %d"),
                        messageBodyLength, 65535));
                ++stats.numberOfLargeMessages;
                return;
            }

            //
            // Inclusion of 1 byte header, 2 byte sequence number and 2 byte
            // message length prefix will put us 5 bytes over message length.
            //
            int messageLengthWithAllHeaders = 5 + messageBodyLength;
            if (messageLengthWithAllHeaders > udpTransmitter.maximumTransmissionUnitSize) {
                log.warning(String.format("Message of size %d (%d with headers) too big for buffer size %d",
                        messageBodyLength, messageLengthWithAllHeaders, udpTransmitter.maximumTransmissionUnitSize));
                ++stats.numberOfLargeMessages;
                return;
            }

            //
            // If a length exists in the current datagram, then check if
            // the current message requires transmission of the current
            // datagram based on the configured flush byte threshold. If
            // so perform a flush.
            //
            if (messageBuilder.getLength() > 0) {
                // The added 2 bytes are the length prefix written before the body.
                int potentialTxLength = messageBuilder.getLength() + 2 + messageBodyLength;

                if (potentialTxLength > udpTransmitter.settings.flushByteThreshold) {
                    //
                    // Exceeds flush byte length so transmit the current data
                    // before appending the new message.
                    //
                    flush(currentTime);
                }
            }

            //
            // Write message to output stream
            //

            //
            // If this is to be the first constituent message of the buffer
            // then write the header to the datagram first.
            //
            if (0 == messageBuilder.getLength()) {
                // Allocated lazily on the first message after a socket open, with the size taken
                // from the MTU at that time.
                if (0 == txBuffer.length) {
                    txBuffer = new byte[txBufferSize];
                }

                messageBuilder.initialize(txBuffer, txBuffer.length, false);
                try {
                    buildHeader0();
                } catch (MiddlewareException e) {
                    return;
                }

                // The flush timeout is measured from the first message in the datagram, not from
                // the latest one.
                firstMessageInDatagramTime = currentTime;
            }

            //
            // Now copy in length header of the current message.
            //
            try {
                // The char cast cannot lose bits, because the body length was checked to be at
                // most 65535.
                messageBuilder.appendUShort((char) messageBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
            } catch (MiddlewareException e) {
                return;
            }

            //
            // Now copy in the received message.
            //

            if (messageBodyLength > 0) {
                try {
                    messageBuilder.appendBytes(message.getMessage(), 0, message.getLength());
                } catch (MiddlewareException e) {
                    return;
                }
            }


            //
            // If message is marked as critical, then set the hasCriticalData flag.
            //
            if (isCriticalData) {
                hasCriticalData = true;
            }

            //
            // Lastly check if this message requires immediate transmission.
            // If so perform a flush.
            //
            if (messageBuilder.getLength() >= udpTransmitter.settings.flushByteThreshold) {
                flush(currentTime);
            }
        }

        /**
         * Build header
         */
        private void buildHeader0() throws MiddlewareException {
            byte header = 0;
            header = SbdProtocolDefinitions.SbdV0.Start.sourceMachine.set(header, udpTransmitter.settings.sourceMachineId);
            header = SbdProtocolDefinitions.SbdV0.Start.version.set(header, 0);
            messageBuilder.appendUByte(header);

            // Common attributes

            char txSequenceNumber = (char) sequenceNumber;
            // Version 0 keeps only the low 16 bits of the sequence number.
            messageBuilder.appendUShort(txSequenceNumber, MessageHandler.Endian.ENDIAN_LITTLE);

        }

        /**
         * Process data message.
         */
        private void processDataMessageProtocol1(HeapMessage message, long currentTime, boolean isCriticalData) {
            //
            // Determine the length of the message that is to be transmitted.
            // This must account for the sender size header that is to be
            // written prior to the message being written.  The maximum size
            // of the message that can be supported by the current SBD protocol
            // is controlled by the use of 2 bytes to specify a message length.
            //

            int messageBodyLength = message.getLength();
            if (messageBodyLength > 65535) {
                log.warning(String.format(("Message of size %d over maximum supported message size of %d"),
                        messageBodyLength, 65535));
                ++stats.numberOfLargeMessages;
                return;
            }

            //
            // Inclusion of 1 byte header, 3 byte sequence number and 2 byte
            // message length prefix will put us 6 bytes over message length.
            int messageLengthWithAllHeaders = 6 + messageBodyLength;
            if (messageLengthWithAllHeaders > udpTransmitter.maximumTransmissionUnitSize) {
                log.warning(String.format("Message of size %d (%d with headers) too big for buffer size %d",
                        messageBodyLength, messageLengthWithAllHeaders, udpTransmitter.maximumTransmissionUnitSize));
                ++stats.numberOfLargeMessages;
                return;
            }

            //
            // If a length exists in the current datagram, then check if
            // the current message requires transmission of the current
            // datagram based on the configured flush byte threshold. If
            // so perform a flush.
            //
            if (messageBuilder.getLength() > 0) {
                int potentialTxLength = messageBuilder.getLength() + 2 + messageBodyLength;

                if (potentialTxLength > udpTransmitter.settings.flushByteThreshold) {
                    //
                    // Exceeds flush byte length so transmit the current data
                    // before appending the new message.
                    //
                    flush(currentTime);
                }
            }

            //
            // If this is to be the first constituent message of the buffer
            // then write the header to the datagram first.
            //
            if (0 == messageBuilder.getLength()) {
                if (0 == txBuffer.length) {
                    txBuffer = new byte[txBufferSize];
                }

                messageBuilder.initialize(txBuffer, txBuffer.length, false);

                try {
                    buildHeader1();
                } catch (MiddlewareException e) {
                    return;
                }

                firstMessageInDatagramTime = currentTime;
            }

            //
            // Now copy in length header of the current message.
            //
            try {
                messageBuilder.appendUShort((char) messageBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
            } catch (MiddlewareException e) {
                return;
            }

            //
            // Now copy in the received message.
            //
            if (messageBodyLength > 0) {
                try {
                    messageBuilder.appendBytes(message.getMessage(), 0, message.getLength());
                } catch (MiddlewareException e) {
                    return;
                }
            }

            //
            // If message is marked as critical, then set the hasCriticalData
            // flag.
            //
            if (isCriticalData) {
                hasCriticalData = true;
            }

            //
            // Lastly check if this message requires immediate transmission.
            // If so perform a flush.
            //
            if (messageBuilder.getLength() >= udpTransmitter.settings.flushByteThreshold) {
                flush(currentTime);
            }
        }

        private void buildHeader1() throws MiddlewareException {
            // Build version header.
            byte header = 0;
            header = SbdProtocolDefinitions.SbdV1.Start.sourceMachine.set(header, udpTransmitter.settings.sourceMachineId);

            // The initial-datagram bit is set on sequence number zero, the first datagram of the
            // stream, as a version 0 receiver takes it.
            if (0 == sequenceNumber) {
                header = SbdProtocolDefinitions.SbdV1.Start.initialDatagram.set(header, 1);
            }

            header = SbdProtocolDefinitions.SbdV1.Start.version.set(header, 1);

            messageBuilder.appendUByte(header);

            // Common attributes
            messageBuilder.appendUIntegral(sequenceNumber, 3, MessageHandler.Endian.ENDIAN_LITTLE);
        }

        /**
         * Process lazy timer, reopens the socket if it is not open.
         */
        private void processLazyTimer() {
            // Retries only while the socket is closed. On failure the socket stays closed until
            // the next lazy tick.
            if (!socketOpen) {
                try {
                    createSocket();
                    startRead();
                    socketOpen = true;
                } catch (MiddlewareException e) {
                    log.severe(String.format("Failed to open socket, %s", e.getStatusCode()));
                }
            }
        }

        /**
         * Process heartbeat timer.
         */
        private void processHeartbeatTimer() {
            long currentTime = getTickCount();
            // A heartbeat is an empty, non-critical message: a 2-byte zero length prefix, sent
            // straight away by the flush below.
            processDataMessage(new HeapMessage(),
                    currentTime,
                    false);

            if (isDatagramBeingBuilt()) {
                flush(currentTime);
            }
        }

        /**
         * Process flush timer.
         */
        private void processFlushTimer() {
            if (isDatagramBeingBuilt()) {
                long currentTime = getTickCount();
                if (shouldFlush(currentTime)) {
                    flush(currentTime);
                }
            }

            processRetransmissionQueue();
        }

        /**
         * Process reset timer.
         */
        private void processResetTimer() {
            // Clears the counters, the queue high-water mark and the cached empty-datagram replies
            // once a day.
            stats.reset();
            udpTransmitter.retransmissionQueue.resetHighestSize();
            udpTransmitter.nakDatagramMap.clear();
        }

        /**
         * Process retransmission queue.
         */
        private void processRetransmissionQueue() {
            while (!udpTransmitter.retransmissionQueue.isEmpty()) {
                // A non-zero inactivity period means the throttler has no free slot yet. The
                // remaining entries stay queued and are tried again on a later loop pass or timer
                // tick.
                if (0L != udpTransmitter.compartmentalizedMessageRateThrottler.getInactivityPeriod()) {
                    return;
                }

                DatagramBuffer datagramBuffer = udpTransmitter.retransmissionQueue.front();
                postRetransmission(datagramBuffer.getBuffer(), datagramBuffer.getLength());
                // The entry is popped only after it has been posted, whether or not the send
                // succeeded, so a failed resend is not retried from this queue.
                udpTransmitter.retransmissionQueue.popFront();
            }
        }

        /**
         * Message validator for retransmission request handling.
         */
        private MessageValidator messageValidatorRetransmitRequest = new MessageValidator();

        /**
         * Process retransmit request
         */
        private void processRetransmitRequest(byte[] data, int dataLength) throws MiddlewareException {
            messageValidatorRetransmitRequest.initialize(data, dataLength);
            SbdRetransmitRequest sbdRetransmitRequest = new SbdRetransmitRequest();
            sbdRetransmitRequest.deserialize(messageValidatorRetransmitRequest);
            processRetransmitRequest(sbdRetransmitRequest);
        }

        /**
         * Process retransmit request
         */
        private void processRetransmitRequest(SbdRetransmitRequest sbdRetransmitRequest) throws MiddlewareException {
            //
            // If retransmission disabled then ignore the request.
            //
            if (!isRetransmissionEnabled) {
                return;
            }

            //
            // Get the current tick count.
            //
            long currentTickCount = getTickCount();

            //
            // Number of sequence numbers handled per request is bounded by
            // the retransmission window.
            //
            int remaining = udpTransmitter.settings.retransmission.maxDatagramQueueSize;

            //
            // Process the request messages sequence number range list.
            //
            for (int i = 0, size = sbdRetransmitRequest.sequenceNumberRangeList.size(); i < size && remaining > 0; ++i) {
                SbdRetransmitRequest.SequenceNumberRange sbdSequenceNumberRange = sbdRetransmitRequest.
                        sequenceNumberRangeList.get(i);

                int sequenceNumber = sbdSequenceNumberRange.first;
                int endSequenceNumber = sbdSequenceNumberRange.second;

                while (true) {
                    // Counts every sequence number examined, including those that are ignored or
                    // out of range.
                    ++stats.numberOfRetransmitDatagramRequests; // will roll-over quietly

                    // A number already waiting in the retransmission queue is not queued again,
                    // which stops an impatient receiver from filling the queue with duplicates.
                    if (!udpTransmitter.retransmissionQueue.isIn(sequenceNumber)) {
                        if (udpTransmitter.datagramQueue.isInRange(sequenceNumber)) {
                            retransmitDatagram(currentTickCount, sequenceNumber);
                        } else {
                            processOutOfRangeRetransmitRequest(currentTickCount, sequenceNumber);
                        }
                    } else {
                        ++stats.numberOfIgnoredQueuedRetransmitRequests;
                    }

                    --remaining;

                    // Ranges are inclusive of both ends. Stepping with getNextSequenceNumber
                    // follows wrap-around, so a range whose end is numerically below its start
                    // still terminates when it reaches the end.
                    if (sequenceNumber == endSequenceNumber || remaining <= 0) {
                        break;
                    }

                    sequenceNumber = SbdProtocolDefinitions.SbdV1.getNextSequenceNumber(sequenceNumber);
                }
            }
        }

        /**
         * Process out-of-range retransmission request.
         */
        private void processOutOfRangeRetransmitRequest(long currentTickCount, int sequenceNumber)
                throws MiddlewareException {
            DatagramInfo datagramInfo = udpTransmitter.nakDatagramMap.get(sequenceNumber);

            boolean hasSentRecently = false;
            if (datagramInfo != null) {
                long msSinceSent =
                        currentTickCount - datagramInfo.getTickCount();
                // Tick counts are milliseconds. For example, with a timeout of 250, a request
                // arriving 200 ms after the last send is ignored, while one arriving at 251 ms is
                // answered.
                hasSentRecently =
                        msSinceSent <= udpTransmitter.settings.retransmission.timeout;
            } else {
                // 4 bytes hold a 1-byte header and a 3-byte sequence number with no payload, so
                // the receiver gets an empty datagram for a number this side no longer holds.
                byte buffer[] = new byte[4];

                MessageBuilder messageBuilder = new MessageBuilder(buffer, buffer.length);

                byte header = 0;
                header = SbdProtocolDefinitions.SbdV1.Start.sourceMachine.set(header, udpTransmitter.settings.sourceMachineId);
                header = SbdProtocolDefinitions.SbdV1.Start.version.set(header, 1);
                header = SbdProtocolDefinitions.SbdV1.Start.retransmission.set(header, 1);
                // The reply is marked as a retransmission carrying no critical data, so it only
                // fills the gap at the receiver.
                header = SbdProtocolDefinitions.SbdV1.Start.noCriticalData.set(header, 1);

                messageBuilder.appendUByte(header);

                // Common attributes
                messageBuilder.appendUIntegral(sequenceNumber, 3, MessageHandler.Endian.ENDIAN_LITTLE);

                datagramInfo = new DatagramInfo(currentTickCount);
                datagramInfo.copy(messageBuilder.getMessage(), messageBuilder.getLength(), false);

                // Cached so that repeated requests for the same number within the timeout are
                // ignored instead of being answered each time.
                udpTransmitter.nakDatagramMap.put(sequenceNumber, datagramInfo);
            }

            if (hasSentRecently) {
                ++stats.numberOfIgnoredRecentRetransmitRequests;
            } else {
                datagramInfo.incrementCount();
                datagramInfo.setTickCount(currentTickCount);

                ++stats.numberOfOutOfRangeRetransmitRequests;

                if (0L ==
                        udpTransmitter.compartmentalizedMessageRateThrottler.getInactivityPeriod()) {
                    postRetransmission(datagramInfo.getData(), datagramInfo.getLength());
                } else {
                    // While the throttler is busy, the datagram is queued by reference and sent
                    // later by processRetransmissionQueue.
                    udpTransmitter.retransmissionQueue.append(sequenceNumber, datagramInfo.getBuffer());
                }
            }
        }

        /**
         * Retransmit datagram.
         */
        private void retransmitDatagram(long currentTickCount, int sequenceNumber) {
            DatagramInfo datagramInfo = udpTransmitter.datagramQueue.getDatagram(sequenceNumber);

            boolean hasSentRecently;
            // Entries in the datagram queue start with a count of 0, so the first request for a
            // datagram is always answered regardless of its tick count.
            if (0 == datagramInfo.getCount()) {
                hasSentRecently = false;
            } else {
                long msSinceSent =
                        currentTickCount - datagramInfo.getTickCount();
                hasSentRecently =
                        msSinceSent <= udpTransmitter.settings.retransmission.timeout;
            }

            if (hasSentRecently) {
                ++stats.numberOfIgnoredRecentRetransmitRequests;
            } else {
                datagramInfo.incrementCount();
                datagramInfo.setTickCount(currentTickCount);

                if (0L ==
                        udpTransmitter.compartmentalizedMessageRateThrottler.getInactivityPeriod()) {
                    postRetransmission(datagramInfo.getData(), datagramInfo.getLength());
                } else {
                    // Queues the stored copy, which already has the retransmission bit set.
                    udpTransmitter.retransmissionQueue.append(sequenceNumber, datagramInfo.getBuffer());
                }
            }
        }

        /**
         * Post retransmission.
         */
        private void postRetransmission(byte[] data, int dataLength) {
            boolean isSent = false;

            if (socketOpen) {
                StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
                try {
                    routerService.send(0, data, dataLength);
                } catch (MiddlewareException e) {
                    statusCode = e.getStatusCode();
                }

                if (StatusCode.STATUS_CODE_SUCCESS == statusCode) {
                    isSent = true;
                }
                // Logs only when the status changes, so a persistent failure is logged once and
                // not on every datagram.
                if (statusCode != lastStatusCode) {
                    log.severe("Write failed with status code: " + statusCode);
                    lastStatusCode = statusCode;
                }
            }

            if (isSent) {
                // The throttler's slot is consumed only on a successful send.
                udpTransmitter.compartmentalizedMessageRateThrottler.complete();

                ++stats.numberOfRetransmittedDatagrams; // will roll-over quietly
            } else {
                ++stats.numberOfTransmitFailures; // will roll-over quietly
            }
        }

        /**
         * Process received data message
         */
        public void processReceivedDataMessage(HeapMessage heapMessage) {
            messageValidatorRetransmitRequest.initialize(heapMessage.getMessage(), heapMessage.getLength());

            SbdBackChannelMessage sbdBackChannelMessage = new SbdBackChannelMessage();
            try {
                sbdBackChannelMessage.deserialize(messageValidatorRetransmitRequest);
            } catch (MiddlewareException e) {
                log.severe(String.format("Failed to deserialize SbdBackChannelMessage, %s", e.getStatusCode()));
            }

            // If deserialization fails, the type field keeps whatever value the new object was
            // built with and the message is ignored unless it matches. Only retransmit requests
            // are acted on.
            switch (sbdBackChannelMessage.messageType) {
                case MiddlewareMessageTypes.UDP_MESSAGE_RETRANSMIT:
                    try {
                        processRetransmitRequest(heapMessage.getMessage(), heapMessage.getLength());
                    } catch (MiddlewareException e) {
                        log.severe(String.format("Failed to process retransmit request, %s", e.getStatusCode()));
                    }
                    break;
            }
        }
    }

    /**
     * Timer messages, identified by their source port id.
     */
    private static final int TIMER_ID_HEARTBEAT = 0;
    /**
     * These timer messages are static and so shared by all instances. The source port id selects
     * the handler in onTimer.
     */
    private static HeapMessage heartbeatTimerMessage = new HeapMessage();
    private static final int TIMER_ID_LAZY = 1;
    private static HeapMessage lazyTimerMessage;
    private static final int TIMER_ID_NO_THREAD_FLUSH = 2;
    private static HeapMessage noThreadFlushTimerMessage;
    private static final int TIMER_ID_RESET = 3;
    private static HeapMessage resetTimerMessage;

    static {
        heartbeatTimerMessage.setSourceAddress(0, TIMER_ID_HEARTBEAT);
        heartbeatTimerMessage.setMessageType(MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER);

        lazyTimerMessage = new HeapMessage();
        lazyTimerMessage.setSourceAddress(0, TIMER_ID_LAZY);
        lazyTimerMessage.setMessageType(MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER);

        noThreadFlushTimerMessage = new HeapMessage();
        noThreadFlushTimerMessage.setSourceAddress(0, TIMER_ID_NO_THREAD_FLUSH);
        noThreadFlushTimerMessage.setMessageType(MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER);

        resetTimerMessage = new HeapMessage();
        resetTimerMessage.setSourceAddress(0, TIMER_ID_RESET);
        resetTimerMessage.setMessageType(MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER);
    }

    /**
     * Heartbeat timer function.
     */
    private void processHeartbeatTimer() {
        // With the blocking thread, timers post to its endpoint, so all state changes happen on
        // that one thread. Otherwise they go through the application's managed endpoint and
        // onMessage.
        if (useBlockingThread) {
            blockingEndPoint.postMessage(heartbeatTimerMessage);
        } else {
            application.getManagedEndPoint().getEndPoint().postMessage(heartbeatTimerMessage);
        }
    }

    /**
     * No thread flush timer function.
     */
    private void processNoThreadFlushTimer() {
        if (useBlockingThread) {
            blockingEndPoint.postMessage(noThreadFlushTimerMessage);
        } else {
            application.getManagedEndPoint().getEndPoint().postMessage(noThreadFlushTimerMessage);
        }
    }

    /**
     * Reset timer function.
     */
    private void processResetTimer() {
        if (useBlockingThread) {
            blockingEndPoint.postMessage(resetTimerMessage);
        } else {
            application.getManagedEndPoint().getEndPoint().postMessage(resetTimerMessage);
        }
    }

    /**
     * Lazy timer function.
     */
    private void processLazyTimer() {
        if (useBlockingThread) {
            blockingEndPoint.postMessage(lazyTimerMessage);
        } else {
            application.getManagedEndPoint().getEndPoint().postMessage(lazyTimerMessage);
        }
    }

    /**
     * Multicast group address.
     */
    private String multicastGroup;

    /**
     * Multicast port.
     */
    private int port;

    /**
     * Routing endpoint.
     */
    private volatile EndPoint endPoint;

    /**
     * Instance of the application
     */
    private Application application;

    /**
     * Udp transmission settings.
     */
    private Settings settings;

    /**
     * Write mode
     */
    private int writeMode;

    /**
     * Transmit using a blocking thread.
     */
    private boolean useBlockingThread;

    private boolean useAggressiveFlush;

    /**
     * Maximum Transmission Unit (MTU) size.
     */
    private int maximumTransmissionUnitSize;

    /**
     * Blocking endpoint that will be used to access messages from the
     * multicast transmitter thread.
     */
    private EndPoint blockingEndPoint;

    /**
     * Periodic timer used to reopen the socket if it is not open.
     */
    private ScheduledExecutorService lazyTimer;

    /**
     * Daily reset timer
     */
    private ScheduledExecutorService resetTimer;

    /**
     * Periodic heartbeat timer
     */
    private ScheduledExecutorService heartbeatTimer;

    private ScheduledExecutorService noThreadFlushTimer;

    /**
     * Blocker implementation.
     */
    protected Blocker blocker;

    /**
     * UDP router service
     */
    private UDPRouterService routerService;

    /**
     * Indicates if retransmission enable is enabled
     */
    private boolean isRetransmissionEnabled;

    /**
     * DatagramQueue for udp transmitter
     */
    class DatagramQueue {
        /**
         * Maximum length of the queue.
         */
        private int maxQueueSize;

        /**
         * Underlying deque that supports the queue.
         */
        private LinkedList<DatagramInfo> deque = new LinkedList<DatagramInfo>();

        /**
         * Sequence number that corresponds to the first
         * information entry in the deque.
         */
        private int headSequenceNumber;

        /**
         * Highest datagram queue size reached
         */
        private int highestQueueSize;

        /**
         * Constructs an instance of UdpTransmitter.DatagramQueue.
         *
         * @param maxQueueSize maximum queue size
         */
        public DatagramQueue(int maxQueueSize) {
            this.maxQueueSize = maxQueueSize;
        }

        /**
         * Retrieve datagram for a given sequence number.
         *
         * @param sequenceNumber sequence number.
         * @return datagram info
         */
        public DatagramInfo getDatagram(int sequenceNumber) {
            // The index is the distance from the head sequence number, so this relies on the queue
            // holding consecutive sequence numbers with no gaps. Callers check isInRange first; an
            // index past the end makes LinkedList.get throw.
            int index =
                    SbdProtocolDefinitions.SbdV1.getSequenceNumberGap(headSequenceNumber, sequenceNumber);
            return deque.get(index);
        }

        /**
         * Is the sequence number in range of the datagram queue.
         *
         * @param sequenceNumber sequence number
         * @return boolean indicating if in range.
         */
        public boolean isInRange(int sequenceNumber) {
            if (deque.isEmpty()) {
                return (false);
            }

            int index =
                    SbdProtocolDefinitions.SbdV1.getSequenceNumberGap(headSequenceNumber, sequenceNumber);

            if (index >= deque.size()) {
                return (false);
            }

            return (true);
        }


        /**
         * Append a new datagram
         *
         * @param tickCount      tick count
         * @param sequenceNumber sequence number
         */
        public void append(long tickCount, int sequenceNumber, byte[] datagramBuffer, int length) {
            int originalSize = deque.size();

            DatagramInfo datagramInfo = new DatagramInfo(tickCount);
            deque.add(datagramInfo);
            datagramInfo.copy(datagramBuffer, length, true);

            // The head sequence number is taken only when the queue was empty. After that it moves
            // forward only through popFront, one step for each removed entry.
            if (0 == originalSize) {
                headSequenceNumber = sequenceNumber;
            }

            int newSize = deque.size();
            if (newSize > highestQueueSize) {
                highestQueueSize = newSize;
            }
        }

        /**
         * Pop the front of the queue.
         */
        public void popFront() {
            deque.removeFirst();

            // Keeps the head in step with the first entry, so getDatagram and isInRange keep
            // mapping sequence numbers to the right index.
            headSequenceNumber = SbdProtocolDefinitions.SbdV1.getNextSequenceNumber(headSequenceNumber);
        }

        /**
         * Determines if queue is full.
         *
         * @return boolean indicating if queue is full.
         */
        public boolean isFull() {
            return (deque.size() >= maxQueueSize);
        }
    }

    /**
     * DatagramBuffer for datagram queue.
     */
    class DatagramBuffer {
        //Datagram buffer.
        private byte buffer[];

        //Length of buffer contents.
        private int length;

        /**
         * Construct DatagramBuffer.
         *
         * @param buffer    datagram buffer
         * @param length    length of datagram
         * @param doCopy    indicates if a copy is to be done of the buffer.
         */
        public DatagramBuffer(byte[] buffer, int length, boolean doCopy) {
            // Copying takes a private snapshot of the bytes. Without it, the datagram queue would
            // hold a view of the transmit buffer, which is overwritten by the next datagram.
            if (doCopy) {
                this.buffer = new byte[length];
                System.arraycopy(buffer, 0, this.buffer, 0, length);
                this.length = length;
            } else {
                this.buffer = buffer;
                this.length = length;
            }
        }

        public byte[] getBuffer() {
            return buffer;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * DatagramInfo for datagram queue.
     */
    class DatagramInfo {
        private int sequenceNumber;
        private DatagramBuffer datagramBuffer;
        private long tickCount;
        private int count;

        /**
         * Construct DatagramInfo.
         */
        public DatagramInfo(long tickCount) {
            this.tickCount = tickCount;
            this.count = 0;
        }

        public DatagramInfo(int sequenceNumber, DatagramBuffer datagramBuffer) {
            this.sequenceNumber = sequenceNumber;
            this.datagramBuffer = datagramBuffer;
        }

        public long getTickCount() {
            return tickCount;
        }

        public void setTickCount(long tickCount) {
            this.tickCount = tickCount;
        }

        public void incrementCount() {
            ++count;
        }

        public DatagramBuffer getBuffer() {
            return datagramBuffer;
        }

        public byte[] getData() {
            // Entries built by the tick-count constructor have no buffer until copy is called.
            if (datagramBuffer == null) {
                return null;
            }
            return datagramBuffer.getBuffer();
        }

        public int getLength() {
            return datagramBuffer.getLength();
        }

        public void copy(byte buffer[], int length, boolean doCopy) {
            this.datagramBuffer = new DatagramBuffer(buffer, length, doCopy);
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Retransmission queue.
     */
    class RetransmissionQueue {
        private int maximumSize;
        private LinkedList<DatagramInfo> datagramQueue = new LinkedList<DatagramInfo>();
        private Set<Integer> sequenceNumberSet = new
                HashSet<Integer>();

        /**
         * Highest size reached by the queue
         */
        private int highestSize;

        public RetransmissionQueue(int maximumSize) {
            this.maximumSize = maximumSize;
        }

        public void resetHighestSize() {
            highestSize = 0;
        }

        public void append(int sequenceNumber, DatagramBuffer datagramInfo) {
            // When the queue is full, the oldest pending resend is dropped to admit the new one.
            while (datagramQueue.size() >= maximumSize) {
                popFront();
            }

            sequenceNumberSet.add(sequenceNumber);
            datagramQueue.add(new
                    DatagramInfo(sequenceNumber, datagramInfo));

            if (datagramQueue.size() > highestSize) {
                highestSize = datagramQueue.size();
            }
        }

        public boolean isIn(int sequenceNumber) {
            return sequenceNumberSet.contains(sequenceNumber);
        }

        public DatagramBuffer front() {
            return datagramQueue.getFirst().datagramBuffer;
        }

        public void popFront() {
            // The set mirrors the list, so isIn stays accurate only if every removal goes through
            // here.
            sequenceNumberSet.remove(datagramQueue.getFirst().sequenceNumber);
            datagramQueue.removeFirst();
        }

        public boolean isEmpty() {
            return (datagramQueue.isEmpty());
        }
    }

    /**
     * Datagram queue
     */
    private DatagramQueue datagramQueue;

    /**
     * Retransmission queue
     */
    private RetransmissionQueue retransmissionQueue;

    /**
     * Map of NAK datagrams.
     */
    private Map<Integer, DatagramInfo> nakDatagramMap;

    private CompartmentalizedMessageRateThrottler
            compartmentalizedMessageRateThrottler;

    /**
     * Get application instance.
     *
     * @return application instance
     */
    public Application getApplication() {
        return application;
    }

    //
    // Constructor
    //
    public UdpTransmitter(Application application, Settings settings) throws MiddlewareException {
        this.application = application;

        application.getManagedEndPoint().setComponent(this);

        routerService = (UDPRouterService) application.getRouterService();
        this.settings = settings;

        writeMode = settings.multicastMode & Settings.MULTICAST_MODE_TYPE_MASK;
        // Only the no-thread mode writes on the calling thread. Every other base mode uses the
        // transmitter thread.
        useBlockingThread = (Settings.MULTICAST_MODE_NO_THREAD != writeMode);
        // True only when the aggressive-flush bit is set in the mode.
        useAggressiveFlush = (Settings.MULTICAST_MODE_AGGRESSIVE_FLUSH ==
                (settings.multicastMode & Settings.MULTICAST_MODE_AGGRESSIVE_FLUSH));

        // Default MTU; the service access point url may override it.
        maximumTransmissionUnitSize = 1500;

        // A window of 0 disables retransmission. The queues are still created but are never
        // filled.
        isRetransmissionEnabled =
                settings.retransmission.maxDatagramQueueSize > 0;

        datagramQueue = new DatagramQueue(settings.retransmission.maxDatagramQueueSize);
        retransmissionQueue = new RetransmissionQueue(settings.retransmission.maxDatagramQueueSize);
        nakDatagramMap = new LinkedHashMap<Integer, DatagramInfo>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, DatagramInfo> eldest) {
                // Bounds the map of empty-datagram replies to the retransmission window. Entries
                // are evicted in insertion order, so the oldest unknown sequence number goes first
                // once the map holds more than maxDatagramQueueSize entries.
                return size() > UdpTransmitter.this.settings.retransmission.maxDatagramQueueSize;
            }
        };

        compartmentalizedMessageRateThrottler =
                new CompartmentalizedMessageRateThrottler(settings.retransmission.datagramsPerSecond, 10);

        //
        // Construct internal blocking endpoint when using a
        // blocking thread.
        //
        if (useBlockingThread) {
            blockingEndPoint = new EndPoint(0, 200000);
        }

        //
        // Parse multicast group, port and MTU from the service access point.
        //
        getMulticastInfo(settings.serviceAccessPoint.url);

        //
        // Construct blocker that will be used to process the actual writing.
        //
        blocker = new Blocker(this);

        // The thread must already be running before createSocket posts to it and waits for a
        // reply.
        if (useBlockingThread) {
            //
            // Spawn transmitter thread.
            //
            blocker.start();
        }

        //
        // Open multicast transmitter blocker.
        //
        try {
            // On failure the timers are not yet started, and shutdown stops the thread before the
            // exception is rethrown.
            createSocket();
        } catch (MiddlewareException e) {
            //
            // If open fails, then shutdown multicast transmitter and
            // throw.
            //
            shutdown();
            throw e;
        }

        //
        // Spawn lazy timer to reopen the socket when needed.
        //
        lazyTimer = Executors.newSingleThreadScheduledExecutor();
        lazyTimer.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                processLazyTimer();
            }
        }, 0, LAZY_TIMER_PERIOD, TimeUnit.MILLISECONDS);

        //
        // Spawn timer to reset statistics at the start of each day.
        //
        Calendar now = GregorianCalendar.getInstance();

        Calendar midnight = GregorianCalendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);

        resetTimer = Executors.newSingleThreadScheduledExecutor();
        resetTimer.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                processResetTimer();
            }
        }, (midnight.getTimeInMillis() - now.getTimeInMillis()) / 1000, 24 * 60 * 60, TimeUnit.SECONDS);

        //heart beat timer
        if (settings.heartbeatInterval != 0) {
            heartbeatTimer = Executors.newSingleThreadScheduledExecutor();
            heartbeatTimer.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    processHeartbeatTimer();
                }
            }, 0, settings.heartbeatInterval, TimeUnit.MILLISECONDS);
        }

        if (!useBlockingThread) {
            /**
             * Spawn no thread flush timer.
             */
            noThreadFlushTimer = Executors.newSingleThreadScheduledExecutor();
            noThreadFlushTimer.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    processNoThreadFlushTimer();
                }
            }, 0, 2, TimeUnit.MILLISECONDS);
        }
    }

    private void createSocket() throws MiddlewareException {
        HeapMessage heapMessage = new HeapMessage();
        heapMessage.setMessageType(MiddlewareMessageTypes.UDP_MESSAGE_SOCKET_OPEN);

        if (useBlockingThread) {
            SyncRequestId syncRequestId = new SyncRequestId();
            syncRequestId.setApplication(application);
            heapMessage.setRequestId(syncRequestId.getRequestId());

            blockingEndPoint.postMessage(heapMessage);

            HeapMessage response = syncRequestId.getResponse(Long.MAX_VALUE);
            StatusCode statusCode = response.getStatusCode();
            if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
                throw new MiddlewareException(statusCode);
            }
        } else {
            // In no-thread mode the open runs inline, and success is read directly from the
            // blocker state.
            blocker.processMessage(heapMessage, getTickCount());

            if (!blocker.socketOpen) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_FAILURE);
            }
        }
    }

    /**
     * Write message to udp transmitter
     * message - message to write
     * length - message length
     */
    public void write(
            byte[] message,
            int length) {
        write(message, length, true);
    }

    /**
     * Write message to udp transmitter
     * message - message to write
     * length - message length
     * isCriticalData - boolean indicating if message is critical message
     */
    public void write(
            byte[] message,
            int length,
            boolean isCriticalData) {
        if (useBlockingThread) {
            internalWrite(new HeapMessage(message, length), isCriticalData);
        } else {
            blocker.processDataMessage(new HeapMessage(message, length),
                    getTickCount(),
                    isCriticalData);
            blocker.processRetransmissionQueue();
        }
    }

    /**
     * Internal write sending message to working thread.
     */
    private void internalWrite(HeapMessage heapMessage, boolean isCriticalData) {
        //
        // The endpoint is assigned lazily on the first write.
        //
        if (endPoint == null) {
            // Every mode uses the blocking endpoint, which is also where flush requests go, so
            // data and flushes stay in order.
            switch (writeMode) {
                case Settings.MULTICAST_MODE_NO_THREAD:
                case Settings.MULTICAST_MODE_UNBUFFERED_WRITE:
                default:
                    //
                    // Endpoint is blocker endpoint (for flush).
                    //
                    endPoint = blockingEndPoint;
                    break;
            }
        }

        if (heapMessage != null) {
            heapMessage.setMessageType(
                    isCriticalData ?
                            MiddlewareMessageTypes.UDP_MESSAGE_DATA :
                            MiddlewareMessageTypes.UDP_MESSAGE_NON_CRITICAL_DATA);
            endPoint.postMessage(heapMessage);
        }
    }

    /**
     * Flush messages.
     */
    public void flush() {
        if (useBlockingThread) {
            HeapMessage heapMessage = null;
            // A flush request is posted only in unbuffered-write mode or with aggressive flush.
            // Otherwise flushing is left to the thread's timeout.
            if ((Settings.MULTICAST_MODE_UNBUFFERED_WRITE == writeMode) ||
                    useAggressiveFlush
                    ) {
                heapMessage = new HeapMessage();
                heapMessage.setMessageType(MiddlewareMessageTypes.UDP_MESSAGE_FLUSH);
            }

            switch (writeMode) {
                case Settings.MULTICAST_MODE_NO_THREAD:
                default:
                    //
                    // Post the flush message, if any, to the
                    // transmitter thread.
                    //
                    if (heapMessage != null) {
                        blockingEndPoint.postMessage(heapMessage);
                    }
                    break;
            }
        } else {
            //
            // Flush any pending data.
            //

            if (blocker.isDatagramBeingBuilt()) {
                long currentTime = getTickCount();
                // Without aggressive flush, a caller's flush sends data only once the flush
                // timeout has passed.
                if (useAggressiveFlush ||
                        blocker.shouldFlush(currentTime)) {
                    blocker.flush(currentTime);
                }
            }

            blocker.processRetransmissionQueue();
        }
    }

    /**
     * Parses and returns multicast group and port number
     */
    private void getMulticastInfo(String urlString) throws MiddlewareException {
        final String protocolName = "sbd";
        final String mtuOptionName = "mtu";

        final Url url = new Url();
        final StatusCode statusCode = url.parse(urlString);

        if (StatusCode.STATUS_CODE_SUCCESS != statusCode) {
            throw new MiddlewareException(statusCode);
        }

        if (!url.getProtocol().equals(protocolName)) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }

        // Parse the multicast group address as sbd://ip:port
        multicastGroup = url.getLocation();
        port = url.getPort();

        // start with a default mtu
        maximumTransmissionUnitSize = 1500;

        // parse the optional parameters
        for (String parameter : url.getParameterMap().keySet()) {
            String paramValue = url.getParameterMap().get(parameter);

            if (!parameter.equals(mtuOptionName)) {
                continue;
            }

            try {
                maximumTransmissionUnitSize = Integer.parseInt(paramValue);
            } catch (NumberFormatException e) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }
        }
    }

    /**
     * Shutdown multicast transmitter.
     */
    public void shutdown() {
        if (lazyTimer != null) {
            lazyTimer.shutdown();
            lazyTimer = null;
        }

        if (resetTimer != null) {
            resetTimer.shutdown();
            resetTimer = null;
        }

        if (heartbeatTimer != null) {
            heartbeatTimer.shutdown();
            heartbeatTimer = null;
        }

        if (noThreadFlushTimer != null) {
            noThreadFlushTimer.shutdown();
            noThreadFlushTimer = null;
        }

        // The thread exits after processing this message. Timers are stopped first so they post
        // nothing afterwards.
        if (useBlockingThread) {
            HeapMessage heapMessage = new HeapMessage();
            heapMessage.setMessageType(MiddlewareMessageTypes.UDP_MESSAGE_SHUTDOWN);
            blockingEndPoint.postMessage(heapMessage);
        }
    }

    /**
     * Get tick count in milli-seconds.
     */
    long getTickCount() {
        return System.currentTimeMillis();
    }

    @Override
    public StatusCode onRequest(HeapMessage heapMessage) {
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    @Override
    public StatusCode onResponse(HeapMessage message) {
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /**
     * Called by the system to deliver messages targeted at this component.
     */
    @Override
    public StatusCode onMessage(HeapMessage heapMessage) {
        switch (heapMessage.getMessageType()) {
            case MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER:
                blocker.onTimer(heapMessage);
                break;

            case MiddlewareMessageTypes.ROUTER_MESSAGE_DATA:
                // Back-channel data and socket-close notices are handled inline without a thread.
                // Otherwise they are forwarded so that only the transmitter thread touches blocker
                // state.
                if (!useBlockingThread) {
                    blocker.processReceivedDataMessage(heapMessage);
                } else {
                    blockingEndPoint.postMessage(heapMessage);
                }
                break;

            case MiddlewareMessageTypes.UDP_MESSAGE_SOCKET_CLOSED:
                if (!useBlockingThread) {
                    blocker.processMessage(heapMessage, getTickCount());
                } else {
                    blockingEndPoint.postMessage(heapMessage);
                }
                break;
        }
        return StatusCode.STATUS_CODE_SUCCESS;
    }
}

/*
 * Turns outgoing messages into byte buffers and incoming byte chunks back into messages, using
 * either an uncompressed framing or one where content travels in compression-layer frames of up to
 * 4096 bytes. Each direction caches the last type, endpoint and port values sent or received, so
 * repeated values are left out of headers and both ends must process messages in the same order.
 * Link-layer heartbeats carry the receive format each side wants; a received heartbeat updates
 * txIdealFormat, and constructTxBuffers switches to it on a later message. Receive runs from
 * onRxBuffer through processRxBuffers into the state machines processRxCompressedData and
 * processRxData, which keep unconsumed bytes at index 0 between calls and queue finished messages
 * for getProcessedMessages. initialize must run before constructTxBuffers or
 * buildHeartbeatMessage, since both read the formats it sets.
 */
package com.ralnotro.middleware.protocols;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.CompressedNibbleBufferBuilder;
import com.ralnotro.middleware.activbase.CompressedNibbleBufferValidator;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.communication.CompletionResult;
import com.ralnotro.middleware.compressors.CompressionType;
import com.ralnotro.middleware.compressors.CompressorFactory;
import com.ralnotro.middleware.compressors.CompressorHelper;
import com.ralnotro.middleware.compressors.ICompressor;
import com.ralnotro.middleware.fieldtypes.UInt;
import com.ralnotro.middleware.misc.BitField;
import com.ralnotro.middleware.misc.DebugUtils;
import com.ralnotro.middleware.service.RouterService;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.HeapMessageFactory;
import com.ralnotro.middleware.system.IHeapMessageFactory;
import com.ralnotro.middleware.system.RequestId;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds the state for both directions of a single stream: tx format and frame state,
 * rx state machines and buffers, and the two header caches. Its methods read and update these
 * fields without synchronization, so calls must not overlap.
 */
public class AMSProtocol implements IEncodingProtocol {
    /**
     * Gates set-nagle link messages; when false, processLinkLevelMessage accepts them but changes
     * nothing.
     */
    private boolean canRemoteEndSetNagle;
    /**
     * Filled by initialize; only once the UInt reports it is initialized does constructTxBuffers
     * send a set-nagle request, whose single data byte is this value.
     */
    private final UInt remoteNagleMode = new UInt();
    /**
     * Seconds without a received heartbeat before processHeartbeats breaks connections; while
     * unset, no heartbeat timeout is applied.
     */
    private final UInt noHeartbeatBreakInterval = new UInt();
    /**
     * Set once the set-nagle message has been queued, so it goes out at most once per instance.
     */
    boolean hasPostedRemoteNagleMessage = false;
    public static final String PROTOCOL_NAME = "ams";

    @Override
    public EncodingProtocolType getType() {
        return EncodingProtocolType.AMS;
    }

    //
    // link-layer types
    //

    enum LinkLayerType {
        /**
         * The id is the byte that follows a link-layer start byte and selects how
         * processLinkLevelMessage reads the body.
         */
        LINK_LAYER_TYPE_HEARTBEAT((byte) 0),
        LINK_LAYER_TYPE_SET_NAGLE((byte) 1);

        private byte id;

        LinkLayerType(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }
    }

    //Tracks previous values of header fields for subsequent compression of repeated values
    class CachedHeaderFields {

        CachedHeaderFields() {
            clear();
        }

        /**
         * Only the type is reset; endpoint and port ids keep their values.
         */
        void clear() {
            type = 0;
        }

        /**
         * These values describe the last header sent (txHeaderFields) or received
         * (rxHeaderFields). A field equal to its cached value is left out of the next header and
         * the receiver reuses its own copy. Each id starts at 0xFFFF, so the first message whose
         * id differs writes it out.
         */
        public int responseEndPointId = 0xFFFF;
        public int responsePortId = 0xFFFF;
        public int sourceEndPointId = 0xFFFF;
        public int sourcePortId = 0xFFFF;
        public int destinationEndPointId = 0xFFFF;
        public int destinationPortId = 0xFFFF;

        /**
         * Starts at 0 on both ends, so a first message of type 0 omits the type field and the
         * receiver still reads 0.
         */
        char type;

    }

    /**
     * Two-byte compression-layer header written in network byte order, which puts the start value
     * 3 in the top two bits of the first byte, where StartBitmap looks. The 12-bit length holds
     * the content size minus one, so 1 to 4096 bytes fit.
     */
    static class CompressionLayerStartBitmap {
        public static final byte START_VALUE = 3;

        static final BitField bodyLength = new BitField(0, 12);
        static final BitField compressionType = new BitField(bodyLength.getOffsetPlusLength(), 2);
        static final BitField start = new BitField(compressionType.getOffsetPlusLength(), 2);
    }

    /**
     * Ids 0 to 2 travel in heartbeats as the sender's wanted receive format; NUM_FORMATS only
     * sizes the lookup table.
     */
    enum Format {
        FORMAT_NOT_COMPRESSED(0),
        FORMAT_COMPRESSED(1),
        FORMAT_UNSPECIFIED(2),
        NUM_FORMATS(3);

        private int id;

        /**
         * Indexes the table directly, so code must be 0, 1 or 2; no range check is made here.
         */
        static Format idToFormat(int code) {
            return codeToFormat[code];
        }

        Format(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Declared after the constants so NUM_FORMATS can size it; the static block then maps each
         * real format id to its constant and leaves NUM_FORMATS out.
         */
        static Format[] codeToFormat = new Format[NUM_FORMATS.getId()];

        static {
            for (Format format : values())
                if (format.getId() < codeToFormat.length)
                    codeToFormat[format.getId()] = format;
        }
    }

    /**
     * Bits 6-7 of each unit's first byte choose the layer: 1 link, 2 message, 3 compression; the
     * meaning of the other bits depends on that choice.
     */
    static class StartBitmap {
        static final BitField start = new BitField(6, 2); // start type field

    }

    /**
     * Bits 0-3 count the bytes after the link-level type byte, 0 to 15, and bits 4-5 hold a
     * version that must be 0 on receive.
     */
    static class LinkLayerStartBitmap extends StartBitmap {
        public static final byte START_VALUE = 1;
        static final BitField bodyLength = new BitField(0, 4); // body length
        static final BitField version = new BitField(bodyLength.getOffset() + bodyLength.getLength(), 2); // version field
    }

    /**
     * Bits 0-5 count the bytes after this start byte, at most 63: the header alone, or header and
     * body when the body length is implied.
     */
    static class MessageLayerStartBitmap extends StartBitmap {
        public static final byte START_VALUE = 2;
        static final BitField length = new BitField(0, 6); // length
    }

    enum CompressedState {
        RX_COMPRESSED_STATE_GET_HEADER,
        RX_COMPRESSED_STATE_GET_BODY
    }

    // state used for generating compressed buffers
    enum TxCompressedState {
        /**
         * Kept between constructTxBuffers calls; GET_BODY means a body is still being copied into
         * frames, which holds off a switch back to uncompressed.
         */
        TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT,
        TX_COMPRESSED_STATE_GET_BODY
    }

    //
    // Receive processing
    //

    //State used for processing uncompressed buffers
    enum RxState {
        /**
         * Kept between onRxBuffer calls, so one message may span several reads.
         */
        RX_STATE_GET_START,
        RX_STATE_GET_HEADER,
        RX_STATE_GET_SUBJECT,
        RX_STATE_GET_BODY
    }

    /**
     * First byte after the message-layer start. The 2-bit bodyLength code tells how many
     * little-endian bytes carry the body length, 0 meaning it is implied by the start byte's
     * length.
     */
    static class HeaderBitmap {
        public static final byte BODY_LENGTH_0_BYTES = 0x00;
        public static final byte BODY_LENGTH_1_BYTE = 0x01;
        public static final byte BODY_LENGTH_2_BYTES = 0x02;
        public static final byte BODY_LENGTH_4_BYTES = 0x03;

        static final BitField bodyLength = new BitField(0, 2);
        static final BitField statusCodePresent = new BitField(bodyLength.getOffsetPlusLength(), 1);
        static final BitField subjectPresent = new BitField(statusCodePresent.getOffsetPlusLength(), 1);
        static final BitField sourceDestinationBitmapPresent = new BitField(subjectPresent.getOffsetPlusLength(), 1);
        static final BitField messageTypePresent = new BitField(sourceDestinationBitmapPresent.getOffsetPlusLength(), 1);
        static final BitField requestIdPresent = new BitField(messageTypePresent.getOffsetPlusLength(), 1);
        static final BitField version = new BitField(requestIdPresent.getOffsetPlusLength(), 1);
    } // AMS protocol Header Bitmap (byte 0)

    /**
     * Largest content of one compression-layer frame, matching the 12-bit length-minus-one field.
     * These sizes are computed once at class initialization, so changing this later does not
     * change the derived constants or buffers already sized from them.
     */
    public static int MAX_COMPRESSED_PAYLOAD = 4096;
    /**
     * Scratch space for buildStartAndHeader in the uncompressed send path.
     */
    public static int HEADER_TX_BUFFER_SIZE = 512;
    /**
     * Two bytes at the front for the compression-layer header, then up to 4096 content bytes.
     */
    public static int TX_BUFFER_SIZE = (2 + MAX_COMPRESSED_PAYLOAD);
    /**
     * Same two header bytes plus the output size the compressor helper gives for a full payload.
     */
    public static int COMPRESSED_TX_BUFFER_SIZE = (2 + CompressorHelper.ACTIV_COMPRESS_GET_DESTINATION_BUFFER_LENGTH(MAX_COMPRESSED_PAYLOAD));
    public static int MAX_SUBJECT_LENGTH = 255;
    public static int MAX_BYTES_HELD_IN_RX_BUFFER = (MAX_SUBJECT_LENGTH - 1);
    /**
     * Decompressed output lands after any held-over bytes, so there is room for 254 of them plus a
     * full 4096-byte frame, 4350 bytes in all.
     */
    public static int RX_BUFFER_SIZE = (MAX_BYTES_HELD_IN_RX_BUFFER + MAX_COMPRESSED_PAYLOAD);
    public static int COMPRESSED_HEADER_SIZE = 2;
    /**
     * One 2-byte header plus a full frame body: 4098 bytes.
     */
    public static int COMPRESSED_RX_BUFFER_SIZE = (COMPRESSED_HEADER_SIZE + MAX_COMPRESSED_PAYLOAD);
    /**
     * Frames with fewer content bytes than this skip the compressor and go out under the null
     * type.
     */
    public static int MIN_BODY_LENGTH_TO_COMPRESS = 20;
    /**
     * Shifted into bits 6-7 when the set-nagle start byte is built.
     */
    public static byte START_BITS_LINK_LAYER = 1;

    private TxCompressedState txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT;
    /**
     * Format in use; txIdealFormat is what the remote end asked for, and constructTxBuffers moves
     * txFormat towards it only between frames of different messages.
     */
    private Format txFormat;
    private Format txIdealFormat;
    /**
     * Body bytes of the current message not yet copied into a frame.
     */
    private int txBodyLength;
    private CompressionType txCompressionType;
    private byte[] txHeaderBuffer = new byte[HEADER_TX_BUFFER_SIZE];

    private CompressionType txIdealCompressionType;
    /**
     * Read position in the current body for the next frame.
     */
    private int txReadHelperIdx;

    /**
     * Set by buildStartAndHeader and read right after it by constructTxBuffers, so it describes
     * the message just headed.
     */
    private int txSubjectLength;

    /**
     * Sent in each heartbeat so the remote end knows how to send to us; FORMAT_UNSPECIFIED when
     * initialize saw an unknown incoming setting.
     */
    private Format rxIdealFormat;

    // For uncompressed receive buffers
    private int rxBodyLength;
    /**
     * Separate caches per direction, each mirroring the matching cache at the other end.
     */
    private CachedHeaderFields rxHeaderFields = new CachedHeaderFields();
    private CachedHeaderFields txHeaderFields = new CachedHeaderFields();
    private CompressionType rxCompressionType;
    private CompressionType rxIdealCompressionType;
    /**
     * Filled lazily by getCompressor, indexed by compression type id.
     */
    private ICompressor[] compressors = new ICompressor[CompressionType.NUM_COMPRESSION_TYPES.getId()];
    /**
     * Message being assembled; created by validateHeader and handed off by forwardMessage.
     */
    private HeapMessage rxMessage;
    private HeapMessage txMessage;

    // heartbeat static data
    private int heartbeatIndex;
    /**
     * heartbeatIndex selects one character of this text per heartbeat and wraps to 0 after the
     * last.
     */
    private final static byte[] heartbeatText = "(ActivMiddleware)".getBytes();

    private RxState rxState = RxState.RX_STATE_GET_START;
    /**
     * Set when a start byte belongs to the other format; the state machine returns without
     * consuming it and processRxBuffers moves the rest of the data to the other buffer.
     */
    boolean rxFormatSwitched;

    // For compressed receive buffers
    private int rxCompressedBodyLength;
    /**
     * Needs the 2-byte header first, then rxCompressedBodyLength body bytes.
     */
    private CompressedState rxCompressedState = CompressedState.RX_COMPRESSED_STATE_GET_HEADER;
    /**
     * Count of unconsumed bytes in rxBuffer from rxData; between calls these bytes sit at index 0,
     * so new data is appended at rxLength.
     */
    private int rxLength;
    /**
     * Start byte of the current uncompressed-stream unit, kept so GET_HEADER can tell link from
     * message layer.
     */
    private byte rxStart;
    private int rxSubjectLength;
    /**
     * Bytes needed after the start byte: type plus body for a link message, or the start byte's
     * length field for a message; validateHeader shrinks it to the header alone when the body
     * length is implied.
     */
    private int rxHeaderLength;
    /**
     * Starts uncompressed; only processRxBuffers changes it, on a switch found in the stream.
     */
    private Format rxFormat = Format.FORMAT_NOT_COMPRESSED;
    private byte[] txBuffer = new byte[TX_BUFFER_SIZE];
    private byte[] txCompressedBuffer = new byte[COMPRESSED_TX_BUFFER_SIZE];
    private byte[] rxBuffer = new byte[RX_BUFFER_SIZE];
    /**
     * Unconsumed bytes in rxCompressedBuffer from rxCompressedData, kept at index 0 between calls
     * like rxLength.
     */
    private int rxCompressedLength;
    private int rxCompressedData;
    /**
     * Allocated on the first switch to the compressed format.
     */
    private byte[] rxCompressedBuffer;
    private int rxData;
    private byte rxCompressedStart;
    private byte rxCompressedLinkLevelType;
    /**
     * Starts at construction, so the timeout runs from creation until the first heartbeat; only
     * heartbeats update it, not other traffic.
     */
    private long rxLastHeartbeatTime = System.currentTimeMillis();
    /**
     * Null with the no-argument constructor; the set-nagle handler checks before calling it.
     */
    private final IProtocolCallback protocolCallback;
    /**
     * Used by validateHeader for every received message, so a factory set through
     * setHeapMessageFactory applies from the next header parsed.
     */
    private IHeapMessageFactory heapMessageFactory;

    /**
     * Returns the HeapMessageFactory used to create messages for this protocol
     */
    public IHeapMessageFactory getHeapMessageFactory() {
        return heapMessageFactory;
    }

    /**
     * Sets the HeapMessageFactory used to create messages for this protocol
     */
    public void setHeapMessageFactory(IHeapMessageFactory heapMessageFactory) {
        this.heapMessageFactory = heapMessageFactory;
    }

    //
    // public methods
    //

    public AMSProtocol() {
        // Without a callback, set-nagle requests from the remote end cannot change TCP_NODELAY.
        this(null);
    }

    public AMSProtocol(IProtocolCallback protocolCallback) {
        this.protocolCallback = protocolCallback;
        this.heapMessageFactory = new HeapMessageFactory();
    }

    @Override
    public void initialize(ProtocolParams params) {

        final String rdcCompressionString = "Rdc";
        final String nullCompressionString = "Null";
        final String zlibCompressionString = "Zlib";
        final String noneCompressionString = "None";

        // Names are matched exactly and case-sensitively; an unknown outgoing name means no
        // compression and leaves txCompressionType as it was.
        if (params.outgoingCompression.equals(rdcCompressionString)) {
            txFormat = Format.FORMAT_COMPRESSED;
            txIdealFormat = Format.FORMAT_COMPRESSED;
            txCompressionType = CompressionType.COMPRESSION_TYPE_RDC;
            txIdealCompressionType = CompressionType.COMPRESSION_TYPE_RDC;
        } else if (params.outgoingCompression.equals(nullCompressionString)) {
            txFormat = Format.FORMAT_COMPRESSED;
            txIdealFormat = Format.FORMAT_COMPRESSED;
            txCompressionType = CompressionType.COMPRESSION_TYPE_NULL;
            txIdealCompressionType = CompressionType.COMPRESSION_TYPE_NULL;
        } else if (params.outgoingCompression.equals(zlibCompressionString)) {
            txFormat = Format.FORMAT_COMPRESSED;
            txIdealFormat = Format.FORMAT_COMPRESSED;
            txCompressionType = CompressionType.COMPRESSION_TYPE_ZLIB;
            txIdealCompressionType = CompressionType.COMPRESSION_TYPE_ZLIB;
        } else {
            //don't compress
            txFormat = Format.FORMAT_NOT_COMPRESSED;
            txIdealFormat = Format.FORMAT_NOT_COMPRESSED;
        }

        // "None" asks for uncompressed data; any other unknown name gives FORMAT_UNSPECIFIED,
        // which heartbeats announce with id 2 and no compression byte.
        if (params.incomingCompression.equals(rdcCompressionString)) {
            rxIdealFormat = Format.FORMAT_COMPRESSED;
            rxIdealCompressionType = CompressionType.COMPRESSION_TYPE_RDC;
        } else if (params.incomingCompression.equals(nullCompressionString)) {
            rxIdealFormat = Format.FORMAT_COMPRESSED;
            rxIdealCompressionType = CompressionType.COMPRESSION_TYPE_NULL;
        } else if (params.incomingCompression.equals(zlibCompressionString)) {
            rxIdealFormat = Format.FORMAT_COMPRESSED;
            rxIdealCompressionType = CompressionType.COMPRESSION_TYPE_ZLIB;
        } else if (params.incomingCompression.equals(noneCompressionString)) {
            rxIdealFormat = Format.FORMAT_NOT_COMPRESSED;
        } else {
            //Unknown incoming compression setting
            rxIdealFormat = Format.FORMAT_UNSPECIFIED;
        }

        canRemoteEndSetNagle = params.canRemoteEndSetNagle;
        // The exception is swallowed, so a bad setting raises no error; later code acts on the
        // value only when the UInt reports it is initialized.
        try {
            remoteNagleMode.assign(params.remoteNagleMode);
        } catch (MiddlewareException e) {
        }

        try {
            // Same handling as remoteNagleMode; processHeartbeats checks isInitialized before
            // using it.
            noHeartbeatBreakInterval.assign(params.noHeartbeatBreakInterval);
        } catch (MiddlewareException e) {
        }

    }


    //
    // Tx processing
    //

    @Override
    public int buildHeartbeatMessage(byte[] buffer, int offset) {
        // One byte is skipped for the start byte, which is filled in last once the length is
        // known.
        int dataIdx = offset + 1;

        // link-level message type + ideal rx format
        buffer[dataIdx++] = LinkLayerType.LINK_LAYER_TYPE_HEARTBEAT.getId();
        // The receiver turns this id back into a Format and adopts it as its own txIdealFormat.
        buffer[dataIdx++] = (byte) rxIdealFormat.getId();

        //Add in one byte for max rx compression buffer size and one byte for compression type, if currently compressed receives should be
        if (Format.FORMAT_COMPRESSED == rxIdealFormat) {
            buffer[dataIdx++] = (byte) rxIdealCompressionType.getId();
            buffer[dataIdx++] = 8;
        }

        // fixed-value bytes of the heartbeat body
        buffer[dataIdx++] = 8;
        buffer[dataIdx++] = 8;

        // one rotating character of the heartbeat text
        buffer[dataIdx++] = heartbeatText[heartbeatIndex];
        // One character per heartbeat, cycling through the text.
        if (++heartbeatIndex >= heartbeatText.length)
            heartbeatIndex = 0;

        // build link-layer header
        buffer[offset] = 0;
        buffer[offset] = LinkLayerStartBitmap.start.set(buffer[offset], LinkLayerStartBitmap.START_VALUE);
        // The field counts bytes after the type byte. With an uncompressed ideal format the unit
        // is start, type, format, 8, 8, character: six bytes, so the field is 4; with compression
        // it is eight bytes and 6. Both fit four bits, and the receiver adds one to cover the type
        // byte.
        buffer[offset] = LinkLayerStartBitmap.bodyLength.set(buffer[offset], dataIdx - offset - 1 /* start-bitmap */ - 1 /* link-level type */);

        // Bytes written from offset: six, or eight with compression.
        return dataIdx - offset;
    }

    /**
     * One reusable array per exact length below 100 for combined header-and-body buffers; the same
     * array object goes into the output list each time a buffer of that length is built, so the
     * caller must be done with it before the next such call.
     */
    private byte[][] txBuffersPool = new byte[100][];

    /*
        Processes the next outgoing message and converts the message into a sequence of buffers to be sent on the
        socket.
     */
    @Override
    public void constructTxBuffers(HeapMessage message, List<byte[]> buffers) {
        // buildStartAndHeader reads txMessage, so it must be set first.
        txMessage = message;

        byte[] bufferOut;
        byte[] buffer;

        //Check if our tx format is what the remote end expects, if not switch to it

        if (txFormat != txIdealFormat) {

            // Leaving compression waits until no body is mid-frame; otherwise this message still
            // goes compressed and the switch is tried again on a later call, since txFormat still
            // differs from txIdealFormat.
            if (Format.FORMAT_COMPRESSED == txFormat) {
                //end current compression

                if (TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT == txCompressedState) {
                    //Can slip in uncompressed messages
                    txFormat = Format.FORMAT_NOT_COMPRESSED;
                }
            } else {
                // Entering compression resets the frame state so the first frame starts with a
                // header.
                txFormat = Format.FORMAT_COMPRESSED;
                txCompressionType = txIdealCompressionType;
                txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT;
            }
        } else {
            // The ideal compression type can change with no format change.
            if (Format.FORMAT_COMPRESSED == txFormat) {
                //Correct our compression type if it is wrong without a format conversion
                txCompressionType = txIdealCompressionType;
            }
        }


        // Queued before the message's own buffers so the remote end applies it first; if building
        // fails the flag stays false and the next call tries again.
        if (!hasPostedRemoteNagleMessage && remoteNagleMode.isInitialized()) {
            if (buildRemoteNagleMessage()) {
                appendTxBuffer(buffers, remoteNagleMessageBuilder.getMessage(), 0, remoteNagleMessageBuilder.getLength());
                hasPostedRemoteNagleMessage = true;
            }
        }

        switch (txFormat) {
            case FORMAT_NOT_COMPRESSED:
                // Built at index 0 of the shared header buffer.
                buffer = txHeaderBuffer;
                int startAndHeaderLength = buildStartAndHeader(buffer, 0);
                //With a subject, post header, subject and body as separate buffers;
                //  otherwise combine header and body into one buffer

                if (txSubjectLength > 0) {
                    // Each piece is copied by appendTxBuffer, so txHeaderBuffer can be overwritten
                    // on the next call.
                    appendTxBuffer(buffers, buffer, 0, startAndHeaderLength);
                    appendTxBuffer(buffers, txMessage.getSubject().get(), 0, txSubjectLength);
                    appendTxBuffer(buffers, txMessage.getMessage(), 0, txMessage.getLength());
                } else {
                    // The returned header length excludes the body even when the start byte
                    // implies it, so adding the body length gives the size on the wire.
                    int allocatedLength = startAndHeaderLength + txMessage.getLength();
                    if (allocatedLength < txBuffersPool.length) {
                        if (txBuffersPool[allocatedLength] == null)
                            txBuffersPool[allocatedLength] = new byte[allocatedLength];
                        bufferOut = txBuffersPool[allocatedLength];
                    } else {
                        // Lengths of 100 or more get a fresh array each time.
                        bufferOut = new byte[allocatedLength];
                    }
                    System.arraycopy(buffer, 0, bufferOut, 0, startAndHeaderLength);
                    // A null body is skipped and only the header is copied.
                    if (txMessage.getMessage() != null)
                        System.arraycopy(txMessage.getMessage(), 0, bufferOut, startAndHeaderLength, txMessage.getLength());
                    buffers.add(bufferOut);
                }
                break;

            case FORMAT_COMPRESSED: {
                // Each pass builds one compression-layer frame and a large body spreads over
                // several. With an 8-byte header and a 10000-byte body: the first frame holds the
                // header and 4088 body bytes, then frames of 4096 and 1816 follow. The loop
                // repeats only while body bytes remain after a frame filled up.
                do {
                    /* Construct the compressed buffer to send */
                    int[] compressedLength = new int[1];
                    CompressionType compressionTypeUsed = CompressionType.COMPRESSION_TYPE_NULL;
                    int txLength = 0;
                    // Content starts at index 2 so the frame header can be written in front
                    // without moving data.
                    int start = 2;
                    boolean isFinished = false;

                    //Pull all the stuff we need from our message
                    while (!isFinished) {
                        switch (txCompressedState) {
                            case TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT:
                                // Each call handles one message, so a frame never holds more than
                                // one message's bytes.
                                int serializedLength = buildStartAndHeader(txBuffer, start);
                                start += serializedLength;
                                txLength += serializedLength;

                                if (txSubjectLength > 0) {
                                    System.arraycopy(txMessage.getSubject().get(), 0, txBuffer, start, txSubjectLength);
                                    start += txSubjectLength;
                                    txLength += txSubjectLength;
                                }

                                txBodyLength = txMessage.getLength();

                                // A message without body ends the frame right after its header and
                                // subject.
                                if (0 == txBodyLength) {
                                    //remain in this state to consume the next subject/header
                                    txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT;
                                    isFinished = true;
                                } else {
                                    txReadHelperIdx = 0;
                                    txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_BODY;
                                }
                                break;

                            case TX_COMPRESSED_STATE_GET_BODY:
                                int lengthToCopy;

                                //If our compressed buffer is full, post it
                                if (TX_BUFFER_SIZE - 2 == txLength) {
                                    // TX_BUFFER_SIZE - 2 is the 4096-byte content limit; a full
                                    // frame is posted and the outer loop starts the next with the
                                    // rest of the body.
                                    isFinished = true;
                                } else {
                                    //Otherwise copy over
                                    lengthToCopy = Math.min(TX_BUFFER_SIZE - 2 - txLength, txBodyLength);
                                    System.arraycopy(txMessage.getMessage(), txReadHelperIdx, txBuffer, start, lengthToCopy);
                                    txReadHelperIdx += lengthToCopy;
                                    start += lengthToCopy;
                                    txLength += lengthToCopy;
                                    txBodyLength -= lengthToCopy;

                                    if (0 == txBodyLength)
                                    {
                                        //Our message has been fully copied, ready to get the next start/header/subject
                                        txCompressedState = TxCompressedState.TX_COMPRESSED_STATE_GET_START_HEADER_AND_SUBJECT;
                                        isFinished = true;
                                    }
                                }
                                break;

                            default:
                                assert (false);
                                break;
                        }
                    }

                    if (txLength > 0) {
                        boolean compressionSuccess = false;

                        if (CompressionType.COMPRESSION_TYPE_NULL != txCompressionType && txLength >= MIN_BODY_LENGTH_TO_COMPRESS) {
                            // Output goes to index 2 of txCompressedBuffer, again leaving room for
                            // the header; its size comes back in compressedLength[0].
                            switch (getCompressor(txCompressionType).compress(txCompressedBuffer, 2, COMPRESSED_TX_BUFFER_SIZE - 2, txBuffer, 2, txLength, compressedLength)) {
                                case STATUS_CODE_SUCCESS:
                                    // Output is used only when strictly smaller than the input; an
                                    // equal or larger result, or an output overflow, zeroes the
                                    // length so the input goes out under the null type.
                                    if (compressedLength[0] < txLength) {
                                        compressionSuccess = true;
                                        compressionTypeUsed = txCompressionType;
                                        break;
                                    }
                                    // else fall through - compression didn't yield a smaller size, send uncompressed
                                case STATUS_CODE_BUFFER_OVERFLOW:
                                    compressedLength[0] = 0;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // A zero length covers both skipping the compressor and refusing its
                        // output; the frame then carries txLength raw bytes.
                        boolean zeroCompressedLength = 0 == compressedLength[0];

                        if (zeroCompressedLength) {
                            compressedLength[0] = txLength;
                            compressionTypeUsed = CompressionType.COMPRESSION_TYPE_NULL;
                        }

                        char compressedHeader = 0;
                        compressedHeader = CompressionLayerStartBitmap.start.set(compressedHeader, CompressionLayerStartBitmap.START_VALUE);
                        compressedHeader = CompressionLayerStartBitmap.compressionType.set(compressedHeader, compressionTypeUsed.getId());
                        // Length minus one: a 4096-byte frame writes 4095, the 12-bit maximum, and
                        // a 1-byte frame writes 0.
                        compressedHeader = CompressionLayerStartBitmap.bodyLength.set(compressedHeader, compressedLength[0] - 1);

                        if (CompressionType.COMPRESSION_TYPE_NULL == compressionTypeUsed) {
                            // uncompressed payload is sent from the non-compressed buffer
                            MessageHandler.writeNetworkOrderFromUShort(compressedHeader, txBuffer, 0);
                        } else {
                            // Compressed output sits in txCompressedBuffer, so its header goes
                            // there too.
                            MessageHandler.writeNetworkOrderFromUShort(compressedHeader, txCompressedBuffer, 0);
                        }

                        if (zeroCompressedLength) {
                            // compression not used or was not improved upon, send uncompressed payload with its 2 byte header
                            appendTxBuffer(buffers, txBuffer, 0, txLength + 2);
                        } else if (compressionSuccess) {
                            // compression was successful
                            appendTxBuffer(buffers, txCompressedBuffer, 0, compressedLength[0] + 2);
                        }
                    }
                } while (txCompressedState == TxCompressedState.TX_COMPRESSED_STATE_GET_BODY && 0 != txBodyLength);
            }
            break;

            // No buffers are produced in this format.
            case FORMAT_UNSPECIFIED:
                break;

            default:
                assert (false);
                break;
        }
    }

    // buildRemoteNagleMessage is used for sending to the remote end instructions to set its nagle mode.
    // An instruction to enable nagle is conveyed with non-zero data.

    final MessageBuilder remoteNagleMessageBuilder = new MessageBuilder();

    /**
     * Builds three bytes: a link-layer start byte, the set-nagle type and one data byte from
     * remoteNagleMode. The start byte is appended as 0 and patched once the payload length is
     * known: 1 << 6 | 1 gives 0x41, read by the receiver as link layer, version 0, one byte after
     * the type. Any failed append returns false.
     */
    boolean buildRemoteNagleMessage() {
        assert (remoteNagleMode.isInitialized());
        remoteNagleMessageBuilder.reset();

        int startOffset = remoteNagleMessageBuilder.getLength();
        byte start = 0;
        try {
            remoteNagleMessageBuilder.appendUByte((short) start);
        } catch (MiddlewareException e) {
            return false;
        }
        try {
            remoteNagleMessageBuilder.appendUByte((short) LinkLayerType.LINK_LAYER_TYPE_SET_NAGLE.getId());
        } catch (MiddlewareException e) {
            return false;
        }
        int payloadOffset = remoteNagleMessageBuilder.getLength();
        try {
            remoteNagleMessageBuilder.appendUByte((short) remoteNagleMode.getValue());
        } catch (MiddlewareException e) {
            return false;
        }
        int payloadLength = remoteNagleMessageBuilder.getLength() - payloadOffset;
        start = (byte) (START_BITS_LINK_LAYER << 6 | (payloadLength & 0xFF));
        remoteNagleMessageBuilder.getMessage()[startOffset] = start;
        return true;
    }

    /*
     * Constructs start + header fields and places them in the given output buffer.
     *
     * @returns the number of bytes copied in the buffer (start + header fields)
     */
    private int buildStartAndHeader(byte[] buffer, int offset)
    {
        // Writes, in order: start byte, header bitmap, optional attributes byte with request id
        // length and id bytes, optional 2-byte little-endian type, optional source/destination
        // bitmap, packed ids, optional subject length, optional status code, and a 0, 1, 2 or 4
        // byte body length. validateHeader reads the same order, so the two must change together.
        // It also updates txHeaderFields and txSubjectLength.
        byte sourceDestinationBitmap;
        char type;
        int endPointId;
        int portId;
        int bodyLength;
        StatusCode statusCode;
        byte requestAttributes;
        int requestIdLength;
        byte headerBitmap;
        boolean setRequestAttributes;
        // The header bitmap is written only at the end, after each optional field has set its bit.
        int headerBitmapIdx = offset + 1;
        int dataIdx = offset + 1 + 1; // Start Byte + Header Bitmap
        int requestIdBitmapIdx = -1;
        int startAndHeaderLength;

        // Start of header
        buffer[headerBitmapIdx] = 0;
        // Flags are collected here and copied into the buffer once all are known.
        headerBitmap = 0;

        //
        // Request Id
        //

        RequestId requestId = txMessage.getRequestId();
        requestAttributes = requestId.getAttributes();
        requestIdLength = requestId.getLength();

        setRequestAttributes = false;
        // present when the update attribute (bit 0) is set or a request id exists
        if ((requestAttributes & 1) != 0 || requestIdLength > 0) {
            // Attribute bit 0 alone, with no id bytes, still sends the attributes byte and a zero
            // id length.
            setRequestAttributes = true;

            // The flag is one bit wide, so passing its length sets it to 1; the same idiom sets
            // each presence flag below.
            headerBitmap = HeaderBitmap.requestIdPresent.set(headerBitmap, HeaderBitmap.requestIdPresent.getLength());

            // Slot for the attributes byte, reserved now and written once the response address
            // bits are known.
            requestIdBitmapIdx = dataIdx++;

            //Length in bytes of request id
            buffer[dataIdx++] = (byte) requestIdLength;

            //Copy of request id
            if (requestIdLength > 0) {
                System.arraycopy(requestId.getRequestId(), 0, buffer, dataIdx, requestIdLength);
                dataIdx += requestIdLength;
            }
        }

        //
        // Type
        //

        type = txMessage.getMessageType();
        // Sent only when it differs from the last type sent; otherwise the receiver keeps its
        // cached type.
        if (type != txHeaderFields.type) {
            headerBitmap = HeaderBitmap.messageTypePresent.set(headerBitmap, HeaderBitmap.messageTypePresent.getLength());

            MessageHandler.writeLittleEndianFromUShort(type, buffer, dataIdx);
            txHeaderFields.type = type;
            dataIdx += 2;
        }

        //
        // sourceDestinatonBitmap
        //
        // each 2 bit entry holds the compressed length - 1, or 2 if the value repeats the previous one
        compressedNibbleBufferBuilder.initialize(buffer, dataIdx + 1);

        // The builder packs ids starting one byte past the bitmap's slot; each append returns the
        // size used, stored minus one in a 2-bit field.
        endPointId = txMessage.getSourceEndPointId();
        portId = txMessage.getSourcePortId();
        if (endPointId == txHeaderFields.sourceEndPointId) {
            // 2 marks a repeat; the receiver adds one and treats 3 as reuse of its cached id.
            sourceDestinationBitmap = 2;
        } else {
            sourceDestinationBitmap = (byte) (compressedNibbleBufferBuilder.appendUnsignedShort(endPointId) - 1);
            txHeaderFields.sourceEndPointId = endPointId;
        }
        // After the remaining shifts the source endpoint ends in bits 6-7, source port in 4-5,
        // destination endpoint in 2-3 and destination port in 0-1, matching the shifts in
        // validateHeader.
        sourceDestinationBitmap = (byte) (sourceDestinationBitmap << 2);
        if (portId == txHeaderFields.sourcePortId) {
            sourceDestinationBitmap = (byte) (sourceDestinationBitmap | (2));
        } else {
            sourceDestinationBitmap = (byte) (sourceDestinationBitmap | (compressedNibbleBufferBuilder.appendUnsignedShort(portId) - 1));
            txHeaderFields.sourcePortId = portId;
        }

        endPointId = txMessage.getDestinationEndPointId();
        portId = txMessage.getDestinationPortId();
        sourceDestinationBitmap = (byte) (sourceDestinationBitmap << 2);
        if (endPointId == txHeaderFields.destinationEndPointId) {
            sourceDestinationBitmap = (byte) (sourceDestinationBitmap | (2));
        } else {
            sourceDestinationBitmap = (byte) (sourceDestinationBitmap | (compressedNibbleBufferBuilder.appendUnsignedShort(endPointId) - 1));
            txHeaderFields.destinationEndPointId = endPointId;
        }
        sourceDestinationBitmap = (byte) (sourceDestinationBitmap << 2);
        if (portId == txHeaderFields.destinationPortId) {
            sourceDestinationBitmap = (byte) (sourceDestinationBitmap | (2));
        } else {
            sourceDestinationBitmap = (byte) (sourceDestinationBitmap | (compressedNibbleBufferBuilder.appendUnsignedShort(portId) - 1));
            txHeaderFields.destinationPortId = portId;
        }

        if (0xAA != sourceDestinationBitmap) {
            headerBitmap = HeaderBitmap.sourceDestinationBitmapPresent.set(headerBitmap, HeaderBitmap.sourceDestinationBitmapPresent.getLength());
            buffer[dataIdx++] = sourceDestinationBitmap;
        }

        // Response address bits share the attributes byte: bit 3 says an address follows, bits 6-7
        // and 4-5 hold its endpoint and port sizes minus one, with 2 (0x80 or 0x20) marking a
        // repeat. Their values follow the source and destination ids in the same packed area.
        if (setRequestAttributes) {
            endPointId = requestId.getEndPointAddress();
            portId = requestId.getPortId();
            // Only an address Address.isValid accepts is sent; otherwise bit 3 stays clear and the
            // receiver reads no response ids.
            if (Address.isValid(endPointId, portId)) {
                if (0xAA == sourceDestinationBitmap) { // if not, already started
                    compressedNibbleBufferBuilder.initialize(buffer, dataIdx);
                }

                // response destination valid
                requestAttributes = (byte) (requestAttributes | 8);
                if (endPointId == txHeaderFields.responseEndPointId) {
                    requestAttributes = (byte) (requestAttributes | 0x80);
                } else {
                    requestAttributes = (byte) (requestAttributes | ((compressedNibbleBufferBuilder.appendUnsignedShort(endPointId) - 1) << 6));
                    txHeaderFields.responseEndPointId = endPointId;
                }
                if (portId == txHeaderFields.responsePortId) {
                    requestAttributes = (byte) (requestAttributes | 0x20);
                } else {
                    requestAttributes = (byte) (requestAttributes | ((compressedNibbleBufferBuilder.appendUnsignedShort(portId) - 1) << 4));
                    txHeaderFields.responsePortId = portId;
                }
            }
            // Fills the slot reserved for the attributes byte.
            buffer[requestIdBitmapIdx] = requestAttributes;
        }

        // Moves past the packed ids, however many the builder wrote.
        dataIdx += compressedNibbleBufferBuilder.getLengthInBytes();

        //
        // Subject String
        //

        txSubjectLength = txMessage.getSubject().getLength();
        // Only the length byte goes in the header; the subject bytes follow the header, and the
        // single byte limits subjects to 255.
        if (txSubjectLength > 0) {
            headerBitmap = HeaderBitmap.subjectPresent.set(headerBitmap, HeaderBitmap.subjectPresent.getLength());

            buffer[dataIdx++] = (byte) txSubjectLength;
        }

        //
        // Status Code
        //

        statusCode = txMessage.getStatusCode();
        // Sent only for a non-success status; the receiver defaults to success when it is absent.
        if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
            headerBitmap = HeaderBitmap.statusCodePresent.set(headerBitmap, HeaderBitmap.statusCodePresent.getLength());

            buffer[dataIdx++] = (byte) statusCode.getCode();
        }

        //
        // Body Length
        //

        //Length of Body
        bodyLength = txMessage.getLength();

        // An implied length needs the whole message to fit the 6-bit start length. At offset 0
        // with a 7-byte header, a 20-byte body gives 27, so the field stores 26 and no length
        // bytes follow; a 60-byte body gives 67 and takes the 1-byte form.
        if (dataIdx + bodyLength <= 64) {
            // body length is implied by the message-layer length
            headerBitmap = HeaderBitmap.bodyLength.set(headerBitmap, HeaderBitmap.BODY_LENGTH_0_BYTES);

            // Seeded with the body length so the start byte's length covers the body.
            startAndHeaderLength = bodyLength;
        } else if (bodyLength <= 0xFF) {
            headerBitmap = HeaderBitmap.bodyLength.set(headerBitmap, HeaderBitmap.BODY_LENGTH_1_BYTE);

            //Body Length
            buffer[dataIdx++] = (byte) bodyLength;
            startAndHeaderLength = 0;
        } else if (bodyLength <= 0xFFFF) {
            headerBitmap = HeaderBitmap.bodyLength.set(headerBitmap, HeaderBitmap.BODY_LENGTH_2_BYTES);

            MessageHandler.writeLittleEndianFromUShort((char) bodyLength, buffer, dataIdx);
            dataIdx += 2;
            startAndHeaderLength = 0;
        } else {
            assert (bodyLength <= 0xFFFFFFFFL);
            headerBitmap = HeaderBitmap.bodyLength.set(headerBitmap, HeaderBitmap.BODY_LENGTH_4_BYTES);

            MessageHandler.writeLittleEndianFromUInt(bodyLength, buffer, dataIdx);
            dataIdx += 4;
            startAndHeaderLength = 0;
        }

        //
        // done building header
        //

        buffer[headerBitmapIdx] = headerBitmap;

        // build message-layer header
        startAndHeaderLength += dataIdx - offset;
        // The length excludes the start byte itself, hence the minus one; in the explicit-length
        // forms it covers only the header, which must stay within 63 bytes.
        buffer[offset] = 0;
        buffer[offset] = MessageLayerStartBitmap.start.set(buffer[offset],MessageLayerStartBitmap.START_VALUE);
        buffer[offset] = MessageLayerStartBitmap.length.set(buffer[offset],(byte) (startAndHeaderLength - 1));

        //Return number of bytes placed in start + header fields
        return dataIdx - offset;
    }

    /*
     * Gets an array of processed messages associated with the encoding
     */
    @Override
    public void getProcessedMessages(List<HeapMessage> messages) {
        // Moves each message completed since the last call into the caller's list in arrival
        // order, then empties the store.
        for (int i = 0; i < storedMessages.size(); i++) {
            messages.add(storedMessages.get(i));
        }
        storedMessages.clear();
    }

    /*
     * Takes the given buffer and processes the encoded data within it as
     * much as possible.
     */
    @Override
    public void onRxBuffer(byte[] rxBuffer, int bytesRead) throws MiddlewareException {
        int bytesToProcess;
        int bytesProcessed = 0;

        // Captured before processing so a failure reports the counters as they were at the start
        // of this call.
        int debugRxCompressedLength = rxCompressedLength;
        int debugRxCompressedBodyLength = rxCompressedBodyLength;
        int debugRxLength = rxLength;
        int debugRxBodyLength = rxBodyLength;

        // Process the data we've received
        while (bytesProcessed != bytesRead) {
            // Each pass copies as much input as the current receive buffer has room for and
            // processes it; processing may switch formats, and the next pass copies into whichever
            // buffer is then current.
            switch (rxFormat) {
                case FORMAT_NOT_COMPRESSED:

                    //Accumulate the bytes
                    bytesToProcess = (COMPRESSED_RX_BUFFER_SIZE - rxLength);
                    if (bytesProcessed + bytesToProcess > bytesRead) {
                        bytesToProcess = bytesRead - bytesProcessed;
                    }
                    // The rxBuffer parameter shadows the field, hence this.rxBuffer; new bytes go
                    // right after the held-over bytes, which processing leaves at index 0.
                    System.arraycopy(rxBuffer, bytesProcessed, this.rxBuffer, rxLength, bytesToProcess);

                    //Process the encoded data that we've received
                    if (CompletionResult.COMPLETION_RESULT_OK != processRxBuffers(bytesToProcess)) {
                        // Any failed parse ends the call with an exception carrying the counters
                        // and a dump of the input chunk.
                        throw new MiddlewareException(StatusCode.STATUS_CODE_FAILURE, "rxLength: " + debugRxLength + ", rxBodyLength: " + debugRxBodyLength + "\ndata:\n" + DebugUtils.bufferToHexDumpStringSimple(rxBuffer, bytesRead, 32));
                    }

                    bytesProcessed += bytesToProcess;
                    break;

                case FORMAT_COMPRESSED:

                    //Accumulate the bytes
                    bytesToProcess = (COMPRESSED_RX_BUFFER_SIZE - rxCompressedLength);
                    if (bytesProcessed + bytesToProcess > bytesRead) {
                        bytesToProcess = bytesRead - bytesProcessed;
                    }
                    System.arraycopy(rxBuffer, bytesProcessed, rxCompressedBuffer, rxCompressedLength, bytesToProcess);

                    //Process the encoded data that we've received
                    if (CompletionResult.COMPLETION_RESULT_OK != processRxBuffers(bytesToProcess)) {
                        throw new MiddlewareException(StatusCode.STATUS_CODE_FAILURE, "rxCompressedLength: " + debugRxCompressedLength + ", rxCompressedBodyLength: " + debugRxCompressedBodyLength + "\ndata:\n" + DebugUtils.bufferToHexDumpStringSimple(rxBuffer, bytesRead, 32));
                    }

                    bytesProcessed += bytesToProcess;
                    break;

                case FORMAT_UNSPECIFIED:
                    continue;

                default:
                    assert (false);
                    break;
            }
        }
    }

    /* Processes the compressed and uncompressed data that has been read,
     * moving the remaining data across when the stream switches format.
     */
    private CompletionResult processRxBuffers(int dataLength)
    {
        // Adds dataLength new bytes to the count for the current format and runs its state
        // machine. On a switch, the bytes from the switching start byte on move to the front of
        // the other buffer and are processed there, so one chunk may change format several times.
        CompletionResult result = CompletionResult.COMPLETION_RESULT_OK;
        boolean isFinished = false;
        int bytesLeft = dataLength;

        rxFormatSwitched = false;
        while (!isFinished) {
            switch (rxFormat) {
                case FORMAT_NOT_COMPRESSED:
                    rxLength += bytesLeft;
                    result = processRxData();
                    if (rxFormatSwitched) {
                        // Allocated on the first switch and reused afterwards.
                        if (rxCompressedBuffer == null) {
                            rxCompressedBuffer = new byte[COMPRESSED_RX_BUFFER_SIZE];
                        }
                        System.arraycopy(rxBuffer, rxData, rxCompressedBuffer, 0, rxLength);
                        //Set bytesLeft to rxLength
                        bytesLeft = rxLength;
                        rxLength = 0;
                        rxFormatSwitched = false;
                        rxFormat = Format.FORMAT_COMPRESSED;
                    } else
                        isFinished = true;
                    break;
                case FORMAT_COMPRESSED:
                    // Same as the uncompressed case, with the roles of the two buffers reversed.
                    rxCompressedLength += bytesLeft;
                    result = processRxCompressedData();
                    if (rxFormatSwitched) {
                        System.arraycopy(rxCompressedBuffer, rxCompressedData, rxBuffer, 0, rxCompressedLength);
                        bytesLeft = rxCompressedLength;
                        rxCompressedLength = 0;
                        rxFormatSwitched = false;
                        rxFormat = Format.FORMAT_NOT_COMPRESSED;
                    } else
                        isFinished = true;
                    break;
                default:
                    result = CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    break;
            }
        }

        return result;
    }

    /*
     * Processes rx compressed data and moves it into the uncompressed rx buffer.
     */

    private int[] decompressedLength = new int[1];

    /**
     * Consumes whole units from rxCompressedBuffer: a 2-byte header then rxCompressedBodyLength
     * bytes. A link message is handled in place; a compressed frame is decompressed onto the end
     * of rxBuffer and parsed at once by processRxData. A partial unit is moved to index 0 for the
     * next call.
     */
    private CompletionResult processRxCompressedData() {
        boolean isFinished = false;

        // Held bytes start at index 0.
        rxCompressedData = 0;

        /* Process the buffer as much as possible */
        while (!isFinished) {
            switch (rxCompressedState) {
                case RX_COMPRESSED_STATE_GET_HEADER:
                    //We haven't received a complete header so we can return now
                    if (rxCompressedLength < COMPRESSED_HEADER_SIZE) {
                        // With nothing consumed yet in this call the bytes are already at index 0
                        // and need no move.
                        if (rxCompressedLength > 0 && rxCompressedData != 0) {
                            //Move the remaining data to the start of the buffer
                            System.arraycopy(rxCompressedBuffer, rxCompressedData, rxCompressedBuffer, 0, rxCompressedLength);
                        }
                        isFinished = true;
                        break;
                    }

                    //Process the header (step 1)
                    if (StatusCode.STATUS_CODE_SUCCESS != validateCompressedHeader()) {
                        //Should not happen
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }

                    // The message-layer start byte stays unconsumed at rxCompressedData for
                    // processRxBuffers to copy.
                    if (rxFormatSwitched) {
                        //Early return
                        return CompletionResult.COMPLETION_RESULT_OK;
                    }

                    // The header is consumed now, so if the body is short the state stays GET_BODY
                    // and the header is not read again.
                    rxCompressedState = CompressedState.RX_COMPRESSED_STATE_GET_BODY;
                    //Fallthrough

                case RX_COMPRESSED_STATE_GET_BODY:
                    if (rxCompressedLength < rxCompressedBodyLength) {
                        if (rxCompressedLength > 0 && rxCompressedData != 0) {
                            //Move the remaining data to the start of the buffer
                            System.arraycopy(rxCompressedBuffer, rxCompressedData, rxCompressedBuffer, 0, rxCompressedLength);
                        }
                        isFinished = true;
                        break;
                    }

                    //Handle link level message
                    if (StartBitmap.start.getShifted(rxCompressedStart) == LinkLayerStartBitmap.START_VALUE) {
                        //Process the link level message

                        if (StatusCode.STATUS_CODE_SUCCESS != processLinkLevelMessage(rxCompressedLinkLevelType, rxCompressedBuffer, rxCompressedData, rxCompressedBodyLength)) {
                            //Should not happen
                            return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                        }
                    } else {
                        // Output goes into the free space after rxLength held bytes and is parsed
                        // right away, which frees rxBuffer before the next frame; a frame need not
                        // hold whole messages, since rxState carries over.
                        if (StatusCode.STATUS_CODE_SUCCESS != getCompressor(rxCompressionType).decompress(rxBuffer,
                                rxLength,
                                RX_BUFFER_SIZE - rxLength,
                                rxCompressedBuffer, rxCompressedData, rxCompressedBodyLength,
                                decompressedLength)) {
                            /* Should not happen */
                            return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                        }

                        //Update the uncompressed length
                        rxLength += decompressedLength[0];

                        //Process the uncompressed data so that we free up space
                        if (CompletionResult.COMPLETION_RESULT_OK != processRxData()) {
                            return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                        }
                    }

                    //Advance to next header

                    //Update the compressed buffer data ptr
                    rxCompressedData += rxCompressedBodyLength;

                    //Update the compresed data length
                    rxCompressedLength -= rxCompressedBodyLength;

                    // Past this unit; the loop looks for the next header.
                    rxCompressedState = CompressedState.RX_COMPRESSED_STATE_GET_HEADER;
                    break;

                default:
                    assert (false);
                    break;
            }
        }

        return CompletionResult.COMPLETION_RESULT_OK;
    }

    /*
     * Processes any rx data in the receive buffer - this data can be either uncompressed data or
     * rx compressed data after it has been extracted from the compressed buffer.
     */
    private CompletionResult processRxData() {
        // Parses rxBuffer from index 0, taking link messages and message-layer messages in turn.
        // When bytes run out, a partial header or subject is moved to index 0; body bytes are
        // appended to rxMessage as they arrive, so no body bytes are held over.
        boolean isFinished = false;
        int bytesToCopy;

        // Held bytes start at index 0.
        rxData = 0;

        /* Process the buffer as much as possible */
        while (!isFinished) {
            switch (rxState) {
                case RX_STATE_GET_START:
                    //We haven't received a complete start yet, so we can return now
                    if (rxLength < 1)
                    {
                        isFinished = true;
                        break;
                    }

                    //Verify the start and version (which are both stored in the same Byte)
                    if (StatusCode.STATUS_CODE_SUCCESS != validateStart()) {
                        //Should not happen
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }

                    // The foreign start byte stays at rxData for processRxBuffers to copy.
                    if (rxFormatSwitched) {
                        //Early return
                        return CompletionResult.COMPLETION_RESULT_OK;
                    }

                    // For an implied body length, rxHeaderLength covers the body too, so the whole
                    // message must be present before the header is parsed.
                    rxState = RxState.RX_STATE_GET_HEADER;
                    //Fallthrough

                case RX_STATE_GET_HEADER:
                    //We haven't received a complete header so we can return now
                    if (rxLength < rxHeaderLength) {
                        if (rxLength > 0 && rxData != 0) {
                            //Move the remaining data to the start of the buffer
                            System.arraycopy(rxBuffer, rxData, rxBuffer, 0, rxLength);
                        }
                        isFinished = true;
                        break;
                    }

                    //Handle link level message
                    if (StartBitmap.start.getShifted(rxStart) == LinkLayerStartBitmap.START_VALUE) {
                        //Process the link level message; its first byte is the link-level type

                        if (StatusCode.STATUS_CODE_SUCCESS != processLinkLevelMessage(rxBuffer[rxData], rxBuffer, rxData + 1, rxHeaderLength - 1)) {
                            //Should not happen
                            return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                        }

                        //Link level messages do not need to be copied into their own buffer
                        rxData += rxHeaderLength;
                        // Reached only in the uncompressed format, since validateStart refuses a
                        // link start byte while compressed; rxHeaderLength here counts the type
                        // byte and the body.
                        rxLength -= rxHeaderLength;
                        rxState = RxState.RX_STATE_GET_START;
                        break;
                    }

                    //Process the header (step 1)
                    if (StatusCode.STATUS_CODE_SUCCESS != validateHeader()) {
                        //Should not happen
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }

                    // After the header, the next state depends on whether a subject and body
                    // follow; a message with neither is complete now.
                    if (0 != rxSubjectLength) {
                        rxState = RxState.RX_STATE_GET_SUBJECT;
                    } else if (0 == rxBodyLength) {
                        // Nothing more for us, forward the message

                        if (!forwardMessage()) {
                            //Should not happen
                            return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                        }

                        rxState = RxState.RX_STATE_GET_START;
                        break;
                    } else {
                        rxState = RxState.RX_STATE_GET_BODY;
                        break;
                    }
                    // Fall through

                case RX_STATE_GET_SUBJECT:
                    //We haven't received a complete subject so we can return now
                    if (rxLength < rxSubjectLength) {
                        if (rxLength > 0 && rxData != 0) {
                            //Move the remaining data to the start of the buffer
                            System.arraycopy(rxBuffer, rxData, rxBuffer, 0, rxLength);
                        }
                        isFinished = true;
                        break;
                    }

                    if (StatusCode.STATUS_CODE_SUCCESS != validateSubject()) {
                        //Should not happen
                        return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                    }

                    //Advance to the body
                    if (0 != rxBodyLength) {
                        rxState = RxState.RX_STATE_GET_BODY;
                        break;
                    } else {
                        //Nothing more for us
                        if (!forwardMessage()) {
                            //Should not happen
                            return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                        }

                        //Advance to next header
                        rxState = RxState.RX_STATE_GET_START;
                        break;
                    }

                case RX_STATE_GET_BODY:
                    // The body can only complete when bytes remain; with none, the message waits
                    // for the next read.
                    if (0 == rxLength) {
                        //No data left to process
                        isFinished = true;
                        break;
                    }

                    //Copy what we can of the body data
                    bytesToCopy = Math.min(rxLength, rxBodyLength - rxMessage.getLength());

                    // rxMessage's length counts body bytes already appended, so this takes only
                    // what the message still needs and leaves following units in the buffer.
                    rxMessage.append(rxBuffer, rxData, bytesToCopy);
                    rxData += bytesToCopy;
                    rxLength -= bytesToCopy;

                    // Completion is judged by appended length, so a body split over many reads
                    // completes on the read that supplies its last byte.
                    if (rxMessage.getLength() == rxBodyLength) {
                        //Entire message has been parsed, forward it
                        if (!forwardMessage()) {
                            //Should not happen
                            return CompletionResult.COMPLETION_RESULT_CLOSE_SOCKET;
                        }

                        //Advance to next header
                        rxState = RxState.RX_STATE_GET_START;
                    }
                    break;

                default:
                    assert (false);
                    break;
            }
        }

        return CompletionResult.COMPLETION_RESULT_OK;
    }

    /*
     * Processes the given link-level message
     */
    private StatusCode processLinkLevelMessage(byte type, byte[] body, int bodyOffset, int bodyLength) {
        // The heartbeat time is refreshed before the body is checked, so even a heartbeat refused
        // for an empty body resets the timeout.
        if (type == LinkLayerType.LINK_LAYER_TYPE_HEARTBEAT.getId()) {
            rxLastHeartbeatTime = System.currentTimeMillis();

            // The test uses the count before decrementing it, so each field read is guarded by one
            // check.
            if (0 == bodyLength--) {
                //Invalid heartbeat
                return StatusCode.STATUS_CODE_FAILURE;
            }

            // The remote end's wanted receive format becomes our txIdealFormat; constructTxBuffers
            // acts on it on a later message.
            Format txIdealFormat = Format.idToFormat(body[bodyOffset++]);
            switch (txIdealFormat) {
                case FORMAT_NOT_COMPRESSED:
                    this.txIdealFormat = txIdealFormat;
                    break;

                case FORMAT_COMPRESSED:
                    if (0 == bodyLength--) {
                        //Invalid heartbeat
                        return StatusCode.STATUS_CODE_FAILURE;
                    }

                    CompressionType txIdealCompressionType = CompressionType.idToCompressionType(body[bodyOffset++]);
                    //An unsupported compression type is ignored, not fatal
                    if (txIdealCompressionType.getId() < CompressionType.NUM_COMPRESSION_TYPES.getId()) {
                        // Format and type are adopted together, so a compressed request with an
                        // out-of-range type changes neither.
                        this.txIdealFormat = txIdealFormat;
                        this.txIdealCompressionType = txIdealCompressionType;
                    }
                    break;
                default:
                    //Ignore the rest if we didnt understand this
                    break;
            }
        } else if (type == LinkLayerType.LINK_LAYER_TYPE_SET_NAGLE.getId()) {
            // A set-nagle message while this is false is ignored and still reported as success, as
            // is any unknown link type.
            if (canRemoteEndSetNagle) {
                if (0 == bodyLength--) {
                    return StatusCode.STATUS_CODE_INVALID_LENGTH;
                }
                boolean shouldEnableNagle = 0 != body[bodyOffset++];
                // Nonzero data enables nagle, so TCP no-delay is turned off with 0.
                int noDelayValue = shouldEnableNagle ? 0 : 1;
                if (protocolCallback != null)
                    protocolCallback.setTcpNoDelay(noDelayValue);
            }
        }
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /*
     * Validates the given compressed header in the rx buffer at the given offset.
     */
    private StatusCode validateCompressedHeader() {
        // Reads the unit at rxCompressedData; the caller has already checked that two bytes are
        // present.
        rxCompressedStart = rxCompressedBuffer[rxCompressedData];
        switch (StartBitmap.start.getShifted(rxCompressedStart)) {
            // The two header bytes are the start byte and the link-level type.
            case LinkLayerStartBitmap.START_VALUE: //Link-layer message

                //Version
                if (LinkLayerStartBitmap.version.getShifted(rxCompressedStart) != 0x0) //Check the version
                {
                    return StatusCode.STATUS_CODE_FAILURE;
                }

                //Extract the body length and link-level message type
                rxCompressedData++;

                // Taken as is, with no plus one: in this format the count excludes the type byte
                // already read as part of the header.
                rxCompressedBodyLength = LinkLayerStartBitmap.bodyLength.getShifted(rxCompressedStart);
                rxCompressedLinkLevelType = rxCompressedBuffer[rxCompressedData++];

                rxCompressedLength -= 2;
                break;

            case MessageLayerStartBitmap.START_VALUE: //Uncompressed message, switch format
                // Nothing is consumed, so the start byte is still at rxCompressedData for the
                // switch.
                rxFormatSwitched = true;
                break;

            case CompressionLayerStartBitmap.START_VALUE: //Compressed message
                //Read in the header
                char compressedHeader = MessageHandler.readNetworkToHostOrderUShort(rxCompressedBuffer, rxCompressedData);

                //Compression type
                rxCompressionType = CompressionType.idToCompressionType(CompressionLayerStartBitmap.compressionType.getShifted(compressedHeader)
                );
                // An id outside the known compression types is refused.
                if (rxCompressionType.getId() >= CompressionType.NUM_COMPRESSION_TYPES.getId()) {
                    return StatusCode.STATUS_CODE_FAILURE;
                }


                // The 12-bit field stores length minus one: 0 means a 1-byte body and 4095 a
                // 4096-byte body.
                rxCompressedBodyLength = 1 + CompressionLayerStartBitmap.bodyLength.getShifted(compressedHeader);

                rxCompressedData += 2;

                rxCompressedLength -= 2;
                break;

            default:
                return StatusCode.STATUS_CODE_FAILURE;
        }

        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /*
     * Validates the given start and bytes in the rx buffer at offset.  If the
     * header is valid then the rxHeaderLength will be set.
     */

    private StatusCode validateStart() {
        //
        // buffer layout (offsets are in bits):
        //

        //
        // 0:5   (6) ignore (MBZ)
        // 6:7   (2) start value
        //

        rxStart = rxBuffer[rxData];
        // The start byte is consumed only for link and message units; a compression start leaves
        // it in place.
        switch (StartBitmap.start.getShifted(rxStart)) {
            case LinkLayerStartBitmap.START_VALUE: //Link-layer message

                //
                // 0:3   (4) body length
                // 4:5   (2) version value
                // 6:7   (2) start value
                //

                if (Format.FORMAT_COMPRESSED == rxFormat) {
                    // Link messages in that format are handled by validateCompressedHeader, so one
                    // found inside decompressed data is an error.
                    return StatusCode.STATUS_CODE_FAILURE;
                }

                //Version
                if (LinkLayerStartBitmap.version.getShifted(rxStart) != 0x0) //Check the version
                {
                    return StatusCode.STATUS_CODE_FAILURE;
                }

                //Body length
                rxHeaderLength = LinkLayerStartBitmap.bodyLength.getShifted(rxStart) + 1;

                // rxHeaderLength includes the type byte: a heartbeat whose field is 4 needs 5 more
                // bytes.
                rxData++;
                rxLength--;
                break;

            case MessageLayerStartBitmap.START_VALUE: //Message
                //
                // 0:5   (6) length
                // 6:7   (2) start value
                //

                rxHeaderLength = MessageLayerStartBitmap.length.getShifted(rxStart);
                // rxHeaderLength is the byte count after the start byte and includes the body when
                // its length is implied.
                rxData++;
                rxLength--;
                break;

            case CompressionLayerStartBitmap.START_VALUE: //Compressed data, switch format
                // Only valid in the uncompressed format; the start byte is left in place for
                // processRxBuffers to move.
                if (Format.FORMAT_COMPRESSED == rxFormat) {
                    return StatusCode.STATUS_CODE_FAILURE;
                }

                rxFormatSwitched = true;
                break;

            default:
                return StatusCode.STATUS_CODE_FAILURE;
        }

        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /*
     * Validates the given subject in the rx buffer at the given offset.
     */
    private StatusCode validateSubject() {
        // Called only once rxSubjectLength bytes are present; it always succeeds.
        rxMessage.setSubject(rxBuffer, rxData, rxSubjectLength);
        rxData += rxSubjectLength;
        rxLength -= rxSubjectLength;

        return StatusCode.STATUS_CODE_SUCCESS;
    }


    /**
     * Scratch RequestId rebuilt for each header; it is never attached to a message, since it is
     * either replaced by a shared default or shallow-copied.
     */
    private RequestId tempRequestId = new RequestId();
    /**
     * Shared by every received message with no id bytes, no response address and attributes 0, so
     * those messages hold the same object.
     */
    private final RequestId defaultUpdateRequestId = new RequestId();
    /**
     * Shared the same way for attributes 1; the attribute is set again each time it is handed out.
     */
    private final RequestId defaultUpdateRequestIdAttributeOn = new RequestId();

    /**
     * Reused for every header; initialize resets it to the current position and byte budget.
     */
    private CompressedNibbleBufferValidator compressedNibbleBufferValidator = new CompressedNibbleBufferValidator();

    /**
     * Reused for every header buildStartAndHeader writes.
     */
    private CompressedNibbleBufferBuilder compressedNibbleBufferBuilder = new CompressedNibbleBufferBuilder();

    /*
     * Validates the given header in the rx buffer at the given offset
     */
    private StatusCode validateHeader() {
        // Parses the fields buildStartAndHeader writes, in the same order, bounded by
        // headerBytesLeft so no field reads past rxHeaderLength. Absent type, id and response
        // fields keep the values cached in rxHeaderFields. It then creates rxMessage and takes the
        // header bytes off rxLength; header bytes left unread make it fail.
        int headerBytesLeft;
        byte requestAttributes = 0;
        byte requestLength = 0;
        byte headerBitmap;
        int byteSizeInfo;

        //Initialize
        headerBytesLeft = rxHeaderLength;
        // Start of the header, used later to find the request id bytes and to measure the header
        // for an implied body.
        int headerOffset = rxData;

        //
        // buffer layout (offsets are in bits):
        //

        //
        // 0:1  (2) message layer body length (upper 2 bits)
        // 2:2  (1) status code present
        // 3:3  (1) subject present
        // 4:4  (1) source/destination bitmap present
        // 5:5  (1) message type present
        // 6:6  (1) request id present
        // 7:7  (1) version field
        //

        //
        // Header bitmap
        //

        if (0 == headerBytesLeft--) {
            return StatusCode.STATUS_CODE_FAILURE;
        }

        headerBitmap = rxBuffer[rxData++];

        //Version
        if (HeaderBitmap.version.getShifted(headerBitmap) != 0x0) //Check the version
        {
            return StatusCode.STATUS_CODE_FAILURE;
        }

        //
        // Request Id
        //

        if (HeaderBitmap.requestIdPresent.getUnshifted(headerBitmap) != 0) {
            // request attributes byte + request id length byte
            if (headerBytesLeft < 2)
            {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            headerBytesLeft -= 2;

            requestAttributes = rxBuffer[rxData++];

            requestLength = rxBuffer[rxData++];
            // Ids longer than 16 bytes are refused.
            if (requestLength > 16) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            if (headerBytesLeft < requestLength) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            headerBytesLeft -= requestLength;

            // The id bytes are skipped here and read later from headerOffset + 3, which works
            // because they directly follow the bitmap, attributes and length bytes.
            rxData += requestLength;
        }

        //
        // Type
        //

        if (HeaderBitmap.messageTypePresent.getUnshifted(headerBitmap) != 0) {
            if (headerBytesLeft < 2) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            headerBytesLeft -= 2;

            // Updates the cache so later headers without a type reuse this one.
            rxHeaderFields.type = MessageHandler.readLittleEndianToUShort(rxBuffer, rxData);

            rxData += 2;
        }

        //
        // Source and Destination
        //

        //Check to see if we have the source/destination bitmap
        if (HeaderBitmap.sourceDestinationBitmapPresent.getUnshifted(headerBitmap) != 0) {
            if (0 == headerBytesLeft--) {
                return StatusCode.STATUS_CODE_INVALID_LENGTH;
            }

            // Sign extension of the byte does no harm, since each use masks with 3.
            byteSizeInfo = rxBuffer[rxData++];
            compressedNibbleBufferValidator.initialize(rxBuffer, rxData, headerBytesLeft);

            // each 2 bit entry holds the compressed length - 1; a length of 3 means the value is repeated
            int headerValue;

            //
            // Source EndPoint ID
            //

            headerValue = ((byteSizeInfo >> 6) & 3) + 1;
            // A field of 2 becomes 3 here and means reuse of the cached id.
            if (headerValue != 3) {
                try {
                    rxHeaderFields.sourceEndPointId = compressedNibbleBufferValidator.validateUnsignedBinaryIntegralShort(headerValue);
                } catch (MiddlewareException e) {
                    return e.getStatusCode();
                }
            }

            //
            // Source Port
            //

            headerValue = ((byteSizeInfo >> 4) & 3) + 1;

            if (headerValue != 3) {
                try {
                    rxHeaderFields.sourcePortId = compressedNibbleBufferValidator.validateUnsignedBinaryIntegralShort(headerValue);
                } catch (MiddlewareException e) {
                    return e.getStatusCode();
                }
            }

            //
            // Destination EndPoint ID
            //

            headerValue = ((byteSizeInfo >> 2) & 3) + 1;
            if (headerValue != 3) {
                try {
                    rxHeaderFields.destinationEndPointId = compressedNibbleBufferValidator.validateUnsignedBinaryIntegralShort(headerValue);
                } catch (MiddlewareException e) {
                    return e.getStatusCode();
                }
            }

            //
            // Destination Port
            //

            headerValue = (byteSizeInfo & 3) + 1;

            if (headerValue != 3) {
                try {
                    rxHeaderFields.destinationPortId = compressedNibbleBufferValidator.validateUnsignedBinaryIntegralShort(headerValue);
                } catch (MiddlewareException e) {
                    return e.getStatusCode();
                }
            }

            //
            // Response endpoint/port, when the request id carries a valid response destination
            //
            if (HeaderBitmap.requestIdPresent.getUnshifted(headerBitmap) != 0 && (requestAttributes & 8) != 0) {
                // Response ids follow the four source and destination ids in the same packed area,
                // so they come from the same validator.
                headerValue = ((requestAttributes >> 6) & 3) + 1;
                if (headerValue != 3) {
                    try {
                        rxHeaderFields.responseEndPointId = compressedNibbleBufferValidator.validateUnsignedBinaryIntegralShort(headerValue);
                    } catch (MiddlewareException e) {
                        return e.getStatusCode();
                    }
                }

                headerValue = ((requestAttributes >> 4) & 3) + 1;
                if (headerValue != 3) {
                    try {
                        rxHeaderFields.responsePortId = compressedNibbleBufferValidator.validateUnsignedBinaryIntegralShort(headerValue);
                    } catch (MiddlewareException e) {
                        return e.getStatusCode();
                    }
                }
            }

            //Trim size left by compressed integers bytes
            rxData += compressedNibbleBufferValidator.getOffsetInBytes();
            headerBytesLeft -= compressedNibbleBufferValidator.getOffsetInBytes();
        } else {
            // Without the bitmap, all four ids keep their cached values, and response ids, if any,
            // start right here.
            if (HeaderBitmap.requestIdPresent.getUnshifted(headerBitmap) != 0 && (requestAttributes & 8) != 0) {
                compressedNibbleBufferValidator.initialize(rxBuffer, rxData, headerBytesLeft);

                int headerValue;

                //
                // Response endpoint/port
                //

                headerValue = ((requestAttributes >> 6) & 3) + 1;
                if (headerValue != 3) {
                    try {
                        rxHeaderFields.responseEndPointId = compressedNibbleBufferValidator.validateUnsignedBinaryIntegralShort(headerValue);
                    } catch (MiddlewareException e) {
                        return e.getStatusCode();
                    }
                }

                headerValue = ((requestAttributes >> 4) & 3) + 1;
                if (headerValue != 3) {
                    try {
                        rxHeaderFields.responsePortId = compressedNibbleBufferValidator.validateUnsignedBinaryIntegralShort(headerValue);
                    } catch (MiddlewareException e) {
                        return e.getStatusCode();
                    }
                }

                //Trim size left by compressed integers bytes
                rxData += compressedNibbleBufferValidator.getOffsetInBytes();
                headerBytesLeft -= compressedNibbleBufferValidator.getOffsetInBytes();

            }
        }

        //Subject length
        if (HeaderBitmap.subjectPresent.getUnshifted(headerBitmap) != 0) {
            if (0 == headerBytesLeft--) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            // Masked so lengths read as 0 to 255.
            rxSubjectLength = rxBuffer[rxData++] & 0xFF;
        } else {
            rxSubjectLength = 0;
        }

        //
        // Status Code
        //

        int statusCodeId;
        // Success unless a status byte is present.
        StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;

        if (HeaderBitmap.statusCodePresent.getUnshifted(headerBitmap) != 0) {
            if (0 == headerBytesLeft--) {
                return StatusCode.STATUS_CODE_FAILURE;
            }

            statusCodeId = rxBuffer[rxData++];
            statusCode = StatusCode.idToStatusCode(statusCodeId);
        }

        //Body length
        switch (HeaderBitmap.bodyLength.getShifted(headerBitmap)) {
            // Implied length: the rest of rxHeaderLength after the header fields is body, and
            // rxHeaderLength is cut back to the header so the body stays counted in rxLength. A
            // length field of 26 with 6 header bytes leaves a 20-byte body.
            case HeaderBitmap.BODY_LENGTH_0_BYTES:
                //The body is the rest of the message-layer length
                rxHeaderLength = rxData - headerOffset;

                rxBodyLength = headerBytesLeft;

                headerBytesLeft = 0;
                break;

            case HeaderBitmap.BODY_LENGTH_1_BYTE:

                if (0 == headerBytesLeft--) {
                    return StatusCode.STATUS_CODE_FAILURE;
                }

                rxBodyLength = MessageHandler.readLittleEndianToUByte(rxBuffer, rxData);
                rxData++;
                break;

            case HeaderBitmap.BODY_LENGTH_2_BYTES:
                if (headerBytesLeft < 2) {
                    return StatusCode.STATUS_CODE_FAILURE;
                }

                rxBodyLength = MessageHandler.readLittleEndianToUShort(rxBuffer, rxData);
                rxData += 2;

                headerBytesLeft -= 2;
                break;

            case HeaderBitmap.BODY_LENGTH_4_BYTES:
                if (headerBytesLeft < 4) {
                    return StatusCode.STATUS_CODE_FAILURE;
                }

                long fourByteBodyLength = MessageHandler.readLittleEndianToUInt(rxBuffer, rxData);
                // Lengths above Integer.MAX_VALUE are refused so the cast to int cannot wrap.
                if (fourByteBodyLength < 0 || fourByteBodyLength > Integer.MAX_VALUE) {
                    return StatusCode.STATUS_CODE_FAILURE;
                }

                rxBodyLength = (int) fourByteBodyLength;

                rxData += 4;
                headerBytesLeft -= 4;
                break;

            default:
                assert (false); //Should never happen
                return StatusCode.STATUS_CODE_FAILURE;
        }

        //Create a message to use for receiving data
        rxMessage = heapMessageFactory.createHeapMessage(rxHeaderFields.type, rxBodyLength);

        // Fields not in this header come from rxHeaderFields, that is, the values of earlier
        // messages.
        rxMessage.setMessageType(rxHeaderFields.type);
        rxMessage.setSourceAddress(rxHeaderFields.sourceEndPointId, rxHeaderFields.sourcePortId);
        rxMessage.setDestinationAddress(rxHeaderFields.destinationEndPointId,
                rxHeaderFields.destinationPortId);
        rxMessage.setStatusCode(statusCode);

        // Reset for each header so nothing leaks from the previous message.
        tempRequestId.initialize();
        RequestId requestId = tempRequestId;

        if (HeaderBitmap.requestIdPresent.getUnshifted(headerBitmap) != 0) {
            // request id starts after header bitmap, request attributes and request id length

            if ((requestAttributes & 8) != 0) {
                requestId.setRequestId(rxBuffer, headerOffset + 1 + 1 + 1,//3 bytes
                        requestLength);
                requestId.setEndPointAddress(rxHeaderFields.responseEndPointId);
                requestId.setPortId(rxHeaderFields.responsePortId);
            } else {
                requestId.setRequestId(rxBuffer, headerOffset + 1 + 1 + 1,//3 bytes
                        requestLength);
            }

            // Only the low three attribute bits are kept; bit 3 and the size bits were transport
            // details.
            requestId.setAttributes((byte) (requestAttributes & 7));
        }

        // A request without id bytes or response address takes a shared default for attributes 0
        // or 1; any other case gets its own shallow copy so tempRequestId can be reused for the
        // next header.
        if (requestId.getRequestId().length == 0
                && requestId.getEndPointAddress() == -1) {
            switch (requestId.getAttributes()) {
                case 0:
                    requestId = defaultUpdateRequestId;
                    break;
                case 1:
                    requestId = defaultUpdateRequestIdAttributeOn;
                    defaultUpdateRequestIdAttributeOn.setAttributes((byte)1);
                    break;
                default:
                {
                    RequestId copyRequestId = new RequestId();
                    copyRequestId.shallowCopy(requestId);
                    requestId = copyRequestId;
                }
                break;
            }
        } else {
            RequestId copyRequestId = new RequestId();
            copyRequestId.shallowCopy(requestId);
            requestId = copyRequestId;
        }

        rxMessage.setRequestId(requestId);

        // For an implied body length this is already 0; otherwise leftover bytes mean the header's
        // own fields disagree with rxHeaderLength. rxData already moved past the header, and the
        // same bytes come off rxLength below.
        if (headerBytesLeft > 0) {
            //Didnt consume the entire header
            return StatusCode.STATUS_CODE_FAILURE;
        }

        //Subtract the total header size from the data length, leaving us with the body size
        rxLength -= rxHeaderLength;

        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /*
     * Returns a compressor for the given compression type.
     */
    private ICompressor getCompressor(CompressionType compressionType)
    {
        ICompressor compressor;

        // Returns the cached compressor, or creates and caches one through the factory on first
        // use of a type.
        if (null != (compressor = compressors[compressionType.getId()])) {
            return compressor;
        }

        return createCompressor(compressionType);
    }

    /*
     * Creates a compressor for the given compression type.
     */
    ICompressor createCompressor(CompressionType compressionType) {
        // Stored by type id so later getCompressor calls reuse it.
        ICompressor compressor = CompressorFactory.getInstance().create(compressionType);

        compressors[compressionType.getId()] = compressor;
        return compressors[compressionType.getId()];
    }

    //
    // Miscellaneous
    //

    private List<HeapMessage> storedMessages = new ArrayList<HeapMessage>();

    private boolean forwardMessage() {
        // Queues the finished message for getProcessedMessages and clears rxMessage so the next
        // header creates a fresh one; it always returns true.
        storedMessages.add(rxMessage);
        rxMessage = null;

        return true;
    }

    private void appendTxBuffer(List<byte[]> buffers, byte[] buffer, int offset, int length) {
        // A null source, such as a null body, adds nothing. Otherwise the range is copied into a
        // new array, so txBuffer, txCompressedBuffer and txHeaderBuffer can be reused at once.
        if (buffer == null) return;
        byte[] newBuffer = new byte[length];
        System.arraycopy(buffer, offset, newBuffer, 0, length);
        buffers.add(newBuffer);
    }

    /*
     * Handles expiration of heartbeat timers.
     */
    @Override
    public void processHeartbeats(RouterService routerService) {
        // Acts only when called; rxLastHeartbeatTime is not reset here, so while silence continues
        // each later call triggers the break again.
        long currentTime = System.currentTimeMillis();

        if (noHeartbeatBreakInterval.isInitialized()) {

            // Seconds to milliseconds: an interval of 30 allows 30000 ms since the last heartbeat
            // before the break.
            long maximumHeartbeatInterval = noHeartbeatBreakInterval.getValue() * 1000L;

            long timeSinceLastHeartbeat = currentTime - rxLastHeartbeatTime;

            if (timeSinceLastHeartbeat > maximumHeartbeatInterval) {
                // break the connection if a heartbeat hasn't been received recently
                routerService.terminateAndBreakAllConnections();
            }
        }
    }
}

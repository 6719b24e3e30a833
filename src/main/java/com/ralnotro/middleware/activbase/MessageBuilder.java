/*
 * Builds a binary message by appending fixed-width integers, raw bytes, booleans and
 * length-prefixed strings into a byte array at a running write position. Every append first calls
 * checkSpace, which either throws a buffer overflow status or grows the array through
 * getSpaceRequired and adjustSize, keeping the bytes already written. A caller buffer is written
 * in place until it is outgrown; after that getMessage returns a new array, so output is read from
 * getMessage up to getLength.
 */
package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;

/*
 * Helper class for building messages
 *
 */
public class MessageBuilder extends MessageHandler {

    public int getLength() {
        return length;
    }

    public byte[] getMessage() {
        return message;
    }

    public boolean isShouldAdjustSize() {
        return shouldAdjustSize;
    }

    /**
     * Capacity used by the space checks, which can be below the array's length when a caller
     * buffer is reused for a smaller size.
     */
    public int getSize() {
        return size;
    }

    public byte[] getUserMessage() {
        return userMessage;
    }

    public int getUserMessageSize() {
        return userMessageSize;
    }

    /**
     * With no caller buffer userMessageSize is 0, so a non-zero initialSize allocates a fresh
     * array; with 0 the array stays null until the first append grows it to at least 4 bytes, or
     * throws when shouldAdjustSize is false.
     */
    public MessageBuilder(int initialSize, boolean shouldAdjustSize, int messageVersion) {
        // The base constructor calls reset(int), which runs this class's override and zeroes
        // length before the assignments below.
        super(messageVersion);
        this.shouldAdjustSize = shouldAdjustSize;
        this.userMessage = null;
        this.userMessageSize = 0;
        message = null;
        this.size = 0;
        this.length = 0;
        if (0 != initialSize) {
            adjustSize(initialSize);
        }
    }

    public MessageBuilder(int initialSize, boolean shouldAdjustSize) {
        this(initialSize, shouldAdjustSize, MESSAGE_VERSION_UNDEFINED);
    }

    public MessageBuilder(int initialSize) {
        this(initialSize, true, MESSAGE_VERSION_UNDEFINED);
    }

    public MessageBuilder() {
        this(0, true, MESSAGE_VERSION_UNDEFINED);
    }

    public MessageBuilder(byte[] message, int size, boolean shouldAdjustSize, int messageVersion) {
        super(messageVersion);
        this.shouldAdjustSize = shouldAdjustSize;
        userMessage = message;
        userMessageSize = size;
        this.message = message;
        this.size = size;
        length = 0;
    }

    public MessageBuilder(byte[] message, int size, boolean shouldAdjustSize) {
        this(message, size, shouldAdjustSize, MESSAGE_VERSION_UNDEFINED);
    }

    public MessageBuilder(byte[] message, int size) {
        this(message, size, true, MESSAGE_VERSION_UNDEFINED);
    }

    public void initialize(byte[] message, int size, boolean shouldAdjustSize) {
        this.shouldAdjustSize = shouldAdjustSize;
        userMessage = message;
        userMessageSize = size;
        this.message = message;
        this.size = size;
        length = 0;
    }

    public void reset(int messageVersion) {
        super.reset(messageVersion);
        this.length = 0;
    }

    /**
     * Rewinds the write position only; buffer, capacity and version are kept, so later appends
     * overwrite earlier bytes.
     */
    public void reset() {
        length = 0;
    }

    /**
     * No bounds check; the next append writes at this offset and checkSpace measures from it.
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * If the caller buffer holds size bytes it becomes the target again, receiving the current
     * contents when writing had moved elsewhere; otherwise a new array of size bytes is allocated
     * and the old this.size bytes are copied into it whenever an array exists.
     */
    private void adjustSize(int size) {
        if (size <= userMessageSize) {
            if (userMessage != message && null != message) {
                System.arraycopy(message, 0, userMessage, 0, size);
            }
            message = userMessage;
            this.size = size;
        } else {
            byte[] newMessage = null;
            if (userMessage != message && null != message) {
                newMessage = new byte[size];
                System.arraycopy(message, 0, newMessage, 0, this.size);
            } else {
                newMessage = new byte[size];
            }
            if (userMessage == message && message != null) {
                System.arraycopy(message, 0, newMessage, 0, this.size);
            }
            message = newMessage;
            this.size = size;
        }
    }

    public void appendUByte(short value) throws MiddlewareException {
        int length = 1;
        checkSpace(length);
        message[this.length] = (byte) value;
        this.length += length;
    }

    /**
     * Byte i of the value, counted from the least significant, goes to offset i, or for any endian
     * other than ENDIAN_LITTLE to the mirrored offset, so 0x1234 is written 34 12 little-endian
     * and 12 34 big-endian.
     */
    public void appendUShort(char value, Endian endian) throws MiddlewareException {
        int length = 2;
        checkSpace(length);

        boolean reverseOrder = (Endian.ENDIAN_LITTLE != endian);
        for (int i = 0; i < length; ++i) {
            if (reverseOrder)
                message[this.length + length - 1 - i] = (byte) (0xFF & (value >> i * 8));
            else message[this.length + i] = (byte) (0xFF & (value >> i * 8));
        }

        this.length += length;
    }

    public void appendUInt(long value, Endian endian) throws MiddlewareException {
        int length = 4;
        checkSpace(length);

        boolean reverseOrder = (Endian.ENDIAN_LITTLE != endian);
        for (int i = 0; i < length; ++i) {
            if (reverseOrder)
                message[this.length + length - 1 - i] = (byte) (0xFFL & (value >> i * 8));
            else message[this.length + i] = (byte) (0xFFL & (value >> i * 8));
        }

        this.length += length;
    }

    public void appendULong(long value, Endian endian) throws MiddlewareException {
        int length = 8;
        checkSpace(length);

        boolean reverseOrder = (Endian.ENDIAN_LITTLE != endian);
        for (int i = 0; i < length; ++i) {
            if (reverseOrder)
                message[this.length + length - 1 - i] = (byte) (0xFFL & (value >> i * 8));
            else message[this.length + i] = (byte) (0xFFL & (value >> i * 8));
        }

        this.length += length;
    }

    /**
     * For widths 1 to 8 the low bytes of value are written, e.g. 0x010203 with length 3 big-endian
     * gives 01 02 03.
     */
    public void appendUIntegral(long value, int length, Endian endian) throws MiddlewareException {
        checkSpace(length);

        boolean reverseOrder = (Endian.ENDIAN_LITTLE != endian);
        for (int i = 0; i < length; ++i) {
            if (reverseOrder)
                message[this.length + length - 1 - i] = (byte) (0xFFL & (value >> i * 8));
            else message[this.length + i] = (byte) (0xFFL & (value >> i * 8));
        }

        this.length += length;
    }

    public void appendByte(byte value) throws MiddlewareException {
        int length = 1;
        checkSpace(length);
        message[this.length] = value;
        this.length += length;
    }

    public void appendBytes(byte[] value, int offset, int length) throws MiddlewareException {
        checkSpace(length);
        System.arraycopy(value, offset, message, this.length, length);
        this.length += length;
    }

    /**
     * Masking each shifted byte drops the sign-extension bits, so short -2 is written FE FF
     * little-endian.
     */
    public void appendShort(short value, Endian endian) throws MiddlewareException {
        int length = 2;
        checkSpace(length);

        boolean reverseOrder = (Endian.ENDIAN_LITTLE != endian);
        for (int i = 0; i < length; ++i) {
            if (reverseOrder)
                message[this.length + length - 1 - i] = (byte) (0xFF & (value >> i * 8));
            else message[this.length + i] = (byte) (0xFF & (value >> i * 8));
        }

        this.length += length;
    }

    public void appendInt(int value, Endian endian) throws MiddlewareException {
        int length = 4;
        checkSpace(length);

        boolean reverseOrder = (Endian.ENDIAN_LITTLE != endian);
        for (int i = 0; i < length; ++i) {
            if (reverseOrder)
                message[this.length + length - 1 - i] = (byte) (0xFF & (value >> i * 8));
            else message[this.length + i] = (byte) (0xFF & (value >> i * 8));
        }

        this.length += length;
    }

    public void appendLong(long value, Endian endian) throws MiddlewareException {
        int length = 8;
        checkSpace(length);

        boolean reverseOrder = (Endian.ENDIAN_LITTLE != endian);
        for (int i = 0; i < length; ++i) {
            if (reverseOrder)
                message[this.length + length - 1 - i] = (byte) (0xFFL & (value >> i * 8));
            else message[this.length + i] = (byte) (0xFFL & (value >> i * 8));
        }

        this.length += length;
    }

    /**
     * A two-byte little-endian character count precedes one byte per char holding its low 8 bits,
     * so "AB" becomes 02 00 41 42.
     */
    public void appendString(String value) throws MiddlewareException {
        int length = value.length();
        appendUShort((char) length, Endian.ENDIAN_LITTLE);

        checkSpace(length);

        for (int i = 0; i < length; ++i)
            message[this.length + i] = (byte) value.charAt(i);

        this.length += length;
    }

    /**
     * When growth is disabled this throws before the requested bytes are written.
     */
    private void checkSpace(int length) throws MiddlewareException {
        if (!isSpaceAvailable(length)) {
            if (!shouldAdjustSize)
                throw new MiddlewareException(StatusCode.STATUS_CODE_BUFFER_OVERFLOW);

            adjustSize(getSpaceRequired(length));
        }
    }

    /**
     * Reuses the caller buffer's size while it still holds the request; otherwise takes the larger
     * of 1.5 times the capacity and the bytes needed, rounded up to a multiple of 4, e.g. size 10,
     * length 10, request 3 gives max(15, 13) = 15, then 16.
     */
    private int getSpaceRequired(int size) {
        if ((length + size) <= userMessageSize) {
            return userMessageSize;
        }

        return (Math.max(this.size + this.size / 2, (length + size)) - 1) / 4 * 4 + 4;
    }

    public boolean isSpaceAvailable(int size) {
        if (length + size <= this.size) {
            return true;
        }

        return false;
    }

    public void appendBoolean(boolean value) throws MiddlewareException {
        appendUByte((short) (value ? 1 : 0));
    }

    private boolean shouldAdjustSize;
    private byte[] userMessage;
    private int userMessageSize;
    /**
     * Same object as userMessage until growth replaces it with a larger copy.
     */
    private byte[] message;
    private int size;
    private int length;
}

/*
 * Holds a message version for subclasses and supplies static helpers that read and write unsigned
 * 16- and 32-bit values at an offset of a byte array, in little-endian or network (big-endian)
 * byte order. The Endian enum selects the byte order used by subclasses' appends.
 */
package com.ralnotro.middleware.activbase;

/*
 * Base class for all messages handler
 *
 */
public class MessageHandler {
    public MessageHandler() {
    }

    /**
     * reset is overridable, so a subclass's override runs here before the subclass constructor
     * body.
     */
    public MessageHandler(int messageVersion) {
        reset(messageVersion);
    }

    public enum Endian {ENDIAN_LITTLE, ENDIAN_BIG}

    static final int MESSAGE_VERSION_UNDEFINED = 65535;
    static final int STRING_LENGTH_SIZE = 2;

    public void reset(int messageVersion) {
        setMessageVersion(messageVersion);
    }

    public int getMessageVersion() {
        return messageVersion;
    }

    /**
     * Returns the version this call replaced.
     */
    public int setMessageVersion(int messageVersion) {
        int oldMessageVersion = this.messageVersion;
        this.messageVersion = messageVersion;

        return oldMessageVersion;
    }

    /*
     * Little endian read\write
     */
    public static short readLittleEndianToUByte(byte[] buffer, int offset) {
        return (short) (0xFF & buffer[offset]);
    }

    public static char readLittleEndianToUShort(byte[] buffer, int offset) {
        int argument = 0;
        argument |= 0xFF & buffer[offset];
        argument |= (0xFF & buffer[offset + 1]) << 8;

        return (char) argument;
    }

    public static long readLittleEndianToUInt(byte[] buffer, int offset) {
        long argument = 0;
        argument |= 0xFF & buffer[offset];
        argument |= (0xFF & buffer[offset + 1]) << 8;
        argument |= (0xFF & buffer[offset + 2]) << 16;
        argument |= (0xFF & buffer[offset + 3]) << 24;

        // The byte shifted by 24 can make the int negative, which sign-extends when ORed into the
        // long; the mask clears that, so bytes 00 00 00 80 read as 0x80000000.
        argument &= 0xFFFFFFFFL;

        return argument;
    }

    /*
     * Network endian read\write
     */
    public static char readNetworkToHostOrderUShort(byte[] buffer, int offset) {
        // The first byte is the high one: bytes 12 34 read as 0x1234.
        int argument = 0;
        argument |= 0xFF & buffer[offset];
        argument = argument << 8;
        argument |= 0xFF & buffer[offset + 1];

        return (char) argument;
    }

    /**
     * Low byte first; the narrowing done by |= on a byte keeps just the masked 8 bits.
     */
    public static void writeLittleEndianFromUShort(char value, byte[] buffer, int offset) {
        buffer[offset] = 0;
        buffer[offset] |= value & 0xFF;

        buffer[offset + 1] = 0;
        buffer[offset + 1] |= (value & 0xFF00) >> 8;
    }

    public static void writeNetworkOrderFromUShort(char value, byte[] buffer, int offset) {
        buffer[offset] = 0;
        buffer[offset] |= (value & 0xFF00) >> 8;

        buffer[offset + 1] = 0;
        buffer[offset + 1] |= value & 0xFF;
    }

    public static void writeLittleEndianFromUInt(long value, byte[] buffer, int offset) {
        buffer[offset] = 0;
        buffer[offset] |= value & 0xFFL;

        buffer[offset + 1] = 0;
        buffer[offset + 1] |= (value & 0xFF00L) >> 8;

        buffer[offset + 2] = 0;
        buffer[offset + 2] |= (value & 0xFF0000L) >> 16;

        buffer[offset + 3] = 0;
        buffer[offset + 3] |= (value & 0xFF000000L) >> 24;
    }

    private int messageVersion;
}

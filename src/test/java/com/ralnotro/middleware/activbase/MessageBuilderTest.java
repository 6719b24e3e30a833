/*
 * Tests the byte-level helpers in pairs. MessageBuilder appends values, and MessageValidator reads
 * them back in the same order. A validator can start at an offset inside a buffer and read ASCII
 * hex. A fixed-size builder refuses to overflow. The compressed nibble builder and validator round
 * trip values of differing nibble widths. Failures are checked by status code, not by exception
 * type.
 */
package com.ralnotro.middleware.activbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;

public class MessageBuilderTest {

    @Test
    public void buildAndValidate() throws MiddlewareException {
        MessageBuilder messageBuilder = new MessageBuilder();
        messageBuilder.appendString("abc");
        // A string is a 2-byte little-endian length (3, 0) followed by the characters, with no
        // terminator.
        assertArrayEquals(new byte[] {3, 0, 'a', 'b', 'c'}, Arrays.copyOf(messageBuilder.getMessage(), messageBuilder.getLength()));
        messageBuilder.appendUInt(0x01020304L, MessageHandler.Endian.ENDIAN_BIG);
        messageBuilder.appendInt(-2, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendBoolean(true);

        // The validator sees only the first getLength() bytes, and its reads must follow the order
        // of the appends above.
        MessageValidator messageValidator = new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength());
        assertEquals("abc", messageValidator.validateString());
        assertEquals(0x01020304L, messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_BIG));
        assertEquals(-2, messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null));
        assertEquals(true, messageValidator.validateBoolean());
        assertEquals(true, messageValidator.isEndOfMessage());
        try {
            // Reading past the end reports INVALID_PARAMETER.
            messageValidator.validateUnsignedBinaryIntegralByte();
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_INVALID_PARAMETER, e.getStatusCode());
        }
    }

    @Test
    public void asciiHexAndStringsAfterAnInitialOffset() throws MiddlewareException {
        byte[] buffer = {9, 9, '1', 'A', 3, 0, 'a', 'b', 'c'};
        // The reads begin at index 2 and end at index 9, so the leading 9, 9 are never touched.
        // The characters '1' and 'A' give 0x1A, and bytes 4 to 8 are the string.
        MessageValidator messageValidator = new MessageValidator(buffer, 7, 0, 2);
        assertEquals(0x1A, messageValidator.validateAsciiHexadecimalByte(MessageHandler.Endian.ENDIAN_BIG, null));
        assertEquals("abc", messageValidator.validateString());
        assertEquals(true, messageValidator.isEndOfMessage());
        // This validator covers only the two characters "1A"; reading an unsigned short from them
        // must not throw.
        new MessageValidator(buffer, 2, 0, 2).validateAsciiHexadecimalIntegral(ConvertedNumericType.UnsignedShort,
                MessageHandler.Endian.ENDIAN_BIG, null);
    }

    @Test
    public void fixedBuilderRefusesOverflow() throws MiddlewareException {
        // The 2-byte buffer is filled completely by the ushort, so one more byte must fail with
        // BUFFER_OVERFLOW.
        MessageBuilder messageBuilder = new MessageBuilder(new byte[2], 2, false);
        messageBuilder.appendUShort((char)7, MessageHandler.Endian.ENDIAN_LITTLE);
        try {
            messageBuilder.appendUByte((short)1);
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_BUFFER_OVERFLOW, e.getStatusCode());
        }
    }

    @Test
    public void nibbleBuffersRoundTrip() throws MiddlewareException {
        byte[] buffer = new byte[8];
        CompressedNibbleBufferBuilder builder = new CompressedNibbleBufferBuilder();
        builder.initialize(buffer, 0);
        // The values take 1, 2 and 4 nibbles, 7 in all, which rounds up to 4 bytes.
        int[] values = {0x5, 0xAB, 0x1234};
        int[] sizes = new int[values.length];
        for (int i = 0; i < values.length; i++)
            sizes[i] = builder.appendUnsignedShort(values[i]);
        assertArrayEquals(new int[] {1, 2, 4}, sizes);
        assertEquals(4, builder.getLengthInBytes());

        CompressedNibbleBufferValidator validator = new CompressedNibbleBufferValidator();
        validator.initialize(buffer, 0, builder.getLengthInBytes());
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], validator.validateUnsignedBinaryIntegralShort(sizes[i]));
        try {
            // Only a padding nibble remains, so asking for 3 nibbles fails with INVALID_PARAMETER.
            validator.validateUnsignedBinaryIntegralShort(3);
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_INVALID_PARAMETER, e.getStatusCode());
        }
    }
}

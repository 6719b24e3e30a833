/*
 * Extends Blob so that each serialize and deserialize path records where the field starts, lets
 * Blob write or read its own bytes, and then appends or checks a CRC32 over the bytes that follow
 * the 8-byte header. The static validateSerializedLengthAndBody checks the same layout without
 * decoding: Blob's part first, then the 4 CRC bytes. Writing and reading both go through the one
 * crc helper, so both sides cover the same byte range.
 */
package com.ralnotro.middleware.fieldtypes;

import java.util.zip.CRC32;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler.Endian;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * A Blob whose serialized form is succeeded by a CRC32 (4 bytes, little endian) of the blob bytes
 * as they travel. Deserializing bytes that do not match their CRC fails with INVALID_FORMAT.
 */
public class CrcBlob extends Blob {

    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_CRC_BLOB;

    /** The length and the decompressed size before the blob bytes. */
    private static final int HEADER_LENGTH = 8;
    /**
     * The CRC32 value is written as a 4-byte unsigned int; the same constant sizes the trailer in
     * the length bound and in validation.
     */
    private static final int CRC_LENGTH = 4;

    public CrcBlob() {
    }

    public CrcBlob(IFieldType field) throws MiddlewareException {
        super(field);
    }

    @Override
    public short getType() { return FIELD_TYPE; }

    /**
     * Blob's check moves the validator past the length and the body and fills the offset and
     * length arrays; only after that can the 4 trailer bytes be required.
     */
    public static void validateSerializedLengthAndBody(MessageValidator messageValidator, int[] serializedBodyOffset, int[] serializedBodyLength) throws MiddlewareException {
        Blob.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
        messageValidator.validateBytes(CRC_LENGTH);
    }

    @Override
    public long getMaxSerializedLength(long dataLength) {
        // Adds the trailer to Blob's worst case, so a buffer sized from this value has room for
        // the CRC.
        return super.getMaxSerializedLength(dataLength) + CRC_LENGTH;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, long maxSize) throws MiddlewareException {
        // The start has to be read before Blob writes, because the CRC range is measured from this
        // position plus the header.
        int start = messageBuilder.getLength();
        super.serialize(messageBuilder, maxSize);
        appendCrc(messageBuilder, start);
    }

    @Override
    public void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        // Same order as serialize: position first, then Blob's length and body, then the CRC over
        // what was just written.
        int start = messageBuilder.getLength();
        super.serializeLengthAndBody(messageBuilder, maxSerializedBodyLength);
        appendCrc(messageBuilder, start);
    }

    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        // After Blob returns, the offset points just past the body, so start..offset is exactly
        // the span that was serialized, and the next 4 bytes are the stored CRC.
        int start = messageValidator.getOffset();
        super.deserialize(messageValidator, maxSerializedBodyLength);
        validateCrc(messageValidator, start);
    }

    @Override
    public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedLengthAndBody) throws MiddlewareException {
        int start = messageValidator.getOffset();
        super.deserializeLengthAndBody(messageValidator, maxSerializedLengthAndBody);
        validateCrc(messageValidator, start);
    }

    /**
     * Covers message[start + 8, end). For example, start 10 and end 30 give bytes 18 to 29, which
     * is 12 bytes, so the 8 header bytes are never part of the checksum.
     */
    private static long crc(byte[] message, int start, int end) {
        CRC32 crc32 = new CRC32();
        crc32.update(message, start + HEADER_LENGTH, end - start - HEADER_LENGTH);
        return crc32.getValue();
    }

    private static void appendCrc(MessageBuilder messageBuilder, int start) throws MiddlewareException {
        // getLength() at this point is the end of the body just written, and the CRC is appended
        // right after it in little endian.
        messageBuilder.appendUInt(crc(messageBuilder.getMessage(), start, messageBuilder.getLength()), Endian.ENDIAN_LITTLE);
    }

    private static void validateCrc(MessageValidator messageValidator, int start) throws MiddlewareException {
        // The expected value is computed before the stored one is read, because reading advances
        // the offset that marks the end of the body.
        long expected = crc(messageValidator.getMessage(), start, messageValidator.getOffset());
        // The stored value is read as unsigned so that it compares directly with CRC32's 0..2^32-1
        // long. Any mismatch fails as INVALID_FORMAT.
        if (messageValidator.validateUnsignedBinaryIntegralInt(Endian.ENDIAN_LITTLE) != expected) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }
    }
}

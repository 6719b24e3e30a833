/*
 * Holds an arbitrary run of bytes as a field value, in a reusable buffer that grows as larger
 * values arrive. A value can arrive as a length-prefixed body, as a fixed-length body whose size
 * the caller supplies, or as a string that is hex after a 0x prefix and raw bytes otherwise. All
 * three paths end in set, which copies the bytes and marks the instance initialized. Serialization
 * mirrors this, writing either the bare bytes or a variable-width big-endian length prefix
 * followed by them. Comparison and equality treat an uninitialized instance as lower than any
 * value.
 */
package com.ralnotro.middleware.fieldtypes;

import java.nio.charset.StandardCharsets;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.misc.BitField;
import com.ralnotro.middleware.misc.ByteUtils;

/**
 * A Binary array field type.<br>
 * Supports comparison with other <code>BinaryArray</code> instances.
 * <br>
 * <br>
 * Inherits from: <br>
 * {@link BaseFieldType} <br>
 *
 */
public class BinaryArray extends BaseFieldType implements Comparable<BinaryArray> {

	/** The initial buffer allocated to store a <code>BinaryArray</code>. */
	static final int RESERVED_BUFFER_SIZE = 32;

	/**
	 * <code>BinaryArray</code> Type Identifier. It is used by <code>IFieldType</code> to
	 * identify field types.
	 */
	public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY;

	@Override
	public short getType() {
		return FIELD_TYPE;
	}

	/** Binary data buffer. */
	private byte[] data = new byte[RESERVED_BUFFER_SIZE];

	/** Number of bytes representing the Binary array value. */
	private int size;

	/**
	 * Constructs an uninitialized <code>BinaryArray</code>.
	 */
	public BinaryArray() {
	}

	/**
	 * Constructs a <code>BinaryArray</code> using the value of an existing field type.
	 * @param fieldType A reference to the field type whose value is to be copied.
	 * @throws MiddlewareException if the field type does not match.
	 */
	public BinaryArray(IFieldType fieldType) throws MiddlewareException {
		// Starts from the default 32-byte buffer, which assign then replaces with a copy of the
		// source's buffer.
		this();
		assign(fieldType);
	}

	/**
	 * Support object comparison.
	 */
	@Override
	public boolean equals(Object o) {
		// Equality goes through compareTo, so two uninitialized instances are equal and an
		// uninitialized one never equals an initialized one.
		if (this == o) return true;
		if (o == null || o.getClass() != getClass()) return false;
		return compareTo((BinaryArray) o) == 0;
	}

	/**
	 * Flags read from the first prefix byte before its width is known: bit 7 marks a multi-byte
	 * prefix and bit 6 a four-byte one.
	 */
	static class UnknownLengthBitmap {
		public static final BitField isFourByteLength = new BitField(6, 1);
		public static final BitField isMultiByteLength = new BitField(isFourByteLength.getOffsetPlusLength(), 1);
	}

	/**
	 * One-byte prefix: a 7-bit length with the top bit clear, so bodies of up to 127 bytes.
	 */
	static class OneByteLengthBitmap {
		public static final BitField length = new BitField(0, 7);
		public static final BitField isMultiByteLength = new BitField(length.getOffsetPlusLength(), 1);
	}

	/**
	 * Two-byte prefix read as a big-endian short: 14 bits of length with the flags above them, so
	 * on the wire the flags land in the first byte.
	 */
	static class TwoByteLengthBitmap {
		public static final BitField length = new BitField(0, 14);
		public static final BitField isFourByteLength = new BitField(length.getOffsetPlusLength(), 1);
		public static final BitField isMultiByteLength = new BitField(isFourByteLength.getOffsetPlusLength(), 2);
	}

	/**
	 * Four-byte prefix: 30 bits of length, with the four-byte flag at bit 30 and the multi-byte
	 * flag at bit 31. When written big-endian, these flags are again in the first byte.
	 */
	static class FourByteLengthBitmap {
		public static final BitField length = new BitField(0, 30);
		public static final BitField isFourByteLength = new BitField(length.getOffsetPlusLength(), 1);
		public static final BitField isMultiByteLength = new BitField(isFourByteLength.getOffsetPlusLength(), 1);
	}

	/**
	 * Checks a length-prefixed value without copying it. It decodes the prefix the same way
	 * deserializeLengthAndBody does and rejects a zero length. It reports the body offset and
	 * length through the optional out arrays, then requires that many bytes to remain, leaving the
	 * validator just past the body.
	 */
	public static void validateSerializedLengthAndBody(MessageValidator messageValidator, int[] serializedBodyOffset, int[] serializedBodyLength) throws MiddlewareException {
		int bodyLength;

		int initialOffset = messageValidator.getOffset();
		short lengthBitmap = messageValidator.validateUnsignedBinaryIntegralByte();
		// With the multi-byte flag clear, the whole byte is the length, from 0 to 127.
		if (0 == UnknownLengthBitmap.isMultiByteLength.getUnshifted((byte)lengthBitmap)) {
			bodyLength = lengthBitmap;
		} else {
			// Rewinds so the full 2- or 4-byte prefix, whose first byte holds the flags, is read
			// again as one big-endian integer and masked down to its length bits.
			messageValidator.setOffset(initialOffset);

			if (0 == UnknownLengthBitmap.isFourByteLength.getUnshifted((byte)lengthBitmap)) {
				char length = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_BIG);
				bodyLength = TwoByteLengthBitmap.length.getShifted(length);
			} else {
				long length = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_BIG);
				bodyLength = (int)FourByteLengthBitmap.length.getShifted(length);
			}
		}

		// Zero is never a valid length, matching set, which also refuses empty values.
		if (0 == bodyLength) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
		}

		if (null != serializedBodyLength) {
			serializedBodyLength[0] = bodyLength;
		}
		// Taken after the prefix has been consumed, so the offset points at the first body byte.
		if (null != serializedBodyOffset) {
			serializedBodyOffset[0] = messageValidator.getOffset();
		}

		// Validate Serialized Body Length and Body validity
		messageValidator.validateBytes(bodyLength);
	}

	/**
	 * Deserializes a binary array with length prefix.
	 * For deserializing a fixed-length binary array, use the deserialize() method.
	 * @param messageValidator The message validator containing the binary array.
	 * @param maxSerializedBodyLength The maximum serialized body length.
	 * @throws MiddlewareException if deserialization fails.
	 */
	@Override
	public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
		// Only 0 is rejected as a limit; MAX_SERIALIZED_BODY_LENGTH_UNDEFINED means any length.
		if (!isValidSerializedBodyLength(maxSerializedBodyLength)) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		int bodyOffset;
		// The decoded length stays local until set() takes it, so a refused value leaves the held
		// one whole.
		int size;

		int initialOffset = messageValidator.getOffset();
		short lengthBitmap = messageValidator.validateUnsignedBinaryIntegralByte();
		if (0 == UnknownLengthBitmap.isMultiByteLength.getUnshifted((byte)lengthBitmap)) {
			size = lengthBitmap;
		} else {
			messageValidator.setOffset(initialOffset);

			if (0 == UnknownLengthBitmap.isFourByteLength.getUnshifted((byte)lengthBitmap)) {
				char length = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_BIG);
				size = TwoByteLengthBitmap.length.getShifted(length);
			} else {
				long length = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_BIG);
				size = (int)FourByteLengthBitmap.length.getShifted(length);
			}
		}

		if (0 == size) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
		}

		// A limit other than the any-length sentinel must equal the decoded length exactly. With a
		// limit of 16, a prefix saying 20 throws OUT_OF_RANGE, and so does one saying 12.
		if ((MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength) && (size != maxSerializedBodyLength)) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
		}

		// validateBytes checks that the body fits and returns where it starts; set then copies it
		// out of the message.
		bodyOffset = messageValidator.validateBytes(size);

		set(messageValidator.getMessage(), bodyOffset, size);
	}

	/**
	 * Indicates if the maximum serialized body length is valid.<br>
	 *
	 * @param maxSerializedBodyLength The maximum serialized body length.
	 * @return true if the maximum serialized body length is valid, otherwise false.
	 */
	private boolean isValidSerializedBodyLength(long maxSerializedBodyLength)
	{
		return (0 != maxSerializedBodyLength);
	}

	/**
	 * Deserializes a binary array with length prefix.
	 * For deserializing a fixed-length binary array, use the deserialize() method.
	 * @param messageValidator The message validator containing the binary array.
	 * @throws MiddlewareException thrown if deserialization fails.
	 */
	@Override
	public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException {
		// Passes the sentinel, so any non-zero prefixed length is accepted.
		deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
	}

	/**
	 * Deserializes a fixed-length binary array.
	 * For deserializing a binary array with length prefix, use the deserializeLengthAndBody() method.
	 * @param messageValidator The message validator containing the binary array.
	 * @param maxSerializedBodyLength The maximum serialized body length.
	 * @throws MiddlewareException thrown if deserialization fails.
	 */
	@Override
	public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
		if (!isValidSerializedBodyLength(maxSerializedBodyLength)) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// No prefix is read here: the caller's limit is taken as the exact body length and must
		// fit in an int.
		int size = (int)maxSerializedBodyLength;
		int bodyOffset = messageValidator.validateBytes(size);
		set(messageValidator.getMessage(), bodyOffset, size);
	}


	/**
	 * Initializes the field data with the specified binary data.
	 * @param message The source data containing the field data.
	 * @param offset The offset in the source data representing the start of the field data.
	 * @param size The length of the field data.
	 * @throws MiddlewareException if the size is 0 or field data copy fails.
	 */
	public void set(byte[] message, int offset, int size) throws MiddlewareException {
		// Empty values are refused, so an initialized BinaryArray always holds at least one byte.
		if (0 == size) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// The buffer is replaced only when it is too small. Smaller values reuse it and leave old
		// bytes past size untouched.
		if (size > Math.max(data.length, RESERVED_BUFFER_SIZE)) {
			final int CACHE_LINE_LENGTH = 4;
			// New capacity is the larger of 1.5 times the current buffer and the request, rounded
			// up to a multiple of 4. From 32 bytes, a 50-byte value gives max(48, 50) = 50,
			// rounded to 52, while a 33-byte value gives 48.
			int allocatedSize = CACHE_LINE_LENGTH * (((Math.max(data.length + (data.length/2), size) - 1) / CACHE_LINE_LENGTH) + 1);
			data = new byte[allocatedSize];
		}
		// The bytes are copied, so later changes to the message do not affect this value.
		System.arraycopy(message, offset, data, 0, size);
		this.size = size;
		isInitialized = true;
	}

	/** Hexadecimal digit list. */
	private static final char[] hexDigitList = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
	        'f' };

	@Override
	public String toString() {
		if (!isInitialized()) {
			return "[NotInitialized]";
		}

		StringBuilder sb = new StringBuilder("0x");
		for (int i = 0; i < size; ++i) {
			// Each byte becomes two lowercase hex digits, high nibble first, and the mask drops
			// sign extension. The bytes 0x0a, 0xff therefore print as 0x0aff.
			sb.append(hexDigitList[(data[i] >> 4) & 0x0000000f]);
			sb.append(hexDigitList[(data[i]) & 0x0000000f]);
		}

		return sb.toString();
	}

	/**
	 * Reads the backing buffer directly; only indices below getSize() hold the current value.
	 */
	public byte byteAt(int idx) {
		return data[idx];
	}

	/**
	 * Gets the byte-length of the field's body.
	 * @return The byte-length of the field's body.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Assigns the source object to this object.
	 * @param fieldType A reference to the field type instance to be assigned to this object.
	 * @throws MiddlewareException if the field type does not match.
	 */
	@Override
	public void assign(IFieldType fieldType) throws MiddlewareException {
		// Self-assignment returns early so the buffer is not replaced while it is being read.
		if (fieldType == this) {
			return;
		}

		// Types are matched by code before the cast, so a field of another type throws MISMATCH
		// instead of failing the cast.
		if (getType() != fieldType.getType()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
		}

		BinaryArray assignFrom = (BinaryArray)fieldType;
		isInitialized = assignFrom.isInitialized;
		size = assignFrom.size;
		// Copies the source's whole buffer, capacity included, so the two instances never share an
		// array.
		data = new byte[assignFrom.data.length];
		System.arraycopy(assignFrom.data, 0, this.data, 0, assignFrom.data.length);
	}

	/**
	 * Parses the serialized body as a binary array field.
	 * A "0x" or "0X" prefix parses the rest as hexadecimal; otherwise the whole message is taken as raw bytes.
	 * @param messageValidator The message validator containing the serialized binary array body.
	 * @throws MiddlewareException if parsing fails or the result is empty.
	 */
	@Override
	public void fromString(MessageValidator messageValidator) throws MiddlewareException {
		String[] hexadecimalSet = {"0x", "0X"};

		// Hex is assumed until the two-byte prefix cannot be read; a message shorter than two
		// bytes goes to the raw-byte path.
		boolean hexString = true;
		byte[] copyBuffer = new byte[hexadecimalSet[0].length()];
		try {
			messageValidator.validateBytesCopy(hexadecimalSet[0].length(), copyBuffer, 0);
		} catch (MiddlewareException e) {
			hexString = false;
		}

		String prefix = new String(copyBuffer);
		// On a 0x or 0X prefix, each loop step takes the next hex value from the validator and
		// appends it as a char, and the collected text becomes the bytes passed to set. Otherwise
		// the whole message from offset 0, prefix bytes included, is stored as is.
		if (hexString && (prefix.startsWith(hexadecimalSet[0]) || prefix.startsWith(hexadecimalSet[1]))) {
			StringBuilder field = new StringBuilder();
			while (!messageValidator.isEndOfMessage()) {
				char value = messageValidator.validateAsciiHexadecimalShort(MessageHandler.Endian.ENDIAN_LITTLE, null);
				field.append(value);
			}
			byte[] fieldBytes = field.toString().getBytes(StandardCharsets.ISO_8859_1);
			set(fieldBytes, 0, fieldBytes.length);
		} else {
			set(messageValidator.getMessage(), 0, messageValidator.getLength());
		}
	}

	/**
	 * Gets the format string.
	 * @return The format string.
	 */
	@Override
	public String getFromStringFormat() {
		return "";
	}

	/**
	 * Gets the serialized length of the field, or 0 if it is not initialized.<br>
	 * Before serializing a field, the serialized length can be used for buffering estimation.
	 * @return The serialized length of the field.
	 */
	@Override
	public long getSerializedLength() {
		// An uninitialized value counts as 0 bytes; otherwise the length is just the body size,
		// with no prefix counted.
		return isInitialized() ? getMaxSerializedLength(size) : 0L;
	}

	/**
	 * Computes the maximum possible serialized length of the field with the specified body length, ignoring the field's actual initialization state.
	 * @param size The data length.
	 * @return The maximum possible serialized length of the field.
	 */
	public long getMaxSerializedLength(int size) {
		return getMaxSerializedBodyLength(size);
	}

	/**
	 * Computes the maximum possible serialized body length for a field, ignoring the field's actual initialization state.
	 *
	 * The field contains all of its contents in its own body so the maximum possible serialized length contains only the body length.
	 * @param size The data length.
	 * @return The maximum possible serialized body length.
	 */
	public long getMaxSerializedBodyLength(long size)
	{
		// The body is the raw bytes themselves, so its length equals the data length.
		return size;
	}

	/**
	 * Serializes the field body for the field.
	 * @param messageBuilder The message builder.
	 * @param maxSerializedBodyLength The maximum serialized body length.
	 * @throws MiddlewareException if the serialization fails.
	 */
	@Override
	public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
		// A value must be set before it can be written.
		if (!isInitialized()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}

		serialize(messageBuilder, maxSerializedBodyLength, data, size);
	}

	/**
	 * Serializes the field body for the field.
	 * @param messageBuilder The message builder.
	 * @param maxSerializedBodyLength The maximum serialized body length field.
	 * @param data The field data.
	 * @param size The size of field data.
	 * @throws MiddlewareException if the serialization fails.
	 */
	private void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength, byte[] data, int size) throws MiddlewareException {
		long serializedBodyLength = getMaxSerializedBodyLength(size);

		// The body length is the size itself, so any limit other than the sentinel must equal size
		// exactly.
		if ((MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength) && (serializedBodyLength != maxSerializedBodyLength)) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Writes only the body, so the reader must already know the length, as deserialize
		// expects.
		messageBuilder.appendBytes(data, 0, size);
	}

	/**
	 * Serializes the serialized body length followed by the field body for the field.
	 * @param messageBuilder The message builder.
	 * @param maxSerializedBodyLength The maximum serialized body length.
	 * @throws MiddlewareException if the serialization fails.
	 */
	public void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
		if (!isInitialized()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}

		serializeLengthAndBody(messageBuilder, maxSerializedBodyLength, data, size);
	}

	/**
	 * Serializes the serialized body length followed by the field body for the field.
	 * @param messageBuilder The message builder.
	 * @param maxSerializedBodyLength The maximum serialized body length field.
	 * @param data The field data.
	 * @param size The size of field data.
	 * @throws MiddlewareException if the serialization fails.
	 */
	private void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength, byte[] data, int size) throws MiddlewareException {
		long serializedBodyLength = getMaxSerializedBodyLength(size);

		if ((MAX_SERIALIZED_BODY_LENGTH_UNDEFINED != maxSerializedBodyLength) && (serializedBodyLength != maxSerializedBodyLength)) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// The smallest prefix that can hold the length is chosen: one byte up to 127, two bytes
		// with the multi-byte flag up to 14 bits, and four bytes with both flags up to 30 bits.
		// Longer bodies are refused. A 200-byte body therefore gets the two-byte prefix.
		if (serializedBodyLength <= OneByteLengthBitmap.length.getMaxValue()) {
			messageBuilder.appendUByte((short)serializedBodyLength);
		} else if (serializedBodyLength <= TwoByteLengthBitmap.length.getMaxValue()) {
			char length = 0;
			length = TwoByteLengthBitmap.isMultiByteLength.set(length, 1);
			length = TwoByteLengthBitmap.isFourByteLength.set(length, 0);
			length = TwoByteLengthBitmap.length.set(length, (char)serializedBodyLength);
			messageBuilder.appendUShort(length, MessageHandler.Endian.ENDIAN_BIG);
		} else if (serializedBodyLength <= FourByteLengthBitmap.length.getMaxValue()) {
			long length = 0;
			length = FourByteLengthBitmap.isMultiByteLength.set(length, 1L);
			length = FourByteLengthBitmap.isFourByteLength.set(length, 1L);
			length = FourByteLengthBitmap.length.set(length, serializedBodyLength);
			messageBuilder.appendUInt(length, MessageHandler.Endian.ENDIAN_BIG);
		} else {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		messageBuilder.appendBytes(data, 0, size);
	}

	/**
	 * Serializes the serialized body length followed by the field body for the field.
	 * @param messageBuilder The message builder.
	 * @throws MiddlewareException if the serialization fails.
	 */
	@Override
	public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
		// Uses the sentinel, so any size that fits a prefix is written.
		serializeLengthAndBody(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
	}

	/** Computes the hash code from the value length, consistent with equals. */
	@Override
	public int hashCode() {
		return isInitialized() ? size : 0;
	}

	/**
	 * Compares this instance with the other <code>BinaryArray</code>.
	 * @param rhs The <code>BinaryArray</code> to compare to.
	 * @return A value less than zero if this instance is less than <code>rhs</code>, 0 if it is equal, and a value greater than zero if it is greater than<code>rhs</code>.
	 */
	@Override
	public int compareTo(BinaryArray rhs) {
		// Uninitialized instances sort first and equal each other. Only two initialized values
		// reach the byte comparison, which covers just the first size bytes of each buffer.
		if (!isInitialized()) {
			return !rhs.isInitialized() ? 0 : -1;
		} else if (!rhs.isInitialized()) {
			return 1;
		}

		return ByteUtils.compare(data, size, rhs.data, rhs.size);
	}
}

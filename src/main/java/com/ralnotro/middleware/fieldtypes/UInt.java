/*
 * Holds a non-negative value in a Java long, with the initialized flag from BaseFieldType, and
 * converts it to and from binary messages and ASCII text. set is the one place that stores a value
 * and marks the instance initialized; deserialize, deserializeLengthAndBody, fromString, assign
 * and the long constructor all store through it, so a negative result is rejected on every path.
 * The binary body is little-endian. serialize writes exactly the border length of bytes.
 * serializeLengthAndBody writes a one-byte length prefix, then the smallest of 1, 2, 4 or 8 bytes
 * that holds the value; deserializeLengthAndBody and validateSerializedLengthAndBody read that
 * form back.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * The unsigned integer field type represents an unsigned integer and is
 * implemented in Java as a Java long.
 */

public class UInt extends BaseFieldType implements Comparable<UInt> {
	/** @see IFieldType#getType(). */
	public short getType() {
		return FIELD_TYPE;
	}
	/** Default constructor. */
	public UInt() {
	}
	/** Assignment constructor. @param src The UInt field type from which to assign as applicable.  */
	public UInt(IFieldType src) throws MiddlewareException {
		this();
		assign(src);
	}
	/** Initialization Constructor. @param src  The initial value. */
	public UInt(long src) throws MiddlewareException {
		set(src);
	}
    /** @see IFieldType#hashCode(). */
	public int hashCode() {
		// Keeps only the low 32 bits of the value, so values that differ only above bit 31
		// collide; equal values still hash equally.
		return (int) value;
	}
    /** @see IFieldType#equals(java.lang.Object). */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Requires an exact class match, so an instance of a subclass never equals a plain UInt
		// even with the same value.
		if ((o == null) || (o.getClass() != getClass())) {
			return false;
		}
		// Delegates to compareTo, so two uninitialized instances count as equal whatever value
		// fields they hold.
		return compareTo((UInt) o) == 0;
	}
	/** @see IFieldType#validateSerializedLengthAndBody(MessageValidator,int [],int []).*/
	static void validateSerializedLengthAndBody(MessageValidator messageValidator, int []serializedBodyOffset, int []serializedBodyLength) throws MiddlewareException {
		// Reads the one-byte length prefix, accepted only from 1 to 8. The reported offset is
		// taken after the prefix, so it points at the body, and validateBytes then moves past the
		// body.
		int length = messageValidator.validateUnsignedBinaryIntegralByte(1, MAX_SERIALIZED_BODY_LENGTH);
		if(null != serializedBodyLength) {
			serializedBodyLength[0] = length; 
		}
		if(null != serializedBodyOffset) {
			serializedBodyOffset[0] = messageValidator.getOffset();
		}
		messageValidator.validateBytes(length);
	}
	/** @see IFieldType#deserializeLengthAndBody(MessageValidator). */
	public void deserializeLengthAndBody(MessageValidator messageValidator, long borderLength) throws MiddlewareException {
		if (0 == borderLength) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
		// The one byte length prefix must lie between 1 and the border, and at most 8; the
		// little-endian body follows.
		int serializedBodyLength = messageValidator.validateUnsignedBinaryIntegralByte(1, Math.min(borderLength, MAX_SERIALIZED_BODY_LENGTH));
		// Reads exactly the prefixed number of bytes: for example, a prefix of 2 followed by 0x2C
		// 0x01 gives 300.
		long value = messageValidator.validateUnsignedBinaryIntegral(serializedBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
		set(value);
	}
	/** @see IFieldType#deserializeLengthAndBody(MessageValidator). */
	public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException {
		deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
	}
	/** @see IFieldType#deserialize(MessageValidator). */
	public void deserialize(MessageValidator messageValidator, long borderLength) throws MiddlewareException {
		// getMaxSerializedBodyLength returns its argument unchanged, so this rejects a border of
		// zero or above 8.
		if (0 == borderLength || borderLength > getMaxSerializedBodyLength(MAX_SERIALIZED_BODY_LENGTH)) {
			// serialized length zero or too long
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		} else {
			// Unlike deserializeLengthAndBody there is no prefix here; the border itself is the
			// number of bytes read.
			long value = messageValidator.validateUnsignedBinaryIntegral((int)borderLength, MessageHandler.Endian.ENDIAN_LITTLE);
			set(value);
		}
	}
	/** @return Max Serialized Body Length. */
	private long getMaxSerializedBodyLength(int maxSerializedBodyLength) {
		return maxSerializedBodyLength;
	}
	/** @see IFieldType#set(long). @param value The long value. */
	public void set(long value) throws MiddlewareException {
		// Zero is allowed. Any negative long, including one produced by reading bytes, raises
		// INVALID_PARAMETER and leaves the previous value and flag untouched.
		if (value < 0) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		} else {
			this.value = value;
			isInitialized = true;
		}
	}
	/** @return the long value. */
	public long getValue() {
		return value;
	}
	/** @see IFieldType#toString(). */
	public String toString() {
		if (!isInitialized()) {
			return "[NotInitialized]";
		}
		return Long.toString(value);
	}
	/** @see IFieldType#assign(IFieldType). @param fieldType The IFieldType to be assigned. */
	
	public void assign(IFieldType fieldType) throws MiddlewareException {
		if (fieldType == this) {
			return;
		}
		if (getType() != fieldType.getType()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
		}
		UInt assignFrom = (UInt) fieldType;
		// An uninitialized source resets this instance rather than copying its stale value.
		if (assignFrom.isInitialized) {
			set(assignFrom.value);
		} else {
			reset();
		}
	}
	/** @see IFieldType#compareTo(IFieldType). */
	public int compareTo(UInt rhs) {
		int result = 0;
		// Uninitialized instances order before every initialized one and compare equal to each
		// other.
		if (!isInitialized()) {
			if (!rhs.isInitialized()) {
				result = 0;
			} else {
				result = -1;
			}
		} else {
			if (!rhs.isInitialized()) {
				result = 1;
			} else {
				result = value > rhs.value ? 1 : (value < rhs.value ? -1 : 0);
			}
		}
		return result;
	}
	/** @see IFieldType#fromString(String). */
	public void fromString(MessageValidator messageValidator) throws MiddlewareException {
		// Passes the validator's length as the digit count, and set's sign check still applies to
		// the parsed result.
		long value = messageValidator.validateUnsignedAsciiIntegralLong(messageValidator.getLength(), null);
		set(value);
	}
	/** @see IFieldType#getFromStringFormat(). */
	public String getFromStringFormat() {
		return ""; 
	}
	/** @return MaxSerializedLength. */
    private long getMaxSerializedLength(int serializedBodyLength) {
        return getMaxSerializedBodyLength(serializedBodyLength) ;
    }
	/** @see IFieldType#getSerializedLength(). */
	public long getSerializedLength() {
		// Counts only the body, not the one-byte prefix that serializeLengthAndBody adds; an
		// uninitialized instance gives 0.
		return isInitialized() ? getMaxSerializedLength(getCompressedValueSize()) : 0;
	}
	/** @returns The compressed value size. */
	public int getCompressedValueSize() {
		// Picks the smallest of 1, 2, 4 or 8 bytes that holds the value: 255 gives 1, 300 gives 2,
		// 70000 gives 4, and anything above 4294967295 gives 8.
		if (value <= 255L) {
			return MIN_SERIALIZED_BODY_LENGTH;
		}
		if (value <= 65535L) {
			return MIN_SERIALIZED_BODY_LENGTH * 2;

		}
		if (value <= 4294967295L) {
			return MIN_SERIALIZED_BODY_LENGTH * 4;
		}
		return MIN_SERIALIZED_BODY_LENGTH * 8;
	}
	/** @see IFieldType#serialize(MessageBuilder). */
	public void serialize(MessageBuilder messageBuilder, long borderLength) throws MiddlewareException {
		if (!isInitialized()) {
			throw new MiddlewareException( StatusCode.STATUS_CODE_NOT_INITIALIZED );
		}
		int serializedBodyLength = (int)borderLength;
		// The border must be at most 8 and at least the compressed size. For value 300, a border
		// of 1 fails, while 2 to 8 succeed and write that many bytes.
		if(borderLength > getMaxSerializedBodyLength(MAX_SERIALIZED_BODY_LENGTH) || getMaxSerializedBodyLength(getCompressedValueSize()) > serializedBodyLength) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
		messageBuilder.appendUIntegral(value, serializedBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
	}
	/** @see IFieldType#serializeLengthAndBody(MessageBuilder). */
	public void serializeLengthAndBody(MessageBuilder messageBuilder, long borderLength) throws MiddlewareException {
		if (!isInitialized()) {
			throw new MiddlewareException( StatusCode.STATUS_CODE_NOT_INITIALIZED );
		}
		// Sizes the body by the value, not by the border. Value 300 writes prefix 2 and then two
		// bytes, and fails only if the border is below 2.
		int serializedBodyLength = getCompressedValueSize();
		if (serializedBodyLength > borderLength) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
		messageBuilder.appendUByte((short)serializedBodyLength);
		messageBuilder.appendUIntegral(value, serializedBodyLength, MessageHandler.Endian.ENDIAN_LITTLE);
	}
	/** @see IFieldType#serializeLengthAndBody(MessageBuilder). */
	public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
		serializeLengthAndBody(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
	}
	
	/**
	 * Meaningful only while isInitialized is true; set keeps it non-negative.
	 */
	private long value;
	private static final int MAX_SERIALIZED_BODY_LENGTH = 8;
	private static final int MIN_SERIALIZED_BODY_LENGTH = 1;
	public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_UINT;
}

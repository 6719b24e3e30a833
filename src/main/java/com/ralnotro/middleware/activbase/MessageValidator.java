package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;

/**
 * MessageValidator validates the contents of a message and provides methods for converting messages to basic Java
 * data types.<br/>
 * <br/>
 * When specifying <b>offset</b>, use getOffset to obtain the current offset, make necessary adjustments and then call
 * setOffset before calling any other methods.
 **/
public class MessageValidator extends MessageHandler {
	/**
	 * Initializes a new instance of the MessageValidator class.
	 **/
	public MessageValidator() {
	}

	/**
	 * Initializes a new instance of the MessageValidator class.
	 *
	 * @param message
	 *            Message payload.
	 * @param length
	 *            Length of the message payload.
	 * @param messageVersion
	 *            Version number of the message.
	 * @param initialOffset
	 *            Message initialOffset.
	 **/
	public MessageValidator(byte message[], int length, int messageVersion, int initialOffset) {
		initialize(message, length, messageVersion, initialOffset);
	}

	/**
	 * Initializes a new instance of the MessageValidator class.
	 *
	 * @param message
	 *            Message payload.
	 * @param length
	 *            Length of the message payload.
	 * @param messageVersion
	 *            Version number of the message.
	 **/
	public MessageValidator(byte message[], int length, int messageVersion) {
		initialize(message, length, messageVersion, 0);
	}

	/**
	 * Initializes a new instance of the MessageValidator class.
	 *
	 * @param message
	 *            Message payload.
	 * @param length
	 *            Length of the message payload.
	 **/
	public MessageValidator(byte message[], int length) {
		initialize(message, length, MESSAGE_VERSION_UNDEFINED, 0);
	}

	/**
	 * Initializes a new instance of the MessageValidator class.
	 *
	 * @param message
	 *            Message payload.
	 **/
	public MessageValidator(byte message[]) {
		// The whole array is treated as the message. A null array throws here when its length is
		// read.
		initialize(message, message.length, MESSAGE_VERSION_UNDEFINED, 0);
	}

	/**
	 * Initializes the MessageValidator instance.
	 *
	 * @param message
	 *            Message payload.
	 * @param length
	 *            Length of the message payload.
	 * @param messageVersion
	 *            Version number of the message.
	 * @param initialOffset
	 *            Message initialOffset.
	 **/
	public void initialize(byte message[], int length, int messageVersion, int initialOffset) {
		this.message = message;
		this.length = length;
		this.initialOffset = initialOffset;
		// The current offset starts at the initial offset, so relative checks like offset -
		// initialOffset begin at zero.
		this.offset = initialOffset;

		// The base class is reset with the message version, and this class's reset then puts
		// offset back to initialOffset. The fields must therefore be set before this call.
		reset(messageVersion);
	}

	/**
	 * Initializes the MessageValidator instance.
	 *
	 * @param message
	 *            Message payload.
	 * @param length
	 *            Length of the message payload.
	 * @param messageVersion
	 *            Version number of the message.
	 **/
	public void initialize(byte message[], int length, int messageVersion) {
		initialize(message, length, messageVersion, 0);
	}

	/**
	 * Initializes the MessageValidator instance.
	 *
	 * @param message
	 *            Message payload.
	 * @param length
	 *            Length of the message payload.
	 **/
	public void initialize(byte message[], int length) {
		initialize(message, length, MESSAGE_VERSION_UNDEFINED, 0);
	}

	/**
	 * Prepares this instance for a new message.
	 * 
	 * @param messageVersion
	 *            Version number of the message.
	 **/
	@Override
	public void reset(int messageVersion) {
		super.reset(messageVersion);

		// This runs after the base reset, so a reused validator always starts reading at
		// initialOffset of the current message.
		offset = initialOffset;
	}

	/**
	 * Resets the current offset back to the initial offset for the current message.
	 **/
	public void reset() {
		// This rewinds only the read position. Message, length and version stay as they are.
		offset = initialOffset;
	}

	/**
	 * Messages length.
	 **/
	private int length;

	/**
	 * Gets the length of the message.
	 *
	 * @return the length.
	 **/
	public int getLength() {
		return length;
	}

	/**
	 * Message payload.
	 **/
	private byte message[];

	/**
	 * Gets the message.
	 *
	 * @return the message.
	 **/
	public byte[] getMessage() {
		return message;
	}

	/**
	 * Current offset within the message.
	 **/
	private int offset;

	/**
	 * Initial offset.
	 **/
	private int initialOffset;

	/**
	 * Gets the offset of the message.
	 *
	 * @return the offset.
	 **/
	public int getOffset() {
		return offset;
	}

	/**
	 * Sets the offset of the message.
	 *
	 * @param offset
	 *            the new offset.
	 **/
	public void setOffset(int offset) throws MiddlewareException {
		// Only the upper bound is checked: the offset may be at most length bytes past
		// initialOffset, which is exactly the end of the message. Nothing here stops an offset
		// below initialOffset.
		if (offset - this.initialOffset > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		this.offset = offset;
	}

	/**
	 * Indicates if the current offset is the end of the message.
	 *
	 * @return true if current offset is the end of the message.
	 **/
	public boolean isEndOfMessage() {
		// The end is reached when the bytes consumed since initialOffset equal length. Offsets are
		// absolute positions in the array, while length is measured from initialOffset.
		return length == (offset - this.initialOffset);
	}

	/* Integral Conversion Functions */

	// Conversions For Unsigned Binary Integrals

	/**
	 * Copies one byte of unsigned binary integral data to a signed binary integral value (short).
	 *
	 * @param data
	 *            Byte array containing the unsigned binary integral data.
	 * @param offset
	 *            Offset of the data in the byte array.
	 * @param endian
	 *            The byte order used by the data type.
	 *
	 * @return value
	 *            Converted untyped numeric value.
	 **/
	private static short copyUnsignedBinaryIntegralByteToSignedBinaryIntegralShort(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		// Initialize return value to zero
		int value = 0;

		// Merge bytes into return value
		value |= data[offset++] & 0xFF;

		return (short) value;
	}

	/**
	 * Copies two bytes of unsigned binary integral data to a signed binary integral value (char).
	 *
	 * @param data
	 *            Byte array containing the unsigned binary integral data.
	 * @param offset
	 *            Offset of the data in the byte array.
	 * @param endian
	 *            The byte order used by the data type.
	 *
	 * @return value
	 *            Converted untyped numeric value.
	 **/
	private static char copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		// Initialize return value to zero
		int value = 0;

		// Handle little endian processor byte ordering
		if (MessageHandler.Endian.ENDIAN_LITTLE == endian) {
			// Merge bytes into return value
			value |= data[offset++] & 0xFF;
			value |= (data[offset++] & 0xFF) << 8;
		}

		// Handle big endian processor byte ordering
		else {
			// Merge bytes into return value
			value |= (data[offset++] & 0xFF) << 8;
			value |= data[offset++] & 0xFF;
		}

		return (char) value;
	}

	/**
	 * Copies four bytes of unsigned binary integral data to a signed binary integral value (long).
	 *
	 * @param data
	 *            Byte array containing the unsigned binary integral data.
	 * @param offset
	 *            Offset of the data in the byte array.
	 * @param endian
	 *            The byte order used by the data type.
	 *
	 * @return value
	 *            Converted untyped numeric value.
	 **/
	private static long copyUnsignedBinaryIntegralIntToSignedBinaryIntegralLong(byte data[], int offset,
			MessageHandler.Endian endian, int size) throws MiddlewareException {
		long value = copyUnsignedBinaryIntegralToSignedBinaryIntegral(data, offset, size, endian);

		return value;
	}

	/**
	 * Copies eight bytes of unsigned binary integral data to a signed binary integral value (long).
	 *
	 * @param data
	 *            Byte array containing the unsigned binary integral data.
	 * @param offset
	 *            Offset of the data in the byte array.
	 * @param endian
	 *            The byte order used by the data type.
	 *
	 * @return value
	 *            Converted untyped numeric value.
	 **/
	private static long copyUnsignedBinaryIntegralLongToSignedBinaryIntegralLong(byte data[], int offset,
			MessageHandler.Endian endian, int size) throws MiddlewareException
	{
		long value = copyUnsignedBinaryIntegralToSignedBinaryIntegral(data, offset, size, endian);

		return value;
	}

	/**
	 * Converts a byte array containing an unsigned binary integral to a signed binary integral (long).
	 * 
	 * @param size
	 *            Number of bytes to convert from unsigned binary integral to signed binary integral (long).
	 * @param data
	 *            Byte array containing the unsigned binary integral data.
	 * @param offset
	 *            Offset of the data in the byte array.
	 * @param endian
	 *            The byte order used by the data type.
	 * @return Converted value.
	 * @throws MiddlewareException
	 */
	private static long copyUnsignedBinaryIntegralLongToSignedBinaryIntegral(int size, byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		// Only the size is limited here. Sizes above 8 would shift bytes past bit 63 of the long,
		// so they are rejected before any byte is read.
		if (size > 8) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		return copyUnsignedBinaryIntegralToSignedBinaryIntegral(data, offset, size, endian);
	}

	/**
	 * This is the shared unsigned assembler. It never sign-extends, so results for sizes below 8
	 * are always non-negative. It reads exactly size bytes from offset, and the caller must have
	 * checked that they exist.
	 */
	private static long copyUnsignedBinaryIntegralToSignedBinaryIntegral(byte data[], int offset, int size,
			MessageHandler.Endian endian) throws MiddlewareException {
		long value = 0;

		// Handle little endian processor byte ordering
		if (MessageHandler.Endian.ENDIAN_LITTLE == endian) {
			// Merge bytes into return value
			for (int i = 0, idx = offset; i < size; i++) {
				// Each byte is masked to 0..255 before widening, so no sign bits leak into the
				// result. With size 8 and top byte 0x80 or above, the long comes out negative,
				// because no wider type holds the unsigned value.
				value |= ((long) (data[idx++] & 0xFF)) << (i * 8);
			}
		}

		// Handle big endian processor byte ordering
		else {
			// Merge bytes into return value
			for (int i = 0, idx = offset; i < size; i++) {
				// The first byte lands in the highest byte of the size-wide value. For size 3,
				// bytes 01 02 03 give 0x010203.
				value |= ((long) (data[idx++] & 0xFF)) << ((size - i - 1) * 8);
			}
		}

		return value;
	}

	// Validate Unsigned Binary Integrals

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (byte).
	 * 
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public short validateUnsignedBinaryIntegralByte() throws MiddlewareException {
		int size = 1;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		short ret = 0;
		// Masking gives 0..255, so a byte of 0xFF is returned as 255, not -1.
		ret |= message[offset++] & 0xFF;

		// Return value
		return ret;
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (short).
	 * 
	 * @param endian
	 *            Conversion endianess.
	 * @param savedOffset
	 *            Returns the offset of the value.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public char validateUnsignedBinaryIntegralShort(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		char ret = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message, offset, endian);

		// Return saved offset if requested
		if (savedOffset != null) {
			// The caller gets the start of the field, captured before the offset is advanced past
			// it.
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (short).
	 * 
	 * @param endian
	 *            Conversion endianess.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public char validateUnsignedBinaryIntegralShort(MessageHandler.Endian endian) throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		int ret = 0;
		// This decodes the same two-byte layout as the shared char helper, but it advances offset
		// while reading. The check above guarantees both bytes exist.
		if (MessageHandler.Endian.ENDIAN_LITTLE == endian) {
			ret |= message[offset++] & 0xFF;
			ret |= (message[offset++] & 0xFF) << 8;
		} else {
			ret |= (message[offset++] & 0xFF) << 8;
			ret |= message[offset++] & 0xFF;
		}

		// Return value
		return (char) ret;
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (int).
	 * 
	 * @param endian
	 *            Conversion endianess.
	 * @param savedOffset
	 *            Returns the offset of the value.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public long validateUnsignedBinaryIntegralInt(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralIntToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (int).
	 * 
	 * @param endian
	 *            Conversion endianess.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public long validateUnsignedBinaryIntegralInt(MessageHandler.Endian endian) throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralIntToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (long).
	 * 
	 * @param endian
	 *            Conversion endianess.
	 * @param savedOffset
	 *            Returns the offset of the value.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public long validateUnsignedBinaryIntegralLong(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (long).
	 * 
	 * @param endian
	 *            Conversion endianess.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public long validateUnsignedBinaryIntegralLong(MessageHandler.Endian endian) throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value.
	 * 
	 * @param size
	 *            Number of bytes of binary data to convert.
	 * @param endian
	 *            Conversion endianess.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public long validateUnsignedBinaryIntegral(int size, MessageHandler.Endian endian) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert integral of the specified size (byte, 1-8 bytes)
		long ret = 0;
		// Sizes 1, 2, 4 and 8 use their fixed helpers. Any other size goes through the generic
		// path, which rejects sizes above 8.
		switch (size) {
		case 1:
			ret = copyUnsignedBinaryIntegralByteToSignedBinaryIntegralShort(message, offset, endian);
			break;
		case 2:
			ret = copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message, offset, endian);
			break;
		case 4:
			ret = copyUnsignedBinaryIntegralIntToSignedBinaryIntegralLong(message, offset, endian, size);
			break;
		case 8:
			ret = copyUnsignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian, size);
			break;
		default:
			// Sizes 3, 5, 6 and 7 are decoded here. Size 0 returns 0 and leaves offset unchanged.
			ret = copyUnsignedBinaryIntegralLongToSignedBinaryIntegral(size, message, offset, endian);
			break;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	/**
	 * Validate that sufficient unsigned binary integral data exists and skip over it.
	 * 
	 * @param convertedNumericType
	 *            Converted numeric type for validation (unsigned).
	 * @param endian
	 *            Conversion endianess.
	 * @param savedOffset
	 *            Returns the offset of the value.
	 * @throws MiddlewareException
	 */
	public void validateUnsignedBinaryIntegral(ConvertedNumericType convertedNumericType,
			MessageHandler.Endian endian, int savedOffset[]) throws MiddlewareException {
		// The size comes from the numeric type. Only the bounds are checked and the bytes are
		// skipped; nothing is decoded.
		int size = convertedNumericType.getSize();

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Return saved offset if requested
		if (null != savedOffset) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (byte).
	 * 
	 * @param lower
	 *            Minimum value for conversion.
	 * @param upper
	 *            Maximum value for conversion.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public short validateUnsignedBinaryIntegralByte(long lower, long upper) throws MiddlewareException {
		int size = 1;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		short ret = 0;
		ret |= message[offset++] & 0xFF;

		// Validate range
		if (ret >= lower && ret <= upper) {
			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (short).
	 * 
	 * @param lower
	 *            Minimum value for conversion.
	 * @param upper
	 *            Maximum value for conversion.
	 * @param endian
	 *            Conversion endianess.
	 * @param savedOffset
	 *            Returns the offset of the value.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public char validateUnsignedBinaryIntegralShort(long lower, long upper, MessageHandler.Endian endian,
			int savedOffset[]) throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		char ret = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (short).
	 * 
	 * @param lower
	 *            Minimum value for conversion.
	 * @param upper
	 *            Maximum value for conversion.
	 * @param endian
	 *            Conversion endianess.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public char validateUnsignedBinaryIntegralShort(long lower, long upper, MessageHandler.Endian endian)
			throws MiddlewareException {
		return validateUnsignedBinaryIntegralShort(lower, upper, endian, null);
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (int).
	 * 
	 * @param lower
	 *            Minimum value for conversion.
	 * @param upper
	 *            Maximum value for conversion.
	 * @param endian
	 *            Conversion endianess.
	 * @param savedOffset
	 *            Returns the offset of the value.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public long validateUnsignedBinaryIntegralInt(long lower, long upper, MessageHandler.Endian endian,
			int savedOffset[]) throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralIntToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (int).
	 * 
	 * @param lower
	 *            Minimum value for conversion.
	 * @param upper
	 *            Maximum value for conversion.
	 * @param endian
	 *            Conversion endianess.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public long validateUnsignedBinaryIntegralInt(long lower, long upper, MessageHandler.Endian endian)
			throws MiddlewareException {
		return validateUnsignedBinaryIntegralInt(lower, upper, endian, null);
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (long).
	 * 
	 * @param lower
	 *            Minimum value for conversion.
	 * @param upper
	 *            Maximum value for conversion.
	 * @param endian
	 *            Conversion endianess.
	 * @param savedOffset
	 *            Returns the offset of the value.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public long validateUnsignedBinaryIntegralLong(long lower, long upper, MessageHandler.Endian endian,
			int savedOffset[]) throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	/**
	 * Validate and convert bytes of unsigned binary integral data to integral value (long).
	 * 
	 * @param lower
	 *            Minimum value for conversion.
	 * @param upper
	 *            Maximum value for conversion.
	 * @param endian
	 *            Conversion endianess.
	 * @return Converted integral value.
	 * @throws MiddlewareException
	 */
	public long validateUnsignedBinaryIntegralLong(long lower, long upper, MessageHandler.Endian endian)
			throws MiddlewareException {
		return validateUnsignedBinaryIntegralLong(lower, upper, endian, null);
	}

	public void validateUnsignedBinaryIntegralCopy(ConvertedNumericType convertedNumericType,
			MessageHandler.Endian endian, byte copyBuffer[], int copyOffset) throws MiddlewareException {
		// The raw bytes are copied unchanged, in wire order, whatever the endian argument says. A
		// null copyBuffer just skips the field.
		int size = convertedNumericType.getSize();

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Store copied value if requested
		if (null != copyBuffer) {
			// copyBuffer must have room for size bytes starting at copyOffset. If it does not,
			// System.arraycopy throws and offset is left unchanged.
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;
	}

	public char validateUnsignedBinaryIntegralShortCopy(MessageHandler.Endian endian, byte copyBuffer[],
			int copyOffset) throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		char ret = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message, offset, endian);

		// Store copied value if requested
		if (null != copyBuffer) {
			// The copy holds the original wire bytes, not the converted value, so its byte order
			// matches the message.
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public long validateUnsignedBinaryIntegralIntCopy(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralIntToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public long validateUnsignedBinaryIntegralLongCopy(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public char validateUnsignedBinaryIntegralShortCopy(long lower, long upper, MessageHandler.Endian endian,
			byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		char ret = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateUnsignedBinaryIntegralIntCopy(long lower, long upper, MessageHandler.Endian endian,
			byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralIntToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateUnsignedBinaryIntegralLongCopy(long lower, long upper, MessageHandler.Endian endian,
			byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert unsigned binary integral to signed binary integral
		long ret = MessageValidator.copyUnsignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian,
				size);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	// Conversions For Unsigned Arrays
	// Booleans (any non-zero byte is true)

	public boolean validateBoolean() throws MiddlewareException {
		// Any non-zero byte reads as true, and only 0 reads as false.
		return (validateUnsignedBinaryIntegralByte() != 0);
	}

	// Array of Byte Conversions

	public int validateBytes(int length) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Return saved offset
		int savedOffset = offset;

		// Update offset
		offset += length;

		// The return value is the start of the byte run, so the caller can read it in place inside
		// getMessage().
		return savedOffset;
	}

	public int validateBytes(int length, int lower, int upper) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate range
		for (int i = 0, idx; i < length; i++) {
			idx = offset + i;
			// Bytes are compared as signed Java bytes (-128..127). A bound above 127 never rejects
			// anything, and bytes 0x80 and above compare as negative.
			if (message[idx] < lower || message[idx] > upper) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
			}
		}

		// Return saved offset
		int savedOffset = offset;

		// Update offset
		offset += length;

		return savedOffset;
	}

	public void validateBytesCopy(int length, byte copyBuffer[], int copyOffset) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, length);
		}

		// Update offset
		offset += length;
	}

	public byte validateByteCopy() throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + 1 > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Retrieve byte
		byte result = this.message[offset];

		// Update offset
		offset++;

		// Return byte
		return result;
	}

	public void validateBytesCopy(int length, byte lower, byte upper, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate range
		for (int i = 0; i < length; i++) {
			// The lower and upper bounds are bytes, so the comparison is fully in the signed byte
			// range.
			if (message[i + offset] < lower || message[i + offset] > upper) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
			}
		}

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, length);
		}

		// Update offset
		offset += length;
	}

	// Conversions For Signed Binary Integrals

	private static byte copySignedBinaryByteIntegralToSignedBinaryIntegralByte(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		int size = 1;
		// The shared helper sign-extends, so casting the result to byte keeps the sign of the wire
		// value.
		long value = copySignedBinaryIntegralToSignedBinaryIntegral(data, offset, size, endian);

		return (byte) value;
	}

	private static short copySignedBinaryIntegralShortToSignedBinaryIntegralShort(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		// The field width is taken from SignedShort's declared size rather than a literal.
		int size = ConvertedNumericType.SignedShort.getSize();
		long value = copySignedBinaryIntegralToSignedBinaryIntegral(data, offset, size, endian);

		return (short) value;
	}

	private static int copySignedBinaryIntegralIntToSignedBinaryIntegralInt(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		int size = 4;
		long value = copySignedBinaryIntegralToSignedBinaryIntegral(data, offset, size, endian);

		return (int) value;
	}

	private static long copySignedBinaryIntegralLongToSignedBinaryIntegralLong(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		int size = 8;
		long value = copySignedBinaryIntegralToSignedBinaryIntegral(data, offset, size, endian);

		return value;
	}

	private static long copySignedBinaryIntegralToSignedBinaryIntegral(byte data[], int offset, int size,
			MessageHandler.Endian endian) throws MiddlewareException {
		// Initialize return value to zero
		long value = 0;

		// Handle little endian processor byte ordering
		if (MessageHandler.Endian.ENDIAN_LITTLE == endian) {
			// Merge bytes into return value
			for (int i = 0, idx = offset; i < size; i++) {
				// Little endian puts the first byte in the lowest position. Bytes 12 34 give
				// 0x3412. Masking with 0xFF stops a negative byte from spreading ones into higher
				// bits before the shift.
				value |= ((long) (0xFF & data[idx++])) << (i * 8);
			}
		}

		// Handle big endian processor byte ordering
		else {
			// Merge bytes into return value
			for (int i = 0; i < size; i++) {
				// Big endian puts the first byte in the highest position. For size 2, byte 0
				// shifts by 8 and byte 1 by 0, so bytes 12 34 give 0x1234.
				value |= ((long) (0xFF & data[i + offset])) << ((size - i - 1) * 8);
			}
		}

		// Sign extend if the signed bit is set
		if (8 != size) {
			// The sign bit is the top bit of the most significant byte read. The shift count is
			// ((size - 1) * 8) + 7, so size 2 tests bit 15 and size 4 tests bit 31. Size 8 is
			// skipped because bit 63 is already the sign of the long.
			long signedBit = 1l << ((size - 1) * 8) + 7;
			if ((value & signedBit) > 0) {
				// This fills every bit above the bytes that were read with ones. A right shift of
				// -1 stays -1, so the mask is -1 << (size * 8). For size 2, raw 0xFF80 becomes
				// 0xFFFFFFFFFFFFFF80, which is -128.
				value |= (-1l >> ((8 - size) * 8)) << (size * 8);
			}
		}

		return value;
	}

	public byte validateSignedBinaryIntegralByte(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 1;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		byte ret = MessageValidator.copySignedBinaryByteIntegralToSignedBinaryIntegralByte(message, offset, endian);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public short validateSignedBinaryIntegralShort(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = ConvertedNumericType.SignedShort.getSize();

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		short ret = MessageValidator.copySignedBinaryIntegralShortToSignedBinaryIntegralShort(message, offset, endian);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public int validateSignedBinaryIntegralInt(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		int ret = MessageValidator.copySignedBinaryIntegralIntToSignedBinaryIntegralInt(message, offset, endian);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public long validateSignedBinaryIntegralLong(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		long ret = MessageValidator.copySignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public void validateSignedBinaryIntegral(ConvertedNumericType convertedNumericType, MessageHandler.Endian endian,
			int savedOffset[]) throws MiddlewareException {
		// This only checks bounds and skips the field, so endian is unused here.
		int size = convertedNumericType.getSize();

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Return saved offset if requested
		if (null != savedOffset) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;
	}

	public void validateSignedBinaryIntegral(ConvertedNumericType convertedNumericType, MessageHandler.Endian endian)
			throws MiddlewareException {
		validateSignedBinaryIntegral(convertedNumericType, endian, null);
	}

	public long validateSignedBinaryIntegral(int size, MessageHandler.Endian endian) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral of the specified size (1, 2, 4 or 8 bytes; other sizes give zero)
		long ret = 0;
		switch (size) {
		case 1:
			ret = copySignedBinaryByteIntegralToSignedBinaryIntegralByte(message, offset, endian);
			break;
		case 2:
			ret = copySignedBinaryIntegralShortToSignedBinaryIntegralShort(message, offset, endian);
			break;
		case 4:
			ret = copySignedBinaryIntegralIntToSignedBinaryIntegralInt(message, offset, endian);
			break;
		case 8:
			ret = copySignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian);
			break;
		default:
			// For sizes other than 1, 2, 4 and 8, nothing is decoded. The offset is still advanced
			// by size after the bounds check.
			break;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public byte validateSignedBinaryIntegralByte(long lower, long upper, MessageHandler.Endian endian,
			int savedOffset[]) throws MiddlewareException {
		int size = 1;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		byte ret = MessageValidator.copySignedBinaryByteIntegralToSignedBinaryIntegralByte(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public short validateSignedBinaryIntegralShort(long lower, long upper, MessageHandler.Endian endian,
			int savedOffset[]) throws MiddlewareException {
		int size = ConvertedNumericType.SignedShort.getSize();

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		short ret = MessageValidator.copySignedBinaryIntegralShortToSignedBinaryIntegralShort(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public int validateSignedBinaryIntegralInt(long lower, long upper, MessageHandler.Endian endian,
			int savedOffset[]) throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		int ret = MessageValidator.copySignedBinaryIntegralIntToSignedBinaryIntegralInt(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateSignedBinaryIntegralLong(long lower, long upper, MessageHandler.Endian endian,
			int savedOffset[]) throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		long ret = MessageValidator.copySignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public void validateSignedBinaryIntegralCopy(ConvertedNumericType convertedNumericType,
			MessageHandler.Endian endian, byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = convertedNumericType.getSize();

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;
	}

	public byte validateSignedBinaryIntegralByteCopy(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = 1;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		byte ret = MessageValidator.copySignedBinaryByteIntegralToSignedBinaryIntegralByte(message, offset, endian);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public short validateSignedBinaryIntegralShortCopy(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = ConvertedNumericType.SignedShort.getSize();

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		short ret = MessageValidator.copySignedBinaryIntegralShortToSignedBinaryIntegralShort(message, offset, endian);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public int validateSignedBinaryIntegralIntCopy(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		int ret = MessageValidator.copySignedBinaryIntegralIntToSignedBinaryIntegralInt(message, offset, endian);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public long validateSignedBinaryIntegralLongCopy(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		long ret = MessageValidator.copySignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public byte validateSignedBinaryIntegralByteCopy(long lower, long upper, MessageHandler.Endian endian,
			byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = 1;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		byte ret = MessageValidator.copySignedBinaryByteIntegralToSignedBinaryIntegralByte(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public short validateSignedBinaryIntegralShortCopy(long lower, long upper, MessageHandler.Endian endian,
			byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = ConvertedNumericType.SignedShort.getSize();

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		short ret = MessageValidator.copySignedBinaryIntegralShortToSignedBinaryIntegralShort(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public int validateSignedBinaryIntegralIntCopy(long lower, long upper, MessageHandler.Endian endian,
			byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		int ret = MessageValidator.copySignedBinaryIntegralIntToSignedBinaryIntegralInt(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateSignedBinaryIntegralLongCopy(long lower, long upper, MessageHandler.Endian endian,
			byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert binary integral to signed binary integral
		long ret = MessageValidator.copySignedBinaryIntegralLongToSignedBinaryIntegralLong(message, offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	// Strings (Unsigned Binary)

	public String validateString(int savedOffset[], int stringLength[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Retrieve string length
		int validateStringLength = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message,
				offset, MessageHandler.Endian.ENDIAN_LITTLE);

		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE + validateStringLength > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Create new string from array
		String s = new String(message, 0, offset + STRING_LENGTH_SIZE, validateStringLength);

		// Save offset to string if requested
		if (null != savedOffset) {
			// The saved offset points past the two-byte header, at the first character byte.
			savedOffset[0] = offset + STRING_LENGTH_SIZE;
		}

		// Save write length to string if requested
		if (null != stringLength) {
			stringLength[0] = validateStringLength;
		}

		// Update offset
		offset += STRING_LENGTH_SIZE + validateStringLength;

		return s;
	}

	public String validateString() throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Retrieve string length
		int validateStringLength = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message,
				offset, MessageHandler.Endian.ENDIAN_LITTLE);

		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE + validateStringLength > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Create new string from array
		String s = new String(message, 0, offset + STRING_LENGTH_SIZE, validateStringLength);

		// Update offset
		offset += STRING_LENGTH_SIZE + validateStringLength;

		return s;
	}

	public void validateString(StringBuilder sb) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Retrieve string length
		int validateStringLength = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message,
				offset, MessageHandler.Endian.ENDIAN_LITTLE);

		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE + validateStringLength > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Clear string builder
		sb.setLength(0);

		// Create string
		for (int i = 0, messageOffset = offset + STRING_LENGTH_SIZE; i < validateStringLength; i++) {
			// Masking maps each byte to 0..255, which gives the same characters as the String
			// constructor used by the other overloads.
			sb.append((char) (message[i + messageOffset] & 0xFF));
		}

		// Update offset
		offset += STRING_LENGTH_SIZE + validateStringLength;
	}

	public String validateString(int lower, int upper, int savedOffset[], int stringLength[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Retrieve string length
		int validateStringLength = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message,
				offset, MessageHandler.Endian.ENDIAN_LITTLE);

		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE + validateStringLength > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate range
		for (int i = 0, idx; i < validateStringLength; i++) {
			idx = i + offset + STRING_LENGTH_SIZE;
			// Characters are compared as signed bytes, so bytes 0x80 and above fail any lower
			// bound of 0 or more.
			if (message[idx] < lower || message[idx] > upper) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
			}
		}

		// Create new string from array
		String s = new String(message, 0, offset + STRING_LENGTH_SIZE, validateStringLength);

		// Save offset to string if requested
		if (null != savedOffset) {
			savedOffset[0] = offset + STRING_LENGTH_SIZE;
		}

		// Save write length to string if requested
		if (null != stringLength) {
			stringLength[0] = validateStringLength;
		}

		// Update offset
		offset += STRING_LENGTH_SIZE + validateStringLength;

		return s;
	}

	public String validateStringCopy(byte copyTo[], int copyOffset, int copySize, int copyLength[])
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Retrieve string length
		int validateStringLength = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message,
				offset, MessageHandler.Endian.ENDIAN_LITTLE);

		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE + validateStringLength > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate sufficient space to store string
		if ((0 != copySize && copySize < STRING_LENGTH_SIZE + validateStringLength)) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Create new string from array
		String s = new String(message, 0, offset + STRING_LENGTH_SIZE, validateStringLength);

		// Store copied value if requested
		if (null != copyTo) {
			// The copy includes the two-byte length header, starting at the header itself rather
			// than at the text.
			System.arraycopy(message, offset, copyTo, copyOffset, (STRING_LENGTH_SIZE + validateStringLength));
		}

		// Save write length to string if requested
		if (null != copyLength) {
			// The reported length counts the header too, so it is two more than the string's
			// length.
			copyLength[0] = (STRING_LENGTH_SIZE + validateStringLength);
		}

		// Update offset
		offset += STRING_LENGTH_SIZE + validateStringLength;

		return s;
	}

	public String validateStringCopy(int lower, int upper, byte copyTo[], int copyOffset, int copySize,
			int copyLength[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Retrieve string length
		int validateStringLength = MessageValidator.copyUnsignedBinaryIntegralShortToSignedBinaryIntegralChar(message,
				offset, MessageHandler.Endian.ENDIAN_LITTLE);

		// Validate sufficient data exists
		if (offset - initialOffset + STRING_LENGTH_SIZE + validateStringLength > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate sufficient space to store string
		if ((0 != copySize && copySize < STRING_LENGTH_SIZE + validateStringLength)) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate range
		for (int i = 0, idx; i < validateStringLength; i++) {
			idx = i + offset + STRING_LENGTH_SIZE;
			if (message[idx] < lower || message[idx] > upper) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
			}
		}

		// Create new string from array
		String s = new String(message, 0, offset + STRING_LENGTH_SIZE, validateStringLength);

		// Store copied value if requested
		if (null != copyTo) {
			System.arraycopy(message, offset, copyTo, copyOffset, (STRING_LENGTH_SIZE + validateStringLength));
		}

		// Save write length to string if requested
		if (null != copyLength) {
			copyLength[0] = (STRING_LENGTH_SIZE + validateStringLength);
		}

		// Update offset
		offset += STRING_LENGTH_SIZE + validateStringLength;

		return s;
	}

	// Conversions for ASCII Hexadecimal

	private static short copyAsciiHexadecimalIntegralUnsignedByteToSignedBinaryIntegralShort(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		int size = 2;
		long value = copyAsciiHexadecimalIntegralToSignedBinaryIntegral(data, offset, endian, size);

		return (short) value;
	}

	private static char copyAsciiHexadecimalIntegralUnsignedShortToSignedBinaryIntegralChar(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		int size = 2;
		long value = copyAsciiHexadecimalIntegralToSignedBinaryIntegral(data, offset, endian, size);

		return (char) value;
	}

	private static long copyAsciiHexadecimalIntegralUnsignedIntToSignedBinaryIntegralLong(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		int size = 4;
		long value = copyAsciiHexadecimalIntegralToSignedBinaryIntegral(data, offset, endian, size);

		return value;
	}

	private static long copyAsciiHexadecimalIntegralUnsignedLongToSignedBinaryIntegralLong(byte data[], int offset,
			MessageHandler.Endian endian) throws MiddlewareException {
		int size = 8;
		long value = copyAsciiHexadecimalIntegralToSignedBinaryIntegral(data, offset, endian, size);

		return value;
	}

	/**
	 * Converts a byte array containing ASCII hexadecimal data to a signed binary integral (long).
	 * 
	 * @param data
	 *            Byte array containing ASCII hexadecimal data.
	 * @param offset
	 *            Offset within the byte array to the ASCII hexadecimal data.
	 * @param endian
	 *            Conversion endianess.
	 * @param size
	 *            Number of bytes that represent the size of the hexadecimal value.
	 * @return signed binary integral (long) converted from ascii hexadecimal data.
	 * @throws MiddlewareException
	 */
	private static long copyAsciiHexadecimalIntegralToSignedBinaryIntegral(byte data[], int offset,
			MessageHandler.Endian endian, int size) throws MiddlewareException {
		// Initialize return value to zero
		long value = 0;

		// Convert ASCII bytes into integral value
		for (int i = 0; i < size; i += 2) {
			// Each output byte comes from two ASCII characters. Size counts characters, not bytes,
			// so a size of 4 yields 2 bytes.
			int index1 = offset + i;
			int index2 = index1 + 1;

			int nibble1;
			int nibble2;

			// Both upper and lower case hex digits are accepted. Any other character ends the
			// conversion with INVALID_FORMAT before value is used.
			if (data[index1] >= '0' && data[index1] <= '9') {
				nibble1 = data[index1] - '0';
			} else if (data[index1] >= 'A' && data[index1] <= 'F') {
				nibble1 = 10 + (data[index1] - 'A');
			} else if (data[index1] >= 'a' && data[index1] <= 'f') {
				nibble1 = 10 + (data[index1] - 'a');
			} else {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}

			if (data[index2] >= '0' && data[index2] <= '9') {
				nibble2 = data[index2] - '0';
			} else if (data[index2] >= 'A' && data[index2] <= 'F') {
				nibble2 = 10 + (data[index2] - 'A');
			} else if (data[index2] >= 'a' && data[index2] <= 'f') {
				nibble2 = 10 + (data[index2] - 'a');
			} else {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}

			if (MessageHandler.Endian.ENDIAN_LITTLE == endian) {
				// Little endian puts the first character pair in the lowest byte. "1A2B" with size
				// 4 gives 0x1A | 0x2B << 8 = 0x2B1A.
				value |= ((long) ((nibble1 << 4) | nibble2)) << ((i / 2) * 8);
			} else {
				// Big endian puts the first pair in the highest byte. With size 4, i=0 shifts by
				// ((4-0)/2-1)*8 = 8 and i=2 shifts by 0, so "1A2B" gives 0x1A2B.
				value |= ((long) ((nibble1 << 4) | nibble2)) << (((size - i) / 2 - 1) * 8);
			}
		}

		return value;
	}

	public void validateAsciiHexadecimalIntegral(ConvertedNumericType convertedNumericType,
			MessageHandler.Endian endian, int savedOffset[]) throws MiddlewareException {
		int size = convertedNumericType.getSize();

		// ASCII hexadecimal parameter size must be multiple of 2 bytes
		if (0 != size % 2) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate all bytes are in range
		for (int i = 0; i < size; i++) {
			int idx = i + offset;

			if ((message[idx] < '0' || message[idx] > '9') && (message[idx] < 'A' || message[idx] > 'F')
					&& (message[idx] < 'a' || message[idx] > 'f')) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}
		}

		// Return saved offset if requested
		if (null != savedOffset) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;
	}

	public short validateAsciiHexadecimalByte(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		short ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedByteToSignedBinaryIntegralShort(message,
				offset, endian);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public char validateAsciiHexadecimalShort(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		char ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedShortToSignedBinaryIntegralChar(message, offset,
				endian);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public long validateAsciiHexadecimalInt(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		long ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedIntToSignedBinaryIntegralLong(message, offset,
				endian);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public long validateAsciiHexadecimalLong(MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		long ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedLongToSignedBinaryIntegralLong(message, offset,
				endian);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public short validateAsciiHexadecimalByte(int lower, int upper, MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		short ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedByteToSignedBinaryIntegralShort(message,
				offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			// Return value
			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public char validateAsciiHexadecimalShort(int lower, int upper, MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		char ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedShortToSignedBinaryIntegralChar(message,
				offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			// Return value
			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateAsciiHexadecimalInt(int lower, int upper, MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		long ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedIntToSignedBinaryIntegralLong(message, offset,
				endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			// Return value
			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateAsciiHexadecimalLong(int lower, int upper, MessageHandler.Endian endian, int savedOffset[])
			throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		long ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedLongToSignedBinaryIntegralLong(message, offset,
				endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += size;

			// Return value
			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public void validateAsciiHexadecimalIntegralCopy(ConvertedNumericType convertedNumericType,
			MessageHandler.Endian endian, byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = convertedNumericType.getSize();

		// ASCII hexadecimal parameter size must be multiple of 2 bytes
		if (0 != size % 2) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate sufficient data exists
		if (offset - initialOffset + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Validate all bytes are in range
		for (int i = 0; i < size; i++) {
			int idx = i + offset;

			if ((message[idx] < '0' || message[idx] > '9') && (message[idx] < 'A' || message[idx] > 'F')
					&& (message[idx] < 'a' || message[idx] > 'f')) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}
		}

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;
	}

	/**
	 * Despite the name, this overload copies raw ASCII characters into copyBuffer. It has no range
	 * check.
	 */
	public short validateAsciiHexadecimalByte(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		short ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedByteToSignedBinaryIntegralShort(message,
				offset, endian);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public char validateAsciiHexadecimalShort(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		char ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedShortToSignedBinaryIntegralChar(message, offset,
				endian);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public long validateAsciiHexadecimalInt(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		long ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedIntToSignedBinaryIntegralLong(message, offset,
				endian);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public long validateAsciiHexadecimalLong(MessageHandler.Endian endian, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		long ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedLongToSignedBinaryIntegralLong(message, offset,
				endian);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, size);
		}

		// Update offset
		offset += size;

		// Return value
		return ret;
	}

	public short validateAsciiHexadecimalByteCopy(int lower, int upper, MessageHandler.Endian endian,
			byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		short ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedByteToSignedBinaryIntegralShort(message,
				offset, endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			// Return value
			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public char validateAsciiHexadecimalShortCopy(int lower, int upper, MessageHandler.Endian endian,
			byte copyBuffer[], int copyOffset) throws MiddlewareException {
		int size = 2;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		char ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedShortToSignedBinaryIntegralChar(message, offset,
				endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			// Return value
			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateAsciiHexadecimalIntCopy(int lower, int upper, MessageHandler.Endian endian, byte copyBuffer[],
			int copyOffset) throws MiddlewareException {
		int size = 4;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		long ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedIntToSignedBinaryIntegralLong(message, offset,
				endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			// Return value
			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateAsciiHexadecimalLongCopy(int lower, int upper, MessageHandler.Endian endian, byte copyBuffer[],
			int copyOffset) throws MiddlewareException {
		int size = 8;

		// Validate sufficient data exists
		if ((offset - initialOffset) + size > length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to integral
		long ret = MessageValidator.copyAsciiHexadecimalIntegralUnsignedLongToSignedBinaryIntegralLong(message, offset,
				endian);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, size);
			}

			// Update offset
			offset += size;

			// Return value
			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	// Conversions for ASCII Integrals
	// Unsigned Integrals

	/**
	 * Converts an ASCII integral (byte length) to a binary integral.
	 * 
	 * @param length
	 *            Number of ASCII characters
	 * @param data
	 *            Byte array containing ASCII integral data
	 * @param offset
	 *            Offset within the byte array of ASCII data
	 * @return Signed binary integral (short) converted from ASCII data.
	 * @throws MiddlewareException
	 */
	private static short copyUnsignedAsciiIntegralByteToSignedBinaryIntegralShort(int length, byte data[], int offset)
			throws MiddlewareException {
		ConvertedNumericType convertedNumericType = ConvertedNumericType.UnsignedByte;

		// Calculate ASCII data value
		short value = 0;
		// A length of zero returns zero without reading any byte. Any character that is not 0-9,
		// including a sign or a space, gives INVALID_FORMAT.
		for (int i = 0; i < length; i++) {
			int idx = i + offset;
			if (data[idx] < '0' || data[idx] > '9') {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}

			// The overflow test runs only once as many digits have been read as the type always
			// holds. Earlier digits cannot overflow.
			if (i >= convertedNumericType.getDigits10()) {
				// This test rejects value*10 + digit > max without computing it. For example, if
				// the maximum were 255, a value of 25 with next digit 6 is rejected, because
				// (255-6)/10 = 24 and 25 > 24.
				if (value > ((convertedNumericType.getMaxValue() - (data[idx] - '0')) / 10)) {
					throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
				}
			}

			// The value is only updated after the overflow test has passed. A digit that would
			// exceed the maximum therefore throws instead of wrapping.
			value = (short) ((10 * value) + (data[idx] - '0'));
		}

		return (short) value;
	}

	/**
	 * Converts an ASCII integral (short length) to a binary integral.
	 * 
	 * @param length
	 *            Number of ASCII characters
	 * @param data
	 *            Byte array containing ASCII integral data
	 * @param offset
	 *            Offset within the byte array of ASCII data
	 * @return Signed binary integral (char) converted from ASCII data.
	 * @throws MiddlewareException
	 */
	private static char copyUnsignedAsciiIntegralShortToSignedBinaryIntegralChar(int length, byte data[], int offset)
			throws MiddlewareException {
		ConvertedNumericType convertedNumericType = ConvertedNumericType.UnsignedShort;

		// Calculate ASCII data value
		char value = 0;
		for (int i = 0; i < length; i++) {
			int idx = i + offset;
			if (data[idx] < '0' || data[idx] > '9') {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}

			if (i >= convertedNumericType.getDigits10()) {
				if (value > ((convertedNumericType.getMaxValue() - (data[idx] - '0')) / 10)) {
					throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
				}
			}

			value = (char) ((10 * value) + (data[idx] - '0'));
		}

		return (char) value;
	}

	/**
	 * Converts an ASCII integral (int length) to a binary integral (long).
	 * 
	 * @param length
	 *            Number of ASCII characters
	 * @param data
	 *            Byte array containing ASCII integral data
	 * @param offset
	 *            Offset within the byte array of ASCII data
	 * @return Signed binary integral (long) converted from ASCII data.
	 * @throws MiddlewareException
	 */
	private static long copyUnsignedAsciiIntegralIntToSignedBinaryIntegralLong(int length, byte data[], int offset)
			throws MiddlewareException {
		ConvertedNumericType convertedNumericType = ConvertedNumericType.UnsignedInt;

		// Calculate ASCII data value
		long value = 0;
		for (int i = 0; i < length; i++) {
			int idx = i + offset;
			if (data[idx] < '0' || data[idx] > '9') {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}

			if (i >= convertedNumericType.getDigits10()) {
				if (value > ((convertedNumericType.getMaxValue() - (data[idx] - '0')) / 10)) {
					throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
				}
			}

			value = (10 * value) + (data[idx] - '0');
		}

		return value;
	}

	/**
	 * Converts an ASCII integral (long length) to a binary integral (long).
	 * 
	 * @param length
	 *            Number of ASCII characters
	 * @param data
	 *            Byte array containing ASCII integral data
	 * @param offset
	 *            Offset within the byte array of ASCII data
	 * @return Signed binary integral (long) converted from ASCII data.
	 * @throws MiddlewareException
	 */
	private static long copyUnsignedAsciiIntegralLongToSignedBinaryIntegralLong(int length, byte data[], int offset)
			throws MiddlewareException {
		ConvertedNumericType convertedNumericType = ConvertedNumericType.UnsignedLong;

		// Calculate ASCII data value
		long value = 0;
		for (int i = 0; i < length; i++) {
			int idx = i + offset;
			if (data[idx] < '0' || data[idx] > '9') {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}

			if (i >= convertedNumericType.getDigits10()) {
				if (value > ((convertedNumericType.getMaxValue() - (data[idx] - '0')) / 10)) {
					throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
				}
			}

			value = (10 * value) + (data[idx] - '0');
		}

		return value;
	}

	public short validateUnsignedAsciiIntegralByte(int length, int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to short
		short ret = MessageValidator.copyUnsignedAsciiIntegralByteToSignedBinaryIntegralShort(length, message, offset);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public char validateUnsignedAsciiIntegralShort(int length, int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to char
		char ret = MessageValidator.copyUnsignedAsciiIntegralShortToSignedBinaryIntegralChar(length, message, offset);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public char validateUnsignedAsciiIntegralShort(int length) throws MiddlewareException {
		return validateUnsignedAsciiIntegralShort(length, null);
	}

	public long validateUnsignedAsciiIntegralInt(int length, int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to int
		long ret = MessageValidator.copyUnsignedAsciiIntegralIntToSignedBinaryIntegralLong(length, message, offset);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public long validateUnsignedAsciiIntegralLong(int length, int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to long
		long ret = MessageValidator.copyUnsignedAsciiIntegralLongToSignedBinaryIntegralLong(length, message, offset);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	/**
	 * The ASCII text is parsed with the unsigned long limits, whatever its length.
	 */
	public long validateUnsignedAsciiIntegral(int length, int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to long
		long ret = MessageValidator.copyUnsignedAsciiIntegralLongToSignedBinaryIntegralLong(length, message, offset);

		// Return saved offset if requested
		if (null != savedOffset) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public long validateUnsignedAsciiIntegral(int length) throws MiddlewareException {
		return validateUnsignedAsciiIntegral(length, null);
	}

	/**
	 * endian is not used, because ASCII decimal has no byte order.
	 */
	public short validateUnsignedAsciiIntegralByte(int length, long lower, long upper, MessageHandler.Endian endian,
			int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to short
		short ret = MessageValidator.copyUnsignedAsciiIntegralByteToSignedBinaryIntegralShort(length, message, offset);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += length;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public char validateUnsignedAsciiIntegralShort(int length, long lower, long upper, int savedOffset[])
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to char
		char ret = MessageValidator.copyUnsignedAsciiIntegralShortToSignedBinaryIntegralChar(length, message, offset);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += length;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateUnsignedAsciiIntegralInt(int length, long lower, long upper, int savedOffset[])
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to int
		long ret = MessageValidator.copyUnsignedAsciiIntegralIntToSignedBinaryIntegralLong(length, message, offset);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += length;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateUnsignedAsciiIntegralLong(int length, long lower, long upper, int savedOffset[])
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to long
		long ret = MessageValidator.copyUnsignedAsciiIntegralLongToSignedBinaryIntegralLong(length, message, offset);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Return saved offset if requested
			if (savedOffset != null) {
				savedOffset[0] = offset;
			}

			// Update offset
			offset += length;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public void validateUnsignedAsciiIntegralCopy(int length, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Store copied value if requested
		if (null != copyBuffer) {
			// The ASCII characters are copied without checking that they are digits.
			System.arraycopy(message, offset, copyBuffer, copyOffset, length);
		}

		// Update offset
		offset += length;
	}

	public short validateUnsignedAsciiIntegralByteCopy(int length, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to short
		short ret = MessageValidator.copyUnsignedAsciiIntegralByteToSignedBinaryIntegralShort(length, message, offset);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, length);
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public char validateUnsignedAsciiIntegralShortCopy(int length, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to char
		char ret = MessageValidator.copyUnsignedAsciiIntegralShortToSignedBinaryIntegralChar(length, message, offset);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, length);
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public long validateUnsignedAsciiIntegralIntCopy(int length, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to int
		long ret = MessageValidator.copyUnsignedAsciiIntegralIntToSignedBinaryIntegralLong(length, message, offset);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, length);
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public long validateUnsignedAsciiIntegralLongCopy(int length, byte copyBuffer[], int copyOffset)
			throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to long
		long ret = MessageValidator.copyUnsignedAsciiIntegralLongToSignedBinaryIntegralLong(length, message, offset);

		// Store copied value if requested
		if (null != copyBuffer) {
			System.arraycopy(message, offset, copyBuffer, copyOffset, length);
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public short validateUnsignedAsciiIntegralByteCopy(int length, long lower, long upper, byte copyBuffer[],
			int copyOffset) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to short
		short ret = MessageValidator.copyUnsignedAsciiIntegralByteToSignedBinaryIntegralShort(length, message, offset);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, length);
			}

			// Update offset
			offset += length;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public char validateUnsignedAsciiIntegralShortCopy(int length, long lower, long upper, byte copyBuffer[],
			int copyOffset) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to char
		char ret = MessageValidator.copyUnsignedAsciiIntegralShortToSignedBinaryIntegralChar(length, message, offset);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, length);
			}

			// Update offset
			offset += length;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateUnsignedAsciiIntegralIntCopy(int length, long lower, long upper, byte copyBuffer[],
			int copyOffset) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to int
		long ret = MessageValidator.copyUnsignedAsciiIntegralIntToSignedBinaryIntegralLong(length, message, offset);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, length);
			}

			// Update offset
			offset += length;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	public long validateUnsignedAsciiIntegralLongCopy(int length, long lower, long upper, byte copyBuffer[],
			int copyOffset) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to long
		long ret = MessageValidator.copyUnsignedAsciiIntegralLongToSignedBinaryIntegralLong(length, message, offset);

		// Validate range
		if (ret >= lower && ret <= upper) {
			// Store copied value if requested
			if (null != copyBuffer) {
				System.arraycopy(message, offset, copyBuffer, copyOffset, length);
			}

			// Update offset
			offset += length;

			return ret;
		}

		// Value is not in range
		throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
	}

	// Signed Integrals

	/**
	 * Converts an ASCII integral (byte length) to a binary integral (byte).
	 * 
	 * @param length
	 *            Number of ASCII characters.
	 * @param data
	 *            Byte array containing ASCII integral data.
	 * @param offset
	 *            Offset within the byte array of ASCII data.
	 * @return Signed binary integral (byte) converted from ASCII.
	 * @throws MiddlewareException
	 */
	private static byte copySignedAsciiByteIntegralToSignedBinaryIntegralByte(int length, byte data[], int offset)
			throws MiddlewareException {
		ConvertedNumericType convertedNumericType = ConvertedNumericType.SignedByte;

		boolean negative = false;

		// Calculate ASCII data value
		byte value = 0;
		for (int i = 0; i < length; i++) {
			int idx = i + offset;

			// A sign is accepted only as the first character. A leading '+' is simply skipped,
			// while '-' is recorded and applied after all digits are read.
			if ('+' == data[idx] || '-' == data[idx]) {
				if (i > 0) {
					throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
				} else if ('-' == data[idx]) {
					negative = true;
				}
			} else if (data[idx] < '0' || data[idx] > '9') {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			} else {
				// The position i counts the sign character too. With a leading sign, the overflow
				// check therefore starts one digit earlier than for an unsigned string.
				if (i >= convertedNumericType.getDigits10()) {
					if (value > ((convertedNumericType.getMaxValue() - (data[idx] - '0')) / 10)) {
						throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
					}
				}

				value = (byte) ((10 * value) + (data[idx] - '0'));
			}
		}

		// The magnitude is built as a positive number and negated at the end. The overflow check
		// compares against the positive maximum.
		if (negative) {
			value *= -1;
		}

		return value;
	}

	/**
	 * Converts an ASCII integral (short length) to a binary integral (short).
	 * 
	 * @param length
	 *            Number of ASCII characters.
	 * @param data
	 *            Byte array containing ASCII integral data.
	 * @param offset
	 *            Offset within the byte array of ASCII data.
	 * @return Signed binary integral (short) converted from ASCII.
	 * @throws MiddlewareException
	 */
	private static short copySignedAsciiIntegralShortToSignedBinaryIntegralShort(int length, byte data[], int offset)
			throws MiddlewareException {
		ConvertedNumericType convertedNumericType = ConvertedNumericType.SignedShort;

		boolean negative = false;

		// Calculate ASCII data value
		short value = 0;
		for (int i = 0; i < length; i++) {
			int idx = i + offset;

			if ('+' == data[idx] || '-' == data[idx]) {
				if (i > 0) {
					throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
				} else if ('-' == data[idx]) {
					negative = true;
				}
			} else if (data[idx] < '0' || data[idx] > '9') {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			} else {
				if (i >= convertedNumericType.getDigits10()) {
					if (value > ((convertedNumericType.getMaxValue() - (data[idx] - '0')) / 10)) {
						throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
					}
				}

				value = (short) ((10 * value) + (data[idx] - '0'));
			}
		}

		if (negative) {
			value *= -1;
		}

		return value;
	}

	/**
	 * Converts an ASCII integral (int length) to a binary integral (int).
	 * 
	 * @param length
	 *            Number of ASCII characters.
	 * @param data
	 *            Byte array containing ASCII integral data.
	 * @param offset
	 *            Offset within the byte array of ASCII data.
	 * @return Signed binary integral (int) converted from ASCII.
	 * @throws MiddlewareException
	 */
	private static int copySignedAsciiIntegralIntToSignedBinaryIntegralInt(int length, byte data[], int offset)
			throws MiddlewareException {
		ConvertedNumericType convertedNumericType = ConvertedNumericType.SignedInt;

		boolean negative = false;

		// Calculate ASCII data value
		int value = 0;
		for (int i = 0; i < length; i++) {
			int idx = i + offset;

			if ('+' == data[idx] || '-' == data[idx]) {
				if (i > 0) {
					throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
				} else if ('-' == data[idx]) {
					negative = true;
				}
			} else if (data[idx] < '0' || data[idx] > '9') {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			} else {
				if (i >= convertedNumericType.getDigits10()) {
					if (value > ((convertedNumericType.getMaxValue() - (data[idx] - '0')) / 10)) {
						throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
					}
				}

				value = (int) ((10 * value) + (data[idx] - '0'));
			}
		}

		if (negative) {
			value *= -1;
		}

		return value;
	}

	/**
	 * Converts an ASCII integral (long length) to a binary integral (long).
	 * 
	 * @param length
	 *            Number of ASCII characters.
	 * @param data
	 *            Byte array containing ASCII integral data.
	 * @param offset
	 *            Offset within the byte array of ASCII data.
	 * @return Signed binary integral (long) converted from ASCII.
	 * @throws MiddlewareException
	 */
	private static long copySignedAsciiIntegralLongToSignedBinaryIntegralLong(int length, byte data[], int offset)
			throws MiddlewareException {
		ConvertedNumericType convertedNumericType = ConvertedNumericType.SignedLong;

		boolean negative = false;

		// Calculate ASCII data value
		long ret = 0;
		for (int i = 0; i < length; i++) {
			int idx = i + offset;

			if ('+' == data[idx] || '-' == data[idx]) {
				if (i > 0) {
					throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
				} else if ('-' == data[idx]) {
					negative = true;
				}
			} else if (data[idx] < '0' || data[idx] > '9') {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			} else {
				if (i >= convertedNumericType.getDigits10()) {
					if (ret > ((convertedNumericType.getMaxValue() - (data[idx] - '0')) / 10)) {
						throw new MiddlewareException(StatusCode.STATUS_CODE_OUT_OF_RANGE);
					}
				}

				// The result is accumulated in a long, so the overflow test above is the only
				// guard for a long result.
				ret = 10 * ret + (data[idx] - '0');
			}
		}

		// Negation happens only once, after the whole field has been read. "-" followed by no
		// digits gives 0.
		if (negative) {
			ret *= -1;
		}

		return ret;
	}

	/**
	 * The field may include a leading sign, and length counts it.
	 */
	public byte validateSignedAsciiIntegralByte(int length, int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to byte
		byte ret = MessageValidator.copySignedAsciiByteIntegralToSignedBinaryIntegralByte(length, message, offset);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public short validateSignedAsciiIntegralShort(int length, int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to short
		short ret = MessageValidator.copySignedAsciiIntegralShortToSignedBinaryIntegralShort(length, message, offset);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public int validateSignedAsciiIntegralInt(int length, int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to int
		int ret = MessageValidator.copySignedAsciiIntegralIntToSignedBinaryIntegralInt(length, message, offset);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

	public long validateSignedAsciiIntegralLong(int length, int savedOffset[]) throws MiddlewareException {
		// Validate sufficient data exists
		if (offset - initialOffset + length > this.length) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		// Convert ASCII data to long
		long ret = MessageValidator.copySignedAsciiIntegralLongToSignedBinaryIntegralLong(length, message, offset);

		// Return saved offset if requested
		if (savedOffset != null) {
			savedOffset[0] = offset;
		}

		// Update offset
		offset += length;

		// Return value
		return ret;
	}

}

package com.ralnotro.middleware.fieldtypes;

import java.nio.charset.StandardCharsets;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.misc.ByteUtils;

/**
 * 
 * The BinaryString is stored the same way as a simple String
 * only ActivMQ treats the type as a set of bytes instead of as characters
 * 
 */
public class BinaryString extends BaseFieldType implements Comparable<BinaryString> {
	
	/**
	 * Reserved buffer size length, when the object wants
	 * to *reserve* memory for possible future set()s
	 * ( i.e. makes no sense to allocate only 5 bytes if you
	 *  will end up setting a few hundreds, so if the object
	 *  size is less then RESERVED_BUFFER_SIZE it allocates 
	 *  more memory ) 
	 */
	private static final int RESERVED_BUFFER_SIZE = 32;

	/**
	 * Internal storage buffer, all the data is stored here
	 */
    private byte data[] = new byte[RESERVED_BUFFER_SIZE];

    /**
     * Actual data size
     */
    private int size;

    /**
     * FIELD_TYPE constant type
     */
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_BINARY_STRING;

    /**
     * Default BinaryString constructor, creates reserved buffer
     */
    public BinaryString() {
	}

    @Override
	public short getType() {
        return FIELD_TYPE;
    }

    /**
     * Constructs BinaryString from the IFieldType fieldType
     * 
     * @param fieldType field type
	 * @throws MiddlewareException If the object cannot be initialised
     */
    public BinaryString(IFieldType fieldType) throws MiddlewareException {
    	this();
        assign(fieldType);
    }

    /**
     *  Constructs object from the fromString.
     * Important note: all the symbols of fromString including \n, \r
     * and '\0' are taken into account!
     * 
     *  @param fromString string to make binary string from
	 * @throws MiddlewareException If the data cannot be initialised
    */
    public BinaryString(String fromString) throws MiddlewareException {
    	this();
        fromString(fromString);
    }

    /**
     *  Constructs object from the byte array message, offset and size
     *  
     *  @throws MiddlewareException If the data cannot be initialised
     */
    public BinaryString(byte message[], int offset, int size) throws MiddlewareException {
    	this();
    	set(message, offset, size);
    }

    /**
     * Validates length and the serialized body of the object in the message, without actually deserializing it
     * 
     * @param messageValidator validator to use
     * @param serializedBodyOffset if valid, placed the offset of the body in there. if null, ignored
     * @param serializedBodyLength if valid, placed the length of the data contained in the length part. if null, ignored
     * 
     * @throws MiddlewareException if the serialized length is invalid
     */
    static public void validateSerializedLengthAndBody(MessageValidator messageValidator, int [] serializedBodyOffset, int [] serializedBodyLength) throws MiddlewareException {
        // The length prefix is a single unsigned byte limited to 1..255, so an empty or longer
        // body is rejected before any offsets are reported.
        int length = messageValidator.validateUnsignedBinaryIntegralByte(1, 255);

        if (serializedBodyLength != null) {
            serializedBodyLength[0] = length;
        }

        if (serializedBodyOffset != null) {
            serializedBodyOffset[0] = messageValidator.getOffset();
        }

        // The body bytes are checked after the offset is recorded, so serializedBodyOffset[0]
        // points at the first body byte, not at the length prefix.
        messageValidator.validateBytes(length);
    }

    @Override
	public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
        // The single-byte prefix cannot exceed 255, so maxSerializedBodyLength only narrows the
        // accepted range further.
        int size = messageValidator.validateUnsignedBinaryIntegralByte(1, maxSerializedBodyLength);
        int offset = messageValidator.validateBytes(size);
        
        set(messageValidator.getMessage(), offset, size);
    }
    
    @Override
	public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException {
    	// Passes the largest 32-bit unsigned value, so only the one-byte prefix range limits the
    	// length.
    	deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }
    
    @Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException  {
        // Reads the same length-prefixed form as deserializeLengthAndBody.
        int size = messageValidator.validateUnsignedBinaryIntegralByte(1, maxSerializedBodyLength);
        int offset = messageValidator.validateBytes(size);
        
        set(messageValidator.getMessage(), offset, size);
    }

    /**
     * Sets object data from the serializedBody, offset into this Stream and size
     * 
     * @param serializedBody buffer holding the serialized body
     * @param serializedBodyOffset offset into the buffer this stream
     * @param serializedBodyLength size in the buffer this string
     * @throws MiddlewareException If the serializedBodyLength is not between 1 and 255
     */
    public void deserializeBody(byte[] serializedBody, int serializedBodyOffset, int serializedBodyLength) throws MiddlewareException {
        int[] size = new int[1];
        int[] offset = new int[1];

        // The helper only validates the length; the returned offset is relative, so the caller's
        // serializedBodyOffset is added below.
        deserializeBody(serializedBody, serializedBodyLength, offset, size);
        set(serializedBody, offset[0] + serializedBodyOffset, size[0]);
    }

    void deserializeBody(byte serializedBody[], int serializedBodyLength, int [] offset, int size[]) throws MiddlewareException {
        // Rejects 0 and anything above 255, matching what the one-byte length prefix can carry.
        if (!isValidSerializedBodyLength(serializedBodyLength)) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        offset[0] = 0;
        size[0] = serializedBodyLength;
    }

    /**
     * Returns true if serializedBodyLength is greater then 0 and less or equals than 255
     * 
     * @param serializedBodyLength serializedBodyLength
     * @return true if serializedBodyLength is greater then 0 and less or equals than 255
     */
    private boolean isValidSerializedBodyLength(int serializedBodyLength) {
        return serializedBodyLength > 0 && serializedBodyLength <= 255;
    }
    
    /**
     * Sets this data from the byte array message, offset into it and size
     * 
     * @param message message
     * @param offset offset into the buffer this stream
     * @param size size in the buffer this string
     * @throws MiddlewareException If the size is 0
     */
    public void set(byte []message, int offset, int size) throws MiddlewareException {
        // An empty value cannot be serialized because the length prefix starts at 1, so it is
        // refused here too.
        if (0 == size) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // The buffer is reallocated only when size exceeds its current length; smaller values
        // reuse the existing array, so bytes past size may hold stale data from an earlier set().
        if (size > Math.max(data.length, RESERVED_BUFFER_SIZE)) {
            // Recalculate allocated memory size 
            // ( if we need this much memory let's allocate more memory and reuse it )
            int allocatedSize = 4 * ((Math.max(data.length + data.length / 2, size) - 1) / 4 + 1);
            data = new byte[allocatedSize];
        }

        System.arraycopy(message, offset, data, 0, size);
        this.size = size;
        // Marks the field initialized only after the copy succeeds; if arraycopy throws, the
        // previous size stays but data may already point to a new array.
        isInitialized = true;
    }

    private static final char[] hexDigitList = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'        
    };
        
    /**
     * Returns the bytes as a "0x"-prefixed string of lowercase hex digits ( 0xaabb0a11 )
     */
    @Override
	public String toString() {
        if (!isInitialized()) {
            return "[NotInitialized]";
        }
        
        StringBuilder sb = new StringBuilder("0x");
        for (int i = 0; i < size; i++) {
            // The mask after the shift strips sign extension from negative bytes, so 0xAB gives
            // digits 'a' and 'b' rather than an out-of-range index.
            sb.append(hexDigitList[(data[i] >> 4) & 0xf]);
            sb.append(hexDigitList[data[i] & 0xf]);
        }
        
        return sb.toString();
    }

    /**
     * Returns string object format of the raw data stored in the byte array.
     *
     * @param isHexFormat Returns default string representation ( hex format ) if it set to true
     * @return string object non-hex format.
     *
     */
    public String toString(boolean isHexFormat) {
        if (!isInitialized()) {
            return "[NotInitialized]";
        }
        
        if (isHexFormat) {
            return this.toString();
        }
        else {
        	// Decodes with the platform default charset, so bytes that are not valid in that
        	// charset may not round-trip.
        	return new String(data, 0, size);
        }
    }

    /**
     * Returns byte at the position idx
     * 
     * @param idx position
     * @return byte
     */
    public byte byteAt(int idx) {
        // No bound check against size; indexes between size and the buffer length return leftover
        // bytes.
        return data[idx];
    }

    /**
     * Returns this data size
     * 
     * @return this data size
     */
    public int getSize() {
        return size;
    }
    
    /**
     * Returns data array
     * 
     * @return data array
     */
    public byte[] getData() {
		// Returns the internal buffer itself, which is usually longer than getSize(); callers must
		// read only the first getSize() bytes and any change affects this object.
		return data;
	}

    @Override
	public void assign(IFieldType fieldType) throws MiddlewareException {
        if (fieldType == this) {
            return;
        }
        
        // Only another BinaryString has this type code, which makes the cast below valid.
        if (getType() != fieldType.getType())  {
            throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
        }
        
        BinaryString assignFrom = (BinaryString) fieldType;
        
        isInitialized = assignFrom.isInitialized;
        size = assignFrom.size;
        
        // Copies the whole source buffer, not just size bytes, so the new buffer has the same
        // capacity as the source.
        data = new byte[assignFrom.data.length];
        System.arraycopy(assignFrom.data, 0, data, 0, assignFrom.data.length);
    }

    /**
     * Copies the contents of the message byte array by byte.
     * Important note: all the symbols of message including \n, \r
     * and '\0' are taken into account!
     * 
     */
    @Override
	public void fromString(MessageValidator messageValidator) throws MiddlewareException {
    	String[] hexadecimalSet = { "0x", "0X" };
    	boolean hexString = true;
    	
    	// Check if this is the hexadecimal byte string
    	byte[] copyBuffer = new byte[hexadecimalSet[0].length()];
    	try {
    		// If fewer than two bytes are available, the value is taken as raw bytes instead of
    		// hex.
    		messageValidator.validateBytesCopy(hexadecimalSet[0].length(), copyBuffer, 0); 
    	} catch (MiddlewareException ex) {
    		hexString = false;
    	}
    	
    	String prefix = new String(copyBuffer);
		if (hexString && (prefix.startsWith(hexadecimalSet[0]) || prefix.startsWith(hexadecimalSet[1]))) {
			// Create a field as array of bytes from its hexadecimal presentation
			StringBuilder field = new StringBuilder();

			while (!messageValidator.isEndOfMessage()) {
				// Each call reads one hex-encoded pair into a char; the chars are then encoded as
				// bytes below.
				char value = messageValidator.validateAsciiHexadecimalShort(MessageHandler.Endian.ENDIAN_LITTLE, null);
				field.append(value);
			}

			// Each decoded char holds one byte value, which ISO-8859-1 keeps as is.
			byte[] fieldBytes = field.toString().getBytes(StandardCharsets.ISO_8859_1);

			set(fieldBytes, 0, fieldBytes.length);

		} else {
	        // Use all symbols of the message
	        set(messageValidator.getMessage(), 0, messageValidator.getLength());
		}
    }

    @Override
	public String getFromStringFormat() {
        return "";
    }

    @Override
	public long getSerializedLength() {
        // One byte for the length prefix plus the body; an uninitialized field takes no space.
        return isInitialized() ? getMaxSerializedLength(size) : 0L;
    }

    /**
     * Returns max serialized bytes length
     * 
     * @param size this bytes size
     * @return max serialized bytes length
     */
    public long getMaxSerializedLength(long size) {
        return 1L + getMaxSerializedBodyLength(size);
    }

    @Override
	public void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        serialize(messageBuilder, maxSerializedBodyLength, data, size);
    }

    private void serialize(MessageBuilder messageBuilder, long maxSerializedBodyLength, byte[] data, int size) throws MiddlewareException {
        long serializedBodyLength = getMaxSerializedBodyLength(size);
        
        // Size 0, a body over 255 bytes, or a body over the caller's limit all fail with the same
        // status code.
        if ((0 != size) && 
        	(serializedBodyLength <= 255) && 
        	(serializedBodyLength <= maxSerializedBodyLength)) {

            // Writes the body length as one unsigned byte, which the 255 check above keeps in
            // range.
            messageBuilder.appendUByte((short)serializedBodyLength);
            messageBuilder.appendBytes(data, 0, size);
        }
        else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
    }

    /**
     * Returns max serialized body length
     * 
     * @param size this bytes size
     * @return max serialized body length
     */
    public long getMaxSerializedBodyLength(long size) {
    	// The body is the raw bytes with no extra encoding, so its length equals the byte count.
    	return size;
    }

    public void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
        if (!isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        serializeLengthAndBody(messageBuilder, maxSerializedBodyLength, data, size);
    }

    private void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength, byte[] data, int size) throws MiddlewareException {
        serialize(messageBuilder, maxSerializedBodyLength, data, size);
    }

    @Override
	public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
    	serializeLengthAndBody(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }
    
    @Override
	public int compareTo(BinaryString rhs) {
    	int result = 0;
        if (!isInitialized()) {
        	// Uninitialized values sort before initialized ones, and two uninitialized values
        	// compare equal.
        	result = !rhs.isInitialized() ? 0 : -1;
        }
        else if (!rhs.isInitialized()) {
            result = 1;
        }
        else {
        	// Compares only the first size bytes of each buffer, so leftover buffer capacity does
        	// not affect ordering.
        	result = ByteUtils.compare(data, size, rhs.data, rhs.size);
        }
        return result;
    }
    
	@Override
	public int hashCode() {
		// Every uninitialized value hashes to 0, which agrees with equals treating them as equal.
		if (!isInitialized()) {
			return 0;
		}
		// Hash only the used bytes, so equal contents give equal hashes
		return ByteUtils.hashCode(data, size);
	}
	
	@Override
    public boolean equals(Object obj) {
    	if (this == obj) {
			return true;
		}
		// Requires the exact same class, so a subclass instance is never equal to a BinaryString.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		
		return (compareTo((BinaryString)obj) == 0);
	} 
}

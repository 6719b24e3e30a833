package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageHandler.Endian;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.compressors.CompressorHelper;
import com.ralnotro.middleware.compressors.ICompressor;
import com.ralnotro.middleware.compressors.ZlibCompressor;
import com.ralnotro.middleware.misc.ByteUtils;

/**
 * Blob
 * 
 * Blob field type
 * Format: <Length><SizeWhenDecompressed><Data>
 */
public class Blob extends BaseFieldType implements Comparable<Blob> {
    
    /**
     * Type ID of this field.
     */
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_BLOB;
    
    @Override
    public short getType() { return FIELD_TYPE; }
    /**
     * Instantiates a default blob field.
     */
    public Blob() {
    }

    /**
     * Instantiates a blob using the specified field.
     * 
     * @param field The field to construct this blob with.
     * 
     * @throws MiddlewareException Thrown if the field is not a blob.
     */
    public Blob(IFieldType field) throws MiddlewareException {
    	//	Initialize value
    	//
    	this();
    	
    	//	Perform assignment
    	//
    	this.assign(field);
    }
    
    /**
     * Instantiates a blob using the specified data and size.
     * 
     * @param data The data for this blob to contain.
     * @param size The size of this blob.
     * 
     * @throws MiddlewareException 
     */
    public Blob(byte[] data, int size) throws MiddlewareException {
    	//	Initialize members
    	//
    	allocatedSizeCompressed = 0;
    	allocatedSizeDecompressed = 0;
    	
    	//	Set the incoming values
    	//
        set(data, size);
    }

    private int size;
    private byte[] data;
    private int sizeCompressed;
    private int sizeWhenDecompressed;
    private byte[] dataDecompressed;
    private byte[] dataCompressed;
    private int allocatedSizeCompressed;
    private int allocatedSizeDecompressed;
    private int sizeDecompressed;

    //  By default use ZLIB compressor.
    //
    ICompressor compressor = new ZlibCompressor();

    /**
     * Compresses the blob data and, if allowed, makes the compressed form
     * the data to be transferred.
     * 
     * @throws MiddlewareException Thrown if an error occurs during the compression.
     */
    private void compress(boolean shouldSerializeCompressed, boolean shouldForceSerializeCompressed) throws MiddlewareException {
    	//	Compress the current data
    	//
        compress();

        //  Only data that is not already held compressed can be switched
        //  to its compressed form.
        //
        if (0 == sizeWhenDecompressed) {
            /**
               * Transfer the buffer as compressed only if:
               *  1/ compression is allowed && the compression size is less than decompressed size
               *    (there will be no point in transfering a larger buffer).
               *  or
               *  2/ it is forced to be compressed.
               */
            if ((shouldSerializeCompressed && sizeCompressed < sizeDecompressed) || shouldForceSerializeCompressed) {
                data = dataCompressed;
                size = sizeCompressed;
                sizeWhenDecompressed = sizeDecompressed;
            }
        }
    }

    /**
     * Compresses the blob data.
     * 
     * @throws MiddlewareException Thrown if an error occurs during compression.
     */
    void compress() throws MiddlewareException {
        if (!this.isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        //  If we are already compressed, no need to compress again
        //
        if (0 == sizeCompressed) {
            //  First thing would be to determine whether our destination buffer is large enough to hold the compressed data.
            //
            int sizeCompressed = CompressorHelper.ACTIV_COMPRESS_GET_DESTINATION_BUFFER_LENGTH(sizeDecompressed);

            //  If we have enough room, proceed with compression, otherwise resize the buffer
            //
            if (sizeCompressed > allocatedSizeCompressed) {
                int allocatedSize = 4 * (((Math.max(allocatedSizeCompressed + (allocatedSizeCompressed / 2), sizeCompressed) - 1) / 4) + 1);
                
                //	Create the new buffer
                //
                byte[] allocated = null;
                if (0 != allocatedSizeCompressed) {
                	//	Allocate a new array and set it
                	//
                	allocated = new byte[allocatedSize];
                	
                	//	Copy bytes
                	//
                	System.arraycopy(dataCompressed, 0, allocated, 0, dataCompressed.length);
                	
                } else {
                	//	Allocate a new array and set it
                	//
                	allocated = new byte[allocatedSize];
                }
                
                //	Reset the members
                //
                allocatedSizeCompressed = allocatedSize;
                dataCompressed = allocated;
            }

            //  Perform the actual compression
            //
            int sizeCompressedTemp[] = new int[1];
            
            compress(dataDecompressed, sizeDecompressed, dataCompressed, allocatedSizeCompressed, sizeCompressedTemp);
            
            this.sizeCompressed = sizeCompressedTemp[0];
        }
    }

    /**
     * Helper compression method. Calls internal compression function.
     * 
     * @param source The data to compress.
     * @param sourceLength The length of the data to compress.
     * @param target The buffer receiving the compressed data.
     * @param targetSize The size of the target buffer.
     * @param targetLength Will contain the length of the compressed data.
     * @return The status of the compression.
     */
    StatusCode compress(byte[] source, int sourceLength, byte[] target, int targetSize, int[] targetLength) {
         //	Just call compress
         //
         return compressor.compress(target, 0, targetSize, source, 0, sourceLength, targetLength);
    }

    /**
     * Gets the blob data.
     * 
     * @param dataLength Will be set to the size of the blob data.
     * @return The blob data.
     * @throws MiddlewareException Thrown if the blob is not initialized or the decompression fails.
     */
    public byte[] get(int[] dataLength) throws MiddlewareException {
        this.decompress();

        dataLength[0] = sizeDecompressed;

        return dataDecompressed;
    }

    /**
     * Prepares the blob to be used by the application.
     * 
     * @throws MiddlewareException Thrown if the blob is not initialized or the decompression fails.
     */
    private void decompress() throws MiddlewareException {
        if (!this.isInitialized()) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        //  If we are already decompressed, no need to decompress again.
        //
        if (0 == sizeDecompressed) {
            if (sizeWhenDecompressed > allocatedSizeDecompressed) {
                int allocatedSize = 4 * (((Math.max(allocatedSizeDecompressed + (allocatedSizeDecompressed / 2), sizeWhenDecompressed) - 1) / 4) + 1);

                //	Create the new buffer
                //
                byte[] allocated = null;
                if (0 != allocatedSizeDecompressed) {
                	//	Allocate a new array and set it
                	//
                	allocated = new byte[allocatedSize];
                	
                	//	Copy bytes
                	//
                	if (null != dataDecompressed) {
                    	System.arraycopy(dataDecompressed, 0, allocated, 0, dataDecompressed.length);
                	}
                	
                } else {
                	//	Allocate a new array and set it
                	//
                	allocated = new byte[allocatedSize];
                }
                
                //	Assign
                //
                allocatedSizeDecompressed = allocatedSize;
                dataDecompressed = allocated;
            }

            //  Perform the actual decompression
            //
            int targetLength[] = new int[1];
            decompress(dataCompressed, sizeCompressed, dataDecompressed, allocatedSizeDecompressed, targetLength);
            sizeDecompressed = targetLength[0];
        }
    }

    /**
     * Helper method to decompress the data.
     * 
     * @param source The compressed data.
     * @param sourceLength The length of the compressed data.
     * @param target The buffer receiving the decompressed data.
     * @param targetSize The size of the target buffer.
     * @param targetLength Will contain the length of the decompressed data.
     * @throws MiddlewareException Thrown if there is a decompression error.
     */
    void decompress(byte[] source, int sourceLength, byte[] target, int targetSize, int[] targetLength) throws MiddlewareException {
        StatusCode statusCode = compressor.decompress(target, 0, targetSize, source, 0, sourceLength, targetLength);

        if (statusCode != StatusCode.STATUS_CODE_SUCCESS) {
            throw new MiddlewareException(statusCode);
        }
    }

    /**
     * Sets the blob data from uncompressed bytes, then compresses it.
     * 
     * @param data The data for this blob to use.
     * @param size The size of the blob data.
     */
    private void set(byte[] data, int size) throws MiddlewareException {
        set(data, 0, size, 0);
        compress(true, false);
    }

    /**
     * Sets the blob data.
     * 
     * @param message The field data.
     * @param offset The offset into the field data.
     * @param size The size of the blob data.
     * @param sizeWhenDecompressed The size the blob data will be, when decompressed.
     */
    private void set(byte[] message, int offset, int size, int sizeWhenDecompressed) throws MiddlewareException {
        if (0 == size || sizeWhenDecompressed < 0) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        if (0 == sizeWhenDecompressed) {
            if (size > allocatedSizeDecompressed) {
                int allocatedSize = 4 * (((Math.max(allocatedSizeDecompressed + (allocatedSizeDecompressed / 2), size) - 1) / 4) + 1);

                //	Allocate a new array and set it
                //
            	byte[] allocated = new byte[allocatedSize];
            	
            	//	Assign
            	//
                allocatedSizeDecompressed = allocatedSize;
                dataDecompressed = allocated;
            }

            //	Performs the copy
            //
            System.arraycopy(message, offset, dataDecompressed, 0, size);
            sizeDecompressed = size;
            sizeCompressed = 0;

            this.data = dataDecompressed;
            this.size = size;
            this.sizeWhenDecompressed = sizeWhenDecompressed;
            this.isInitialized = true;
        } else {
            if (size > allocatedSizeCompressed) {
                int allocatedSize = 4 * (((Math.max(allocatedSizeCompressed + (allocatedSizeCompressed / 2), size) - 1) / 4) + 1);

                //	Allocate a new array and set it
                //
            	byte[] allocated = new byte[allocatedSize];
            	
            	//	Assign
            	//
                allocatedSizeCompressed = allocatedSize;
                dataCompressed = allocated;
            }

            //	Performs the copy
            //
            System.arraycopy(message, offset, dataCompressed, 0, size);

            sizeCompressed = size;
            sizeDecompressed = 0;

            this.data = dataCompressed;
            this.size = size;
            this.sizeWhenDecompressed = sizeWhenDecompressed;
            this.isInitialized = true;
        }
    }

	/** 
	* (non-Javadoc)
	* @see com.ralnotro.middleware.fieldtypes.IFieldType#deserializeLengthAndBody(com.ralnotro.middleware.activbase.MessageValidator)
	*/
	public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException {
		this.deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
	}

	/**
	* Deserializes the length and body of this field, up to the specifed maximum size.
	* 
	* @param messageValidator The {@link MessageValidator} to use when deserializing this field.
	* @param maxSerializedLengthAndBody The maximum size of the body of this field, when serialized.
    * @throws MiddlewareException Thrown if there is a deserialization error. 
	*/
	public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedLengthAndBody) throws MiddlewareException {
		// Read the length of the serialized body
		//
		long serializedBodyLength = messageValidator.validateUnsignedBinaryIntegralInt(5, maxSerializedLengthAndBody, Endian.ENDIAN_LITTLE);
		long dataLength = serializedBodyLength - 4;

		// Read the size of the uncompressed blob, and set it.
		//
		long sizeWhenDecompressed = messageValidator.validateUnsignedBinaryIntegralInt(Endian.ENDIAN_LITTLE);

		//	Point past the blob data and store it
		//
        int	offset = messageValidator.validateBytes((int)dataLength);
        set(messageValidator.getMessage(), offset, (int)dataLength, (int)sizeWhenDecompressed);
	}

	/**
	 * Deserializes a field from the buffer.  Deserializes only the body, not
	 * the length.
	 * 
     * @param serializedBody The buffer to get the member data from.
     * @param serializedBodyOffset The offset of the body in the buffer.
	 * @param serializedBodyLength The size of the buffer data to use.
     * @throws MiddlewareException Thrown if there is a deserialization error.
	 */
	public void deserializeBody(byte[] serializedBody, int serializedBodyOffset, int serializedBodyLength) throws MiddlewareException {
        int[] size = new int[1];
        int[] sizeWhenDecompressed = new int[1];
        int[] offset = new int[1];

        deserializeBody(serializedBody, serializedBodyOffset, serializedBodyLength, offset, size, sizeWhenDecompressed);
        set(serializedBody, offset[0] + serializedBodyOffset, size[0], sizeWhenDecompressed[0]);
	}

	/**
	 * Deserializes a field from the buffer. Deserializes only the body, not the
	 * length.
	 * 
     * @param serializedBody The buffer to get the member data from.
     * @param serializedBodyOffset The offset of the body in the buffer.
	 * @param serializedBodyLength The size of the buffer data to use.
     * @param offset Will contain the offset, relative to the body, where the blob data was found.
     * @param size Will contain the size of the blob data.
     * @param sizeWhenDecompressed Will contain the uncompressed size of the blob data.
     * @throws MiddlewareException Thrown if there is a deserialization error.
	 */
	void deserializeBody(byte[] serializedBody, int serializedBodyOffset, int serializedBodyLength, int[] offset, int [] size, int[] sizeWhenDecompressed) throws MiddlewareException {
        if (serializedBodyLength <= 4) {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        size[0] = serializedBodyLength - 4;

        sizeWhenDecompressed[0] = (int) MessageHandler.readLittleEndianToUInt(serializedBody, serializedBodyOffset);
        offset[0] = 4;
    }

    private static final char [] hexDigitList = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    
	/**
	 * Returns a human readable version of this Blob.
	 * 
	 * @see Object#toString()
	 */
	public String toString() {
		if (!isInitialized())
			return "[NotInitialized]";

        StringBuilder sb = new StringBuilder();

		sb.append("0x");
		
        for (int i = 0; i < 4; ++i) {
            sb.append(hexDigitList[(sizeWhenDecompressed >> ((i * 8) + 4)) & 0x0F]);
            sb.append(hexDigitList[(sizeWhenDecompressed >> (i * 8)) & 0x0F]);
        }

        sb.append(" ");

		sb.append("0x");
        for (int i = 0; i < size; ++i) {
            sb.append(hexDigitList[(data[i] >> 4) & 0x0F]);
            sb.append(hexDigitList[data[i] & 0x0F]);
        }
		
		return sb.toString();
	}

	/**
	 * Returns a human readable version of this Blob. If the format is not
     * in hex, it returns the string form of the data.
     * 
	 * @param isHexFormat
	 * @return The string representation of this blob.
	 * @throws MiddlewareException 
	 * 
	 */
	public String toString(boolean isHexFormat) throws MiddlewareException {
		if (!isInitialized())
			return "[NotInitialized]";
		
        if (isHexFormat) {
            return toString();
        }
        
        //	Decompress
        //
        this.decompress();

        //	Assign the blob data
        //
        return new String(this.dataDecompressed, 0, this.sizeDecompressed);
	}

	/**
	 * Asserts the value of the specified field to this field.
	 * 
	 * @param field The field data to assign to this blob.
	 * @throws MiddlewareException Thrown if the field is not the blob type.
	 */
	public void assign(IFieldType field) throws MiddlewareException {
		if (field == this)
			return;
		
		if (getType() != field.getType())
			throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
		
		//	Perform assignment
		//
		Blob rhs = (Blob)field;
        
        isInitialized = rhs.isInitialized;
        size = rhs.size;
        sizeCompressed = rhs.sizeCompressed;
        sizeWhenDecompressed = rhs.sizeWhenDecompressed;
        allocatedSizeCompressed = rhs.allocatedSizeCompressed;
        allocatedSizeDecompressed = rhs.allocatedSizeDecompressed;
        sizeDecompressed = rhs.sizeDecompressed;

        if (rhs.data != null) {
            this.data = new byte[rhs.data.length];
            System.arraycopy(rhs.data, 0, this.data, 0, rhs.data.length);
        }
        
        if (rhs.dataDecompressed != null) {
            this.dataDecompressed = new byte[rhs.dataDecompressed.length];
            System.arraycopy(rhs.dataDecompressed, 0, this.dataDecompressed, 0, rhs.dataDecompressed.length);
        }
        
        if (rhs.dataCompressed != null) {
            this.dataCompressed = new byte[rhs.dataCompressed.length];
            System.arraycopy(rhs.dataCompressed, 0, this.dataCompressed, 0, rhs.dataCompressed.length);
        }
	}

    /**
     * Convert format from string.
     * 
     * @see IFieldType#fromString(MessageValidator)
     */
    public void fromString(MessageValidator messageValidator) throws MiddlewareException { 
        boolean hex = true;
        String [] hexadecimalSet = { "0x", "0X" };
        
        byte[] copyBuffer = new byte[ hexadecimalSet[0].length() ];
        try {
            messageValidator.validateBytesCopy(hexadecimalSet[0].length(), copyBuffer, 0);
        } catch (MiddlewareException e) {
            hex = false;
        }
        
        String prefix = new String(copyBuffer);
        if (hex && (prefix.startsWith(hexadecimalSet[0]) || prefix.startsWith(hexadecimalSet[1]))) {
            long sizeWhenDecompressed = messageValidator.validateAsciiHexadecimalLong(Endian.ENDIAN_LITTLE, null);
            if (sizeWhenDecompressed < 0 || sizeWhenDecompressed > Integer.MAX_VALUE) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }

            messageValidator.validateBytes(1, 0x20, 0x20);

            messageValidator.validateBytesCopy( hexadecimalSet[0].length(), copyBuffer, 0);
            prefix = new String(copyBuffer);
            if (!prefix.startsWith(hexadecimalSet[0]) && !prefix.startsWith(hexadecimalSet[1])) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
            }

            if (messageValidator.isEndOfMessage()) {
            	throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
            }
            byte [] fieldBytes = new byte[ (messageValidator.getLength() - messageValidator.getOffset()) / 2];

            int idx = 0;
            while (!messageValidator.isEndOfMessage()) {
            	char value = messageValidator.validateAsciiHexadecimalShort(Endian.ENDIAN_LITTLE, null);
                fieldBytes[idx++] = (byte)value;
            }
            this.set(fieldBytes, 0, fieldBytes.length, (int)sizeWhenDecompressed);
        } else {
            this.set(messageValidator.getMessage(), 0, messageValidator.getLength(), 0);
        }
    }

    /**
     * @see IFieldType#fromString(MessageValidator)
     */
    public String getFromStringFormat() {
        return "";
    }

	/**
	 * Returns the number of transmitted bytes required to transfer the
     * specified number of bytes of blob data, including the length.
     * 
     * @param dataLength The length of blob data to know the transmitted length.
     * @return The serialized length.
	 */
	public long getMaxSerializedLength(long dataLength) {
		return 4 + getMaxSerializedBodyLength(dataLength);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnotro.middleware.fieldtypes.IFieldType#getSerializedLength()
	 */
	public long getSerializedLength() {
        return isInitialized() ? getMaxSerializedLength(size) : 0;
	}

	/**
	 * Returns the number of transmitted bytes required to transfer the body
     * of this field: the decompressed size followed by the blob data.
     * 
     * @param dataLength The length of the blob data.
     * @return The length of the serialized body.
	 */
	public long getMaxSerializedBodyLength(long dataLength) {
		return 4 + dataLength;
	}

	/**
	 * Writes the byte buffer of this blob.
	 * 
     * @param messageBuilder The buffer to write data to.
     * @param maxSize The maximum length of the serialized body.
     * 
     * @throws MiddlewareException Thrown if the blob is not initialized.
	 */
	public void serialize(MessageBuilder messageBuilder, long maxSize) throws MiddlewareException {
		if (!isInitialized())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		
		serialize(messageBuilder, maxSize, data, size, sizeWhenDecompressed);
	}

	/**
	 * 
	 * @param messageBuilder
	 * @param maxSize
	 * @param data
	 * @param size
	 * @param sizeWhenDecompressed
	 * @throws MiddlewareException
	 */
	private void serialize(MessageBuilder messageBuilder, long maxSize, byte[] data, int size, int sizeWhenDecompressed) throws MiddlewareException {
		long dataLength = getMaxSerializedBodyLength(size);
		
		if (0 == size || dataLength > maxSize) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}

		//	Append A Length
		//
		messageBuilder.appendUInt(dataLength, Endian.ENDIAN_LITTLE);

		//	Write out the size of the decompressed data for this blob. The
		//	receiver will use this information to decompress the data.
		//
		messageBuilder.appendUInt(sizeWhenDecompressed, Endian.ENDIAN_LITTLE);

		//	Add the data
		//
		messageBuilder.appendBytes(data, 0, size);
	}
	
	/** 
	 * @see com.ralnotro.middleware.fieldtypes.IFieldType#serializeLengthAndBody(com.ralnotro.middleware.activbase.MessageBuilder)
	 */
	public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException {
		serializeLengthAndBody(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
	}

	/** 
	 * @see com.ralnotro.middleware.fieldtypes.IFieldType#serializeLengthAndBody(com.ralnotro.middleware.activbase.MessageBuilder, long)
	 */
	public void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength) throws MiddlewareException {
		if (!isInitialized())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		
		serializeLengthAndBody(messageBuilder, maxSerializedBodyLength, data, size, sizeWhenDecompressed);
	}
	
	/**
	 * 
	 * @param messageBuilder
	 * @param maxSerializedBodyLength
	 * @param data
	 * @param size
	 * @param sizeWhenDecompressed
	 * @throws MiddlewareException
	 */
	private void serializeLengthAndBody(MessageBuilder messageBuilder, long maxSerializedBodyLength, byte[] data, int size, int sizeWhenDecompressed) throws MiddlewareException {
		//	Assign
		//
		serialize(messageBuilder, maxSerializedBodyLength, data, size, sizeWhenDecompressed);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnotro.middleware.fieldtypes.IFieldType#deserialize(com.ralnotro.middleware.activbase.MessageValidator, long)
	 */
	public void deserialize(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException {
		//	Validate the length
		//
		long length = messageValidator.validateUnsignedBinaryIntegralInt(5, maxSerializedBodyLength, Endian.ENDIAN_LITTLE);

		//	The blob data excludes the decompressed size
		//
		long dataLength = length - 4;

        // Read the size of the uncompressed blob, and set it.
        //
		long sizeWhenDecompressed = messageValidator.validateUnsignedBinaryIntegralInt(Endian.ENDIAN_LITTLE);

		//	Point past the blob data and store it
		//
        int	offset = messageValidator.validateBytes((int)dataLength);
        this.set(messageValidator.getMessage(), offset, (int)dataLength, (int)sizeWhenDecompressed);
	}
	
	/**
	 * Validates the length and body contained in the buffer for length bytes.
	 * @param messageValidator The message validator to use.
	 * @param serializedBodyOffset The offset (from the beginning of the message) where the body could be found.
	 * @param serializedBodyLength The size of the serialized body, in bytes.
	 * @throws MiddlewareException
	 */
	public static void validateSerializedLengthAndBody(MessageValidator messageValidator, int[] serializedBodyOffset, int[] serializedBodyLength) throws MiddlewareException {
		// Read the length of the serialized body
		//
		long bodyLength = messageValidator.validateUnsignedBinaryIntegralInt(5, 0xFFFFFFFFl, Endian.ENDIAN_LITTLE);
        if (null != serializedBodyLength) {
        	serializedBodyLength[0] = (int)bodyLength;
        }
        if (null != serializedBodyOffset) {
        	serializedBodyOffset[0] = messageValidator.getOffset();
        }

		// Point past the body
 		//
        messageValidator.validateBytes((int)bodyLength);
    }

	@Override
	public boolean equals(final Object that) {
		if (this == that) {
			return true;
		}
		if (that == null || that.getClass() != this.getClass()) {
			return false;
		}
		
		return compareTo((Blob) that) ==0;
	}

	@Override
	public int hashCode() {
		return isInitialized() ? ByteUtils.hashCode(data, size) : 0;
	}


	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final Blob that) {
		if (!isInitialized()) {
			return that.isInitialized() ? -1 : 0;
		} else if (!that.isInitialized()) {
			return 1;
		} else if ((sizeWhenDecompressed == 0) != (that.sizeWhenDecompressed == 0)) {
			return sizeWhenDecompressed > that.sizeWhenDecompressed ? 1 : -1;
		} else {
			return ByteUtils.compare(data, size, that.data, that.size);
		}
	}
}

/*
 * Holds a request id of up to 16 bytes together with an attribute byte and an end point address.
 * Equality and hashing use only the id bytes. The attribute bits tell a receiver whether to treat
 * a message as a request, a response or a plain message. Instances can be reset with initialize
 * for reuse, copied by reference with shallowCopy or by content with copyTo, and written out with
 * serialize. The port id accessors hold no state: setPortId does nothing and getPortId always
 * returns 0.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MiddlewareException;

public class RequestId {

	public static final byte MAX_LENGTH = 16;

	public static final byte ATTRIBUTE_NONE = (byte) 0x00;
	public static final byte ATTRIBUTE_ON = (byte) 0x01;
	public static final byte ATTRIBUTE_RESPONSE = (byte) 0x02;
	public static final byte ATTRIBUTE_USE_RESPONSE_ADDRESS = (byte) 0x04;

	private byte attributes;
	private byte[] requestId;
	/**
	 * -1 means no address has been set; initialize restores this value.
	 */
	private int endPointAddress = -1;

	/**
	 * Shared by every instance with an empty id, since a zero-length array has no bytes that could
	 * be changed.
	 */
	private final static byte[] ZERO_BYTE_ARRAY = new byte[0];

	public RequestId() {

		this.requestId = RequestId.ZERO_BYTE_ARRAY;
	}

	/**
	 * Keeps the caller's array itself, so later writes to that array change this id; lengths 0
	 * through 16 are accepted.
	 */
	public RequestId(final byte[] buffer) {
		if(buffer == null) {
			throw new IllegalArgumentException("Buffer should not be null.");
		}

		if(buffer.length > MAX_LENGTH) {
			throw new IllegalArgumentException("Buffer length should be less then 16");
		}                  

		this.requestId = buffer;
	}

	/**
	 * Sets request id to 4 byte 
	 * request id consistent with stored in ActivBase file for kernel calls
	 * 
	 * @param id
	 */
	public RequestId(final long id) {

		// Always four bytes, written little-endian from the low 32 bits of id.
		this.requestId = new byte[4];

		MessageHandler.writeLittleEndianFromUInt(id,this.requestId, 0);
	}

	public static RequestId generateEmptyRequestId() {

		return new RequestId();
	}

	public boolean equals(Object o) {

		// Attributes and end point address are ignored, so ids with equal bytes compare equal
		// whatever their attributes.
		if(this == o) return true;
		if(!(o instanceof RequestId)) return false;

		RequestId oRequestId = (RequestId)o;

		if(this.requestId.length != oRequestId.requestId.length){
			return false;
		}

		for(int i = 0; i < requestId.length; i++){
			if(this.requestId[i] != oRequestId.requestId[i]) {
				return false;
			}
		}

		return true;
	}

	public int hashCode() {

		int hashCode = 1;

		for(int i = 0; i < this.requestId.length; i++) {

			// Bytes are treated as unsigned: for {0x01, 0xFF}, 31*1+1 gives 32, then 32*31+255
			// gives 1247.
			hashCode = (31 * hashCode) + (0xff & this.requestId[i]); 
		}

		return hashCode;
	}

	/**
	 *	Get attributes
	 *
	 *	@return attributes
	 */
	public byte getAttributes() {
		return attributes;
	}

	/**
	 *	Set attributes
	 *
	 *	@param attributes - new value for attributes
	 */
	public void setAttributes(byte attributes) {
		this.attributes = attributes;
	}

	/**
	 *	Get requestId
	 *
	 *	@return requestId
	 */
	public byte[] getRequestId() {
		return requestId;
	}

	/**
	 *	Set requestId
	 *
	 *	@param buffer - new value for requestId
	 */
	public void setRequestId(final byte[] buffer) {
		if(buffer == null) {
			throw new IllegalArgumentException("Buffer should not be null.");
		}

		if(buffer.length > MAX_LENGTH) {
			throw new IllegalArgumentException("Buffer length should be less then 16");
		}                  

		this.requestId = buffer;
	}

	public void setRequestId(final byte[] buffer, int offset, byte length){   
		if(buffer == null){
			throw new IllegalArgumentException("Buffer should not be null.");
		}

		// Only the length is checked here; a bad offset makes System.arraycopy throw
		// IndexOutOfBoundsException.
		if(length > MAX_LENGTH){
			throw new IllegalArgumentException("Buffer length should be less then 16");
		}                  

		if(length == 0){

			this.requestId = RequestId.ZERO_BYTE_ARRAY;

		} else {

			// Unlike the single-argument setter, this copies the bytes, so the id does not share
			// the caller's buffer.
			this.requestId = new byte[length];

			System.arraycopy(buffer, offset, requestId, 0, length);

		}
	}

	/**
	 *	Get length
	 */
	public int getLength() {
		return this.requestId.length;
	}

	/**
	 *	Get EndPoint address
	 */
	public int getEndPointAddress() {
		return endPointAddress;
	}

	/**
	 *	Set EndPoint address
	 *
	 *	@param endPointAddress - new value for EndPoint address
	 */
	public void setEndPointAddress(int endPointAddress) {
		this.endPointAddress = endPointAddress;
	}

	public void setPortId(int portId){

		return;
	}

	public int getPortId() {

		return 0;
	}

	public String toString() {

		final StringBuilder sb = new StringBuilder();

		int idx = 0;

		while(idx < requestId.length) {

			// Two upper-case hex digits per byte, separated by spaces: {0x0A, 0xFF} gives "0A FF",
			// and an empty id gives "".
			sb.append(String.format("%02X", 0xFF & requestId[idx]));

			if(idx != requestId.length-1)
				sb.append(" ");

			idx++;
		}

		return sb.toString();
	}

	public void serialize(MessageBuilder messageBuilder) throws MiddlewareException {

		// Layout: the attribute byte, two little-endian 0xFFFF shorts, a length byte, then the id
		// bytes, so a 4-byte id takes 10 bytes.
		messageBuilder.appendUByte(attributes);
		messageBuilder.appendUShort('\uffff', MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendUShort('\uffff', MessageHandler.Endian.ENDIAN_LITTLE);

		messageBuilder.appendUByte((short)getLength());
		messageBuilder.appendBytes(getRequestId(), 0, getLength());
	}

	public void shallowCopy(RequestId requestId) {

		this.attributes = requestId.attributes;
		// The byte array is shared rather than copied, so a later copyTo into either object also
		// changes the other.
		this.requestId = requestId.requestId;
		this.endPointAddress = requestId.endPointAddress;		
	}

	public void copyTo(final RequestId copyTo) {

		// The target's array is reused when the lengths match and replaced only when they differ.
		if(this.requestId.length != copyTo.requestId.length) {

			final byte[] newArray = new byte[this.requestId.length];

			copyTo.requestId = newArray;
		}

		System.arraycopy(this.requestId, 0, copyTo.requestId, 0, this.requestId.length);

		copyTo.attributes = this.attributes;
		copyTo.endPointAddress = this.endPointAddress;	
	}

	public void initialize() {

		attributes = ATTRIBUTE_NONE;
		requestId = RequestId.ZERO_BYTE_ARRAY;
		endPointAddress = -1;
	}
}

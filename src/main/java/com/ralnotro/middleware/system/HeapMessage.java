/*
 * Growable byte buffer with a count of valid bytes, plus a request id, message type, status code
 * and source and destination addresses. The constructors either copy the caller's bytes or share
 * the array. copyTo and the copy constructor duplicate every field except the subject. append
 * grows the buffer by doubling, and reset reuses it.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;

public class HeapMessage
{
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("HeapMessage: [");

		sb.append("StatusCode: " + statusCode);
		sb.append(", MessageType: " + (int)messageType);
		// Only the first length bytes are printed, in hexadecimal.
		if(message != null)
		{
			sb.append(", Message: ");
			for(int idx = 0; idx < length; ++idx)
				sb.append(String.format("%02X", 0xFF & message[idx]));
		}
		if(requestId != null)
			sb.append(", RequestId: " + requestId);
		
		sb.append("]");
		return sb.toString();
	}	
	
	/**
	 * No buffer is allocated here, so append and copyTo into this message need a buffer set first.
	 */
	public HeapMessage()
	{
		requestId = new RequestId();
	}
	
	public HeapMessage(int reservedLength)
	{
		requestId = new RequestId();

		message = new byte[reservedLength];
		length = 0;
	}
	
	public HeapMessage(int reservedLength, boolean constructRequestId)
	{
		// The request id stays null when not asked for; toString then leaves it out.
		if(constructRequestId)	
			requestId = new RequestId();

		message = new byte[reservedLength];
		length = 0;
	}

	public HeapMessage(byte[] message, int length)
	{
		requestId = new RequestId();
	
		// Copies only the first length bytes, so the buffer is exactly that size.
		this.message = new byte[length];
		System.arraycopy(message, 0, this.message, 0, length);
		this.length = length;
	}
	
	public HeapMessage(byte[] message, int length, RequestId requestId, char messageType)
	{
		this(message, length, requestId, messageType, false);
	}

	// shallow copy parameter can be used to create a heap message
	// whose backing array is the same 'message' array.
	public HeapMessage(byte[] message, int length, RequestId requestId, char messageType, boolean shallowCopy)
	{
		this.requestId = requestId;

		// A deep copy takes the whole source array, not just length bytes; with a shallow copy,
		// later writes to the caller's array show through. A null array leaves the buffer null.
		if ( message != null )
		{
			if(shallowCopy)
			{
				this.message = message;
			}
			else
			{
				this.message = new byte[message.length];
				System.arraycopy(message, 0, this.message, 0, message.length);
			}
		}
		
		this.messageType = messageType;
		this.length = length;
	}
	
	public HeapMessage(HeapMessage from)
	{
		requestId = new RequestId();
		// The buffer is sized to the source's valid bytes, so copyTo's append does not need to
		// grow it.
		message = new byte[from.length];
		from.copyTo(this);
	}
	
	public void copyTo( HeapMessage copyTo )
	{
		// Setting length to 0 before append overwrites the target's contents, and append grows the
		// target's buffer if it is too small.
		copyTo.length = 0;	
		copyTo.append(message, 0, length);
		// The request id is copied into the target's RequestId object, made if it has none; a
		// message without one copies as one without.
		if (null == requestId) {
			copyTo.requestId = null;
		} else {
			if (null == copyTo.requestId) {
				copyTo.requestId = new RequestId();
			}
			requestId.copyTo(copyTo.requestId);
		}
		copyTo.sourceEndPointId = sourceEndPointId;
		copyTo.sourcePortId = sourcePortId;
		copyTo.destinationEndPointId = destinationEndPointId;
		copyTo.destinationPortId = destinationPortId;
		copyTo.messageType = messageType;
		copyTo.statusCode = statusCode;
	}

    public char getMessageType() { return messageType; }
    public StatusCode getStatusCode() { return statusCode; }
    public byte[] getMessage() { return message; }
	public int getLength() { return length; }
    public RequestId getRequestId() { return requestId; }
    
    public void setRequestId( RequestId requestId ) { this.requestId = requestId; }
    public void setMessageType( char messageType ) { this.messageType = messageType; }
    public void setStatusCode( StatusCode statusCode ) { this.statusCode = statusCode; }

    public void append(byte[] buffer, int offset,int length)    
    {
        if(buffer == null)
            return;

        // allocate more space and copy message
        if(this.length + length > message.length)
        {
            // Doubles the needed size to leave room for later appends: with 10 bytes valid in a
            // 12-byte array, appending 6 allocates 32 bytes.
            byte[] newArray = new byte[(this.length + length) * 2];
            System.arraycopy(message, 0, newArray, 0, this.length );
            message = newArray;
        }

        System.arraycopy(buffer, offset, message, this.length, length);

        this.length += length;
    }    
    
    private byte[] message;
    private int length;
    
    /**
     * Volatile, so a status or request id set on one thread is visible to the thread that takes
     * the message from a queue.
     */
    volatile private RequestId requestId;
    volatile private StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
    private char messageType;
    
    /**
     * Static, so every message returns the same Subject instance.
     */
    private static Subject subject = new Subject();
    public void setSubject(byte[] rxBuffer, int rxData, int rxSubjectLength)
    {
    }
    public Subject getSubject() {return subject;}
    
    
	private int sourceEndPointId;
	private int sourcePortId;

	private int destinationEndPointId;
	private int destinationPortId;    
    
	public void setSourceAddress(int sourceEndPointId, int sourcePortId)
	{
		this.sourceEndPointId = sourceEndPointId;
		this.sourcePortId = sourcePortId;
	}
	
	public void setDestinationAddress(int destinationEndPointId, int destinationPortId)
	{
		this.destinationEndPointId = destinationEndPointId;
		this.destinationPortId = destinationPortId;
	}
	
	public int getSourceEndPointId() { return sourceEndPointId; }
	public int getSourcePortId() { return sourcePortId; }
	
	public int getDestinationEndPointId() { return destinationEndPointId; }
	public int getDestinationPortId() { return destinationPortId; } 

    public void reset()
    {
        // Only marks the buffer empty; the array, addresses, type, status and request id are kept.
        this.length = 0;    
    }
    
}

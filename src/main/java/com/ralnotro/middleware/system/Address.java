/*
 * Holds an endpoint id and port id pair, with 0xFFFF in either field meaning invalid. The pair is
 * written and read as two little-endian unsigned shorts, four bytes in all.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

public class Address
{
	public static final int INVALID_ENDPOINT_ID = 0xFFFF;
	public static final int INVALID_PORT_ID = 0xFFFF;
	
	/**
	 * The default address is invalid in both fields.
	 */
	public Address()
	{
		endPointId = INVALID_ENDPOINT_ID;
		portId     = INVALID_PORT_ID;
	}
	
	public Address(int endPointId, int portId)
	{
		this.endPointId = endPointId;
		this.portId     = portId;
	}
	
	/**
	 * Valid only when neither the endpoint id nor the port id equals 0xFFFF.
	 */
	public static boolean isValid(int endPointId, int portId)
	{
		return (  INVALID_ENDPOINT_ID != endPointId
	    	   && INVALID_PORT_ID     != portId);
	}
	
	public void deserialize(MessageValidator messageValidator) throws MiddlewareException
	{
		endPointId = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
		portId     = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
	}
	
	@Override
	public String toString()
	{
		return "{" + endPointId + ", " + portId + "}";
	}
	
	public int getEndPointId() 
	{
		return endPointId;
	}

	public int getPortId()
	{
		return portId;
	}

	private int endPointId;
	private int portId;
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Address)) {
			return false;
		}
		Address a = (Address)o;
		// Equal when both ids match; hashCode uses only the endpoint id, which stays consistent
		// with this.
		return (endPointId == a.endPointId) && (portId == a.portId);
	}
	
	@Override
	public int hashCode()
	{
		return endPointId;
	}
	
	public int getSerializedLength()
	{
		// Two unsigned shorts of two bytes each.
		return 2 + 2;
	}
	
	public void serialize(MessageBuilder messageBuilder) throws MiddlewareException
	{
		// The cast to char keeps only the low 16 bits of each id.
		messageBuilder.appendUShort((char) endPointId, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendUShort((char) portId, MessageHandler.Endian.ENDIAN_LITTLE);
	}
}

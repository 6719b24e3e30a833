/*
 * Carries an endpoint's queue size and two peak values, which EndPoint.getStats fills in. It is
 * written as a versioned little-endian record and read back from versions 1 to 3. Newer versions
 * append further fields, so deserialize reads the fields of later versions only when the version
 * byte allows them.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

public class EndPointStats
{
	
	/**
	 * Queue size at the last getStats call.
	 */
	public int messageCount;
	/**
	 * Peak since the last reset.
	 */
	public int messageCountLastHigh;
	/**
	 * Peak over the object's lifetime; reset leaves it unchanged.
	 */
	public int messageCountHigh;	
	
	@Override
	public String toString()
	{
		return "messageCount: " + messageCount
			+ ", messageCountLastHigh: " + messageCountLastHigh
			+ ", messageCountHigh: " + messageCountHigh;
	}

	public void serialize(MessageBuilder messageBuilder, EndPoint endPoint) throws MiddlewareException
	{
		// The empty string and endpoint id follow the nine integers, matching the version 3 tail
		// that deserialize reads.
		serialize(messageBuilder);
		// EndPointStats string member
		messageBuilder.appendString("");
		messageBuilder.appendUShort((char) endPoint.getId(), MessageHandler.Endian.ENDIAN_LITTLE);
	}
	
	private void serialize(MessageBuilder messageBuilder) throws MiddlewareException
    {
        // The version byte comes first, so a reader can tell which later fields are present.
        messageBuilder.appendUByte(EndPointStats.currentSerializedVersion);
        // These leading constants are written as they are; deserialize reads them and discards
        // them.
        messageBuilder.appendUShort((char) 1, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUByte((short) 2);
        messageBuilder.appendUByte((short) 1);
        messageBuilder.appendUByte((short) 0);
        messageBuilder.appendUInt(messageCount, MessageHandler.Endian.ENDIAN_LITTLE); // messageCount
        messageBuilder.appendUInt(messageCountHigh, MessageHandler.Endian.ENDIAN_LITTLE); // messageCountHigh
        // unused fields are written as zero
        messageBuilder.appendUInt(0, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(0, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(0, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(messageCountLastHigh, MessageHandler.Endian.ENDIAN_LITTLE); // messageCountLastHigh
        messageBuilder.appendUInt(0, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(0, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(0, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    public void deserialize(MessageValidator messageValidator) throws MiddlewareException
    {
        // This local holds the version read from the stream and hides the static constant of the
        // same name.
        byte serializedVersion = (byte) messageValidator.validateUnsignedBinaryIntegralByte();
        
        messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
        messageValidator.validateUnsignedBinaryIntegralByte();
        messageValidator.validateUnsignedBinaryIntegralByte();
        messageValidator.validateUnsignedBinaryIntegralByte();
        messageCount = (int) messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        messageCountHigh = (int) messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        
        // Version 2 adds four integers, the second being messageCountLastHigh; for version 1 that
        // field keeps its previous value.
        if (serializedVersion >= 2)
        {
            messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
            messageCountLastHigh = (int) messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
            messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
            messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        }
        
        if (serializedVersion >= 3)
        {
        	// Version 3 adds one integer, the string and the endpoint id, all read and discarded.
        	messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        	messageValidator.validateString();
        	messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE)/*endpoint id*/;
        }
    }
	
	public void reset()
	{
		messageCount = 0;
		// messageCountHigh is left as it is, so the lifetime peak survives resets.
		messageCountLastHigh = 0;
	}
	
	/**
	 * The version supported by messages of this type.
	 */
	public static final byte currentSerializedVersion = 3;
}

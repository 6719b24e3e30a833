package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Header of a datagram sent back from a receiver to the transmitter: the message type,
 * little-endian 16 bit.
 */
public class SbdBackChannelMessage
{
	public char messageType;

	static void serialize(MessageBuilder messageBuilder, char messageType) throws MiddlewareException
	{
		messageBuilder.appendUShort(messageType, MessageHandler.Endian.ENDIAN_LITTLE);
	}

	public void deserialize(MessageValidator messageValidator) throws MiddlewareException
	{
		messageType = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
	}
}

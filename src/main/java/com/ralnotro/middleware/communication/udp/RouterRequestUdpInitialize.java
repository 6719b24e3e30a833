/*
 * Writes and reads the UDP initialize request in one fixed order: address, port, receive and send
 * buffer sizes, ttl, multicast group, group port, receiver flag. The static serialize writes
 * straight from its arguments, while deserialize fills the public fields from a received heap
 * message, so the two must keep the same order.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.system.HeapMessage;

/**
 * Body of the UDP initialize request (0x040A) to the UDP router service: the socket to open.
 * Strings are length-prefixed (a null address travels as ""), numbers are little-endian 32 bit, so
 * a ttl of -1 comes back as -1.
 */
public class RouterRequestUdpInitialize
{
	public String address;
	public int port;
	public int rxBufferSize;
	public int txBufferSize;
	public int ttl;
	public String multicastGroup;
	public int groupPort;
	public boolean isReceiver;

	public static void serialize(MessageBuilder messageBuilder, String address, int port, int rxBufferSize, int txBufferSize, int ttl, String multicastGroup, int groupPort, boolean isReceiver) throws MiddlewareException
	{
		// A null address is written as "", so after a round trip the field holds "" and not null.
		messageBuilder.appendString(address == null ? "" : address);
		messageBuilder.appendInt(port, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendInt(rxBufferSize, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendInt(txBufferSize, MessageHandler.Endian.ENDIAN_LITTLE);
		// Written as a signed 32 bit value, so a negative ttl keeps its sign.
		messageBuilder.appendInt(ttl, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendString(multicastGroup == null ? "" : multicastGroup);
		messageBuilder.appendInt(groupPort, MessageHandler.Endian.ENDIAN_LITTLE);
		messageBuilder.appendBoolean(isReceiver);
	}

	public void deserialize(HeapMessage message) throws MiddlewareException
	{
		// The validator reads from the message's array, bounded by message.getLength().
		MessageValidator messageValidator = new MessageValidator(message.getMessage(), message.getLength());
		address = messageValidator.validateString();
		port = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		rxBufferSize = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		txBufferSize = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		ttl = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		multicastGroup = messageValidator.validateString();
		groupPort = messageValidator.validateSignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE, null);
		// The receiver flag comes last, matching the final append in serialize.
		isReceiver = messageValidator.validateBoolean();
	}
}

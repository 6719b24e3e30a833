/*
 * Builds and parses a receiver's retransmit request. The static serialize first writes the back
 * channel header through the inherited serializer and then the ranges. deserialize first reads the
 * inherited message type and then rebuilds the range list from the count.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * A receiver's request to send datagrams again: the back channel header (type 0x0A07), the number
 * of ranges (16 bit), then each inclusive range as two 24 bit sequence numbers, all little-endian.
 */
public class SbdRetransmitRequest extends SbdBackChannelMessage
{
	/**
	 * Sequence numbers first to second, both included.
	 */
	public static class SequenceNumberRange
	{
		public int first;
		public int second;

		public SequenceNumberRange()
		{
		}

		/**
		 * Copies both bounds into a new range.
		 */
		public SequenceNumberRange(SequenceNumberRange sequenceNumberRange)
		{
			first = sequenceNumberRange.first;
			second = sequenceNumberRange.second;
		}
	}

	public List<SequenceNumberRange> sequenceNumberRangeList = new ArrayList<SequenceNumberRange>();

	public static void serialize(MessageBuilder messageBuilder, List<SequenceNumberRange> sequenceNumberRangeList) throws MiddlewareException
	{
		serialize(messageBuilder, MiddlewareMessageTypes.UDP_MESSAGE_RETRANSMIT);
		// The count is cast to char, which gives the 16 bit unsigned width the format uses, so at
		// most 65535 ranges can be counted.
		messageBuilder.appendUShort((char)sequenceNumberRangeList.size(), MessageHandler.Endian.ENDIAN_LITTLE);
		for (SequenceNumberRange sequenceNumberRange : sequenceNumberRangeList)
		{
			// Each bound takes 3 bytes, the width of an SBD version 1 sequence number. For
			// example, 0x123456 goes out as 56 34 12.
			messageBuilder.appendUIntegral(sequenceNumberRange.first, 3, MessageHandler.Endian.ENDIAN_LITTLE);
			messageBuilder.appendUIntegral(sequenceNumberRange.second, 3, MessageHandler.Endian.ENDIAN_LITTLE);
		}
	}

	@Override
	public void deserialize(MessageValidator messageValidator) throws MiddlewareException
	{
		super.deserialize(messageValidator);
		// Cleared first so that reusing the object does not keep ranges from an earlier message.
		sequenceNumberRangeList.clear();
		int size = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);
		for (int i = 0; i < size; i++)
		{
			SequenceNumberRange sequenceNumberRange = new SequenceNumberRange();
			// A 3 byte value is at most 0xFFFFFF, so it fits in an int without a sign change.
			sequenceNumberRange.first = (int)messageValidator.validateUnsignedBinaryIntegral(3, MessageHandler.Endian.ENDIAN_LITTLE);
			sequenceNumberRange.second = (int)messageValidator.validateUnsignedBinaryIntegral(3, MessageHandler.Endian.ENDIAN_LITTLE);
			sequenceNumberRangeList.add(sequenceNumberRange);
		}
	}
}

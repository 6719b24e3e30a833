package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.misc.BitField;

/**
 * Wire definitions of the SBD datagram protocol. A datagram starts with one header byte, then the
 * sequence number (little-endian, 16 bit in version 0, 24 bit in version 1). The version sits in
 * the top two bits of the header byte in both versions.
 */
public class SbdProtocolDefinitions
{
	/**
	 * Version 0: 16 bit sequence numbers.
	 */
	public static class SbdV0
	{
		private static final int SEQUENCE_NUMBER_MASK = 0xFFFF;

		/**
		 * Header byte; bits 2 and 5 are unused.
		 */
		public static class Start
		{
			public static final BitField sourceMachine = new BitField(0, 2);
			public static final BitField noCriticalData = new BitField(3, 1);
			public static final BitField mpuPaddedFormat = new BitField(4, 1);
			public static final BitField version = new BitField(6, 2);
		}

		public static int getNextSequenceNumber(int sequenceNumber)
		{
			return (sequenceNumber + 1) & SEQUENCE_NUMBER_MASK;
		}

		/**
		 * @return how far to is ahead of from, modulo 2^16
		 */
		public static int getSequenceNumberGap(int from, int to)
		{
			return (to - from) & SEQUENCE_NUMBER_MASK;
		}
	}

	/**
	 * Version 1: 24 bit sequence numbers, initial datagram and retransmission flags.
	 */
	public static class SbdV1
	{
		private static final int SEQUENCE_NUMBER_MASK = 0xFFFFFF;

		/**
		 * Header byte.
		 */
		public static class Start
		{
			public static final BitField sourceMachine = SbdV0.Start.sourceMachine;
			public static final BitField initialDatagram = new BitField(2, 1);
			public static final BitField noCriticalData = SbdV0.Start.noCriticalData;
			public static final BitField mpuPaddedFormat = SbdV0.Start.mpuPaddedFormat;
			public static final BitField retransmission = new BitField(5, 1);
			public static final BitField version = SbdV0.Start.version;
		}

		public static int getNextSequenceNumber(int sequenceNumber)
		{
			return getIncrementedSequenceNumber(sequenceNumber, 1);
		}

		public static int getIncrementedSequenceNumber(int sequenceNumber, int increment)
		{
			return (sequenceNumber + increment) & SEQUENCE_NUMBER_MASK;
		}

		/**
		 * @return how far to is ahead of from, modulo 2^24
		 */
		public static int getSequenceNumberGap(int from, int to)
		{
			return (to - from) & SEQUENCE_NUMBER_MASK;
		}
	}
}

/*
 * Wraps a java.util.UUID so it can travel in middleware messages as two big-endian 8 byte halves.
 * Equality, hashing and text all come from the wrapped value.
 */
package com.ralnotro.middleware.activbase;

import java.util.UUID;

/**
 * A 128 bit universally unique id, serialized as its 16 bytes, most significant first. A new Uuid
 * is random.
 */
public class Uuid
{
	private static final int SERIALIZED_LENGTH = 16;

	private UUID uuid = UUID.randomUUID();

	public static int getSerializedLength()
	{
		// Matches serialize, which appends two 8 byte halves: 8 + 8 = 16.
		return SERIALIZED_LENGTH;
	}

	public void serialize(MessageBuilder messageBuilder) throws MiddlewareException
	{
		messageBuilder.appendUIntegral(uuid.getMostSignificantBits(), 8, MessageHandler.Endian.ENDIAN_BIG);
		messageBuilder.appendUIntegral(uuid.getLeastSignificantBits(), 8, MessageHandler.Endian.ENDIAN_BIG);
	}

	public void deserialize(MessageValidator messageValidator) throws MiddlewareException
	{
		// The high half is read first, in the same order that serialize writes it.
		long mostSignificantBits = messageValidator.validateUnsignedBinaryIntegral(8, MessageHandler.Endian.ENDIAN_BIG);
		// Replaces the random value given at construction with the received one.
		uuid = new UUID(mostSignificantBits, messageValidator.validateUnsignedBinaryIntegral(8, MessageHandler.Endian.ENDIAN_BIG));
	}

	@Override
	public boolean equals(Object object)
	{
		return object instanceof Uuid && uuid.equals(((Uuid)object).uuid);
	}

	@Override
	public int hashCode()
	{
		return uuid.hashCode();
	}

	@Override
	public String toString()
	{
		return uuid.toString();
	}
}

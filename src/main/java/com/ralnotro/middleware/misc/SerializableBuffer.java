/*
 * Holds a byte block read from a message as a short little-endian length followed by that many
 * bytes; the array is reused and only grows, and dataLength marks how much of it is valid.
 */
package com.ralnotro.middleware.misc;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

public class SerializableBuffer {
	private int dataLength;
	private byte[] buffer;

	public int getDataLength() {
		return dataLength;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void deserialize(MessageValidator messageValidator) throws MiddlewareException {
		// Zeroed first, so a read that throws leaves no stale length.
		dataLength = 0;
		int length = messageValidator.validateUnsignedBinaryIntegralShort(MessageHandler.Endian.ENDIAN_LITTLE);

		if (length > 0) {
			adjustBufferSize(length);

			messageValidator.validateBytesCopy(length, buffer, 0);
			dataLength = length;
		}
	}

	private void adjustBufferSize(int requiredLength) {
		int bufferLength = (null == buffer ? 0 : buffer.length);
		if (requiredLength > bufferLength) {
			// Grows to the larger of the need and 1.5 times the current size, rounded up: 10 bytes
			// needing 12 becomes max(12, 15) = 15, then 16.
			int newBufferLength = Math.max(requiredLength, bufferLength + (bufferLength / 2));
			// round up to a multiple of 4
			newBufferLength+=3;
			newBufferLength&=~3;
			byte[] newBuffer = new byte[newBufferLength];
			if (null != buffer) {
				System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
			}

			buffer = newBuffer;
		}
	}

	public void reset() {
		dataLength = 0;
	}
}

/*
 * Compares byte ranges lexicographically, returning -1, 0 or 1, and hashes a buffer prefix.
 */
package com.ralnotro.middleware.misc;

public class ByteUtils {
	public static int compare (byte[] lhsBuffer, int lOffset, byte[] rhsBuffer, int rOffset, int bufferLength) {
		for (int i=0; i<bufferLength; i++) {
			// Bytes compare as signed values, so 0x80 (-128) sorts before 0x01.
			int compare = (lhsBuffer[i + lOffset] == rhsBuffer[i + rOffset]) ? 0 : (lhsBuffer[i + lOffset] < rhsBuffer[i + rOffset]) ? -1 : 1;
			if (0 != compare) {
				return compare;
			}
		}
		return 0;
	}

	public static int compare(byte[] lhsBuffer, int lOffset, int lhsBufferLength, byte[] rhsBuffer, int rOffset, int rhsBufferLength) {
		int result;
		if (lhsBufferLength == rhsBufferLength) {
			result = compare(lhsBuffer, lOffset, rhsBuffer, rOffset, lhsBufferLength);
		} else {
			// When one range is a prefix of the other, the shorter sorts first: {1,2} against
			// {1,2,3} gives -1.
			if (lhsBufferLength < rhsBufferLength) {
				result = compare(lhsBuffer, lOffset, rhsBuffer, rOffset, lhsBufferLength);
				if (0 == result) {
					result = -1;
				}
			} else {
				result = compare(lhsBuffer, lOffset, rhsBuffer, rOffset, rhsBufferLength);
				if (0 == result) {
					result = 1;
				}
			}
		}
		return result;
	}

	public static int compare (byte[] lhsBuffer, int lhsBufferLength, byte[] rhsBuffer, int rhsBufferLength) {
		return compare(lhsBuffer, 0, lhsBufferLength, rhsBuffer, 0, rhsBufferLength);
	}

	/**
	 * Hashes the first bufferLength bytes only, so equal contents give equal hashes whatever the
	 * buffers' capacity.
	 */
	public static int hashCode(byte[] buffer, int bufferLength) {
		// Same formula as Arrays.hashCode, so when bufferLength equals buffer.length the two
		// agree.
		int result = 1;
		for (int i = 0; i < bufferLength; i++) {
			result = 31 * result + buffer[i];
		}
		return result;
	}
}

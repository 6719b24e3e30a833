package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.misc.BitField;

/**
 * The header byte of a generic message field: the content type id in the low 5 bits and the length
 * of the length (or the boolean value) coded in the top 3 bits.
 */
class FieldHeader {
    public static final BitField contentType = new BitField(0, 5);
    public static final BitField length = new BitField(contentType.getOffsetPlusLength(), 3);

    /** Integral lengths 0, 1, 2, 4 and 8 coded as length bits 0 to 4. */
    private static final int[] lengthBitsToLength = {0, 1, 2, 4, 8};

    public static int integralLengthToLengthBits(int integralLength) {
        for (int lengthBits = 0; lengthBits < lengthBitsToLength.length; lengthBits++) {
            if (lengthBitsToLength[lengthBits] == integralLength) {
                return lengthBits;
            }
        }
        throw new IllegalArgumentException("Invalid integral length " + integralLength);
    }

    public static int lengthBitsToIntegralLength(int lengthBits) {
        return lengthBits < lengthBitsToLength.length ? lengthBitsToLength[lengthBits] : 0;
    }
}

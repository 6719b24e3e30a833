/*
 * Skips a string field of unknown type by reading its length prefix and jumping over that many
 * bytes, matching the layout StringContentTypeHelper writes.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class StringSerializeHelper {

    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        // The length bits give the width of the prefix, and the prefix value is the byte count to
        // skip.
        int serializedLengthLength = FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader));
        int serializedLength = (int) messageValidator.validateUnsignedBinaryIntegral(serializedLengthLength, MessageHandler.Endian.ENDIAN_LITTLE);

        messageValidator.validateBytes(serializedLength);
    }
}

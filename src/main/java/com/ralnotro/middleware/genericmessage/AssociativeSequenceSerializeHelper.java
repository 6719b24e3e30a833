/*
 * Steps over an associative sequence that the reader does not recognise. It reads the entry count,
 * whose width comes from the header's length bits, then consumes each entry's key header and value
 * header in turn. Each header goes to MessageBase.validateUnknownField to handle that entry's
 * body.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class AssociativeSequenceSerializeHelper {
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        int numberOfItems = (int)messageValidator.validateUnsignedBinaryIntegral(FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader)), MessageHandler.Endian.ENDIAN_LITTLE);

        for (int i = 0; i < numberOfItems; i++) {
            // The key must be consumed before the value so the next header byte read is the
            // value's.
            byte keyFieldHeader = messageValidator.validateByteCopy();
            MessageBase.validateUnknownField(messageValidator, keyFieldHeader);

            byte valueFieldHeader = messageValidator.validateByteCopy();
            MessageBase.validateUnknownField(messageValidator, valueFieldHeader);
        }
    }
}

package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class SequenceSerializeHelper {

    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {

        int numberOfItems = (int) messageValidator.validateUnsignedBinaryIntegral(FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader)), MessageHandler.Endian.ENDIAN_LITTLE);

        for (int i = 0; i < numberOfItems; i++) {

            byte valueTypeFieldHeader = messageValidator.validateByteCopy();
            MessageBase.validateUnknownField(messageValidator, valueTypeFieldHeader);
        }
    }
}

/*
 * Skips a nested message of unknown type. It reads the message header and count, then each
 * member's id and header, and recurses into MessageBase.validateUnknownField for that member's
 * body.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class MessageSerializeHelper {

    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {

        messageValidator.validateByteCopy();    // Skip message header

        short numberOfFields = messageValidator.validateUnsignedBinaryIntegralByte();

        for (int i = 0; i < numberOfFields; i++) {

            // The member id is read and discarded; only the header is needed to know how to skip
            // the body.
            messageValidator.validateUnsignedBinaryIntegralByte();
            byte memberFieldHeader = messageValidator.validateByteCopy();

            MessageBase.validateUnknownField(messageValidator, memberFieldHeader);
        }
    }
}

/*
 * Skips a signed integral field of unknown type by jumping over as many bytes as its header's
 * length bits encode.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class SignedIntegralSerializeHelper {

    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {

        // The length bits give the value's own width, so there is no separate length prefix to
        // read.
        messageValidator.validateBytes(FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader)));
    }
}

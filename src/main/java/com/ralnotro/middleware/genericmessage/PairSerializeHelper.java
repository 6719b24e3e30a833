/*
 * Skips a pair of unknown type. Each of its two members carries its own header byte and is skipped
 * by recursing into MessageBase.validateUnknownField.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class PairSerializeHelper {

    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {

        // The pair's own header is not used; each member's header is read immediately before that
        // member's body.
        byte firstTypeFieldHeader = messageValidator.validateByteCopy();
        MessageBase.validateUnknownField(messageValidator, firstTypeFieldHeader);

        byte secondTypeFieldHeader = messageValidator.validateByteCopy();
        MessageBase.validateUnknownField(messageValidator, secondTypeFieldHeader);
    }
}

package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class BoolSerializeHelper {
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        // Consumes one boolean value. The field header is not inspected.
        messageValidator.validateBoolean();
    }
}
